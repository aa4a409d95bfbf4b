// Stand-in for CameraX's CameraInternal: a type only.
package androidx.camera.core.impl;

public interface CameraInternal {}
