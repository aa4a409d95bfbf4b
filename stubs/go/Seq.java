// Stand-in for the gomobile runtime's go.Seq: keeps the context it is given.
package go;

public final class Seq {
  public static Object context;

  public static void setContext(Object ctx) {
    context = ctx;
  }
}
