// Stand-in for CameraX's SessionConfig: its OutputConfig, the parts of one session output.
package androidx.camera.core.impl;

import androidx.camera.core.DynamicRange;

import java.util.List;

public final class SessionConfig {
  public static final class OutputConfig {
    private final DeferrableSurface surface;
    private final List<?> sharedSurfaces;
    private final int mirrorMode;
    private final int surfaceGroupId;
    private final DynamicRange dynamicRange;

    public OutputConfig(DeferrableSurface surface, List<?> sharedSurfaces, int mirrorMode, int surfaceGroupId, DynamicRange dynamicRange) {
      this.surface = surface;
      this.sharedSurfaces = sharedSurfaces;
      this.mirrorMode = mirrorMode;
      this.surfaceGroupId = surfaceGroupId;
      this.dynamicRange = dynamicRange;
    }

    public DeferrableSurface getSurface() {
      return surface;
    }
  }
}
