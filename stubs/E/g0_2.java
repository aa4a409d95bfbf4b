// Stand-in for CameraX's ImageCaptureConfig, under the name the code uses: R is the capture mode.
package E;

public final class g0_2 {
  public static final h_2<Integer> R = new h_2<>("camerax.core.imageCapture.captureMode", Integer.class, null);
}
