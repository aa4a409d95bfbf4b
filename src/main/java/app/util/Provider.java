/*
 * A single-method source of a value, which BackendHolder calls lazily on its first get.
 */
package app.util;

public interface Provider {
  Object provide();
}
