// Stand-in for CameraX's UseCaseConfigFactory.CaptureType, under the name the code uses.
package E;

public enum Z0_2 {
  IMAGE_CAPTURE,
  PREVIEW,
  IMAGE_ANALYSIS,
  VIDEO_CAPTURE,
  STREAM_SHARING,
  METERING_REPEATING
}
