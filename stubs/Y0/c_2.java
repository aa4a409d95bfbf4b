// Stand-in for the camera plugin's holder of the application context, under the name the code
// uses: LazyProvider gets the CameraManager from its context.
package Y0;

import android.content.Context;

public final class c_2 {
  public final Context context;
  public final int kind;

  public c_2(Context context, int kind) {
    this.context = context;
    this.kind = kind;
  }
}
