/*
 * Reads three camera quirks once, at construction, and stores them as flags. When any flag is set,
 * forceCloseSurfaces closes every surface in the list it is given. The texture-view quirk is read
 * from its own registry, separate from the other two.
 */
package app.camera;


import camera.info.QuirkRegistry;

import androidx.camera.core.impl.DeferrableSurface;

import androidx.camera.camera2.internal.compat.quirk.ConfigureSurfaceToSecondarySessionFailQuirk;
import androidx.camera.camera2.internal.compat.quirk.PreviewOrientationIncorrectQuirk;
import androidx.camera.camera2.internal.compat.quirk.TextureViewIsClosedQuirk;

import java.util.ArrayList;
import android.util.Log;

// Force-closes deferrable surfaces when any of the related camera quirks is present.
public final class QuirkSettings {
  public final boolean hasTextureViewClosedQuirk;
  public final boolean hasPreviewOrientationQuirk;
  public final boolean hasSecondarySessionQuirk;

  public QuirkSettings(QuirkRegistry quirks, QuirkRegistry textureViewQuirks) {
    this.hasTextureViewClosedQuirk = textureViewQuirks.has(TextureViewIsClosedQuirk.class);
    this.hasPreviewOrientationQuirk = quirks.has(PreviewOrientationIncorrectQuirk.class);
    this.hasSecondarySessionQuirk = quirks.has(ConfigureSurfaceToSecondarySessionFailQuirk.class);
  }

  public final void forceCloseSurfaces(ArrayList<DeferrableSurface> surfaces) {
    // A null list, or no quirk present, means nothing is closed and nothing is logged.
    if ((this.hasTextureViewClosedQuirk || this.hasPreviewOrientationQuirk
        || this.hasSecondarySessionQuirk) && surfaces != null) {
      // The size is read once, so the list must not change length while the loop runs.
      for (int i = 0, n = surfaces.size(); i < n; i++) {
        surfaces.get(i).close();
      }
      // Logged once per call, not once per surface.
      Log.d("ForceCloseDeferrableSurface", "deferrableSurface closed");
    }
  }
}
