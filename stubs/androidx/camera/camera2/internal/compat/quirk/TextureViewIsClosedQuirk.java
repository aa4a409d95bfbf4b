// Stand-in for CameraX's TextureViewIsClosedQuirk: a quirk marker.
package androidx.camera.camera2.internal.compat.quirk;

public class TextureViewIsClosedQuirk {}
