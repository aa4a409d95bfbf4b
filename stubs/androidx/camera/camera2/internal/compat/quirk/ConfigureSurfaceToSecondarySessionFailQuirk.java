// Stand-in for CameraX's ConfigureSurfaceToSecondarySessionFailQuirk: a quirk marker.
package androidx.camera.camera2.internal.compat.quirk;

public class ConfigureSurfaceToSecondarySessionFailQuirk {}
