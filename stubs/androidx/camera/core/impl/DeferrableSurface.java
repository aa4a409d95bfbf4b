// Stand-in for CameraX's DeferrableSurface: close() closes it.
package androidx.camera.core.impl;

public class DeferrableSurface {
  public boolean closed;

  public void close() {
    closed = true;
  }
}
