// Stand-in for CameraX's SurfaceEdge, under the name the code uses: g its stream spec (a is the
// size), c whether it has a camera transform, j whether a consumer is linked, l its provider.
package M;

import android.util.Size;

public class m_2 {
  public static final class Spec {
    public Size a;
  }

  public interface Provider {
    Object c();
  }

  public Spec g = new Spec();
  public boolean c;
  public boolean j;
  public Provider l;

  /** Checks that the edge is still open. */
  public void a() {}
}
