// Stand-in for CameraX's DeferrableSurface, under the name the code uses: a() closes it.
package E;

public class Z_2 {
  public boolean closed;

  public void a() {
    closed = true;
  }
}
