// Stand-in for CameraX's CameraXExecutors: directExecutor() runs on the caller.
package androidx.camera.core.impl.utils.executor;

import java.util.concurrent.Executor;

public final class CameraXExecutors {
  public static Executor directExecutor() {
    return Runnable::run;
  }
}
