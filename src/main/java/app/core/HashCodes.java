package app.core;

public final class HashCodes {
  /** Spreads the hash code's bits, so that a power-of-two table's low bits vary. */
  public static int hash(Object o) {
    return 0x1b873593 * Integer.rotateLeft((o == null ? 0 : o.hashCode()) * 0xcc9e2d51, 15);
  }
}
