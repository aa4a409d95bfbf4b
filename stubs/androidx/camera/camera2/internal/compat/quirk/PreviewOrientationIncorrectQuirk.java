// Stand-in for CameraX's PreviewOrientationIncorrectQuirk: a quirk marker.
package androidx.camera.camera2.internal.compat.quirk;

public class PreviewOrientationIncorrectQuirk {}
