// Stand-in for CameraX's OutputConfig, under the name the code uses: its parts.
package E;

import java.util.List;

public final class j_2 {
  public final Z_2 surface;
  public final List<?> sharedSurfaces;
  public final int mirrorMode;
  public final int surfaceGroupId;
  public final y.A_2 dynamicRange;

  public j_2(Z_2 surface, List<?> sharedSurfaces, int mirrorMode, int surfaceGroupId, y.A_2 dynamicRange) {
    this.surface = surface;
    this.sharedSurfaces = sharedSurfaces;
    this.mirrorMode = mirrorMode;
    this.surfaceGroupId = surfaceGroupId;
    this.dynamicRange = dynamicRange;
  }
}
