// Stand-in for CameraX's Camera2ImplConfig, under the name the code uses: wraps a config.
package q;

public final class b_2 {
  public final int kind;
  public final androidx.camera.core.impl.Config config;

  public b_2(int kind, androidx.camera.core.impl.Config config) {
    this.kind = kind;
    this.config = config;
  }
}
