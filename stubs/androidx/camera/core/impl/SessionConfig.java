// Stand-in for CameraX's SessionConfig: its OutputConfig, the parts of one session output.
package androidx.camera.core.impl;

import androidx.camera.core.DynamicRange;

import java.util.List;

public final class SessionConfig {
  public static final class OutputConfig {
    private final DeferrableSurface surface;

    /** Only the surface is read back; the other parts are taken as the builder passes them. */
    public OutputConfig(DeferrableSurface surface, List<?> sharedSurfaces, int mirrorMode, int surfaceGroupId, DynamicRange dynamicRange) {
      this.surface = surface;
    }

    public DeferrableSurface getSurface() {
      return surface;
    }
  }
}
