// Stand-in for CameraX's Logger, under the name the code uses: a(tag, message) logs at debug.
package app.core;

import android.util.Log;

public final class I7 {
  public static void a(String tag, String message) {
    Log.d(tag, message);
  }
}
