// Stand-in for CameraX's UseCaseConfig: the zero-shutter-lag-disabled option.
package androidx.camera.core.impl;

public interface UseCaseConfig {
  Config.Option<Boolean> OPTION_ZSL_DISABLED = Config.Option.create("camerax.core.useCase.zslDisabled", Boolean.class, null);
}
