// Stand-in for CameraX's DynamicRange: a type only.
package androidx.camera.core;

public final class DynamicRange {}
