// Stand-in for CameraX's Threads, under the name the code uses: a() checks for the main thread.
package app.core;

import android.os.Looper;

public final class g1_2 {
  public static void a() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Not in application's main thread");
  }
}
