// Stand-in for CameraX's CaptureSessionOnClosedNotCalledQuirk: a quirk marker.
package androidx.camera.camera2.internal.compat.quirk;

public class CaptureSessionOnClosedNotCalledQuirk {}
