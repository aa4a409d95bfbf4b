/*
 * The int encodings that a FieldSpec can name for its field's tag.
 */
package app.core;

public enum FieldPresence {
  DEFAULT,
  SIGNED,
  FIXED
}
