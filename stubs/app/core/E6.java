// Stand-in for CameraX's Preconditions, under the name the code uses: e(message, ok) throws when
// ok is false.
package app.core;

public final class E6 {
  public static void e(String message, boolean ok) {
    if (!ok) throw new IllegalStateException(message);
  }
}
