// Stand-in for CameraX's CameraXExecutors, under the name the code uses: d() runs on the caller.
package app.core;

import java.util.concurrent.Executor;

public final class i1 {
  public static Executor d() {
    return Runnable::run;
  }
}
