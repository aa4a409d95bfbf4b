package app.core;

/** A field's tag and its int encoding. */
public final class FieldSpec {
  public final int tag;
  public final FieldPresence presence;

  public FieldSpec(int tag, FieldPresence presence) {
    this.tag = tag;
    this.presence = presence;
  }
}
