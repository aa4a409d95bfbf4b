// Stand-in for CameraX's UseCaseConfigFactory: its CaptureType values.
package androidx.camera.core.impl;

public interface UseCaseConfigFactory {
  enum CaptureType {
    IMAGE_CAPTURE,
    PREVIEW,
    IMAGE_ANALYSIS,
    VIDEO_CAPTURE,
    STREAM_SHARING,
    METERING_REPEATING
  }
}
