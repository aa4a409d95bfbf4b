// Stand-in for CameraX's ImageCaptureConfig: the capture mode option.
package androidx.camera.core.impl;

public final class ImageCaptureConfig {
  public static final Config.Option<Integer> OPTION_IMAGE_CAPTURE_MODE = Config.Option.create("camerax.core.imageCapture.captureMode", Integer.class, null);
}
