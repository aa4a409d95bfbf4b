// Stand-in for CameraX's SurfaceRequest, under the name the code uses: its five parts.
package y;

public final class i_2 {
  public final Object resolution;
  public final Object cropRect;
  public final Object camera;
  public final Object rotation;
  public final Object mirroring;

  public i_2(Object resolution, Object cropRect, Object camera, Object rotation, Object mirroring) {
    this.resolution = resolution;
    this.cropRect = cropRect;
    this.camera = camera;
    this.rotation = rotation;
    this.mirroring = mirroring;
  }
}
