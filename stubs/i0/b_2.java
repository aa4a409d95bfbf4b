// Stand-in for kotlin's result check as the plugin's copy, under the name the code uses: v(result) throws a failure result.
package i0;

import kotlin.ResultKt;

public final class b_2 {
  public static void v(Object result) {
    ResultKt.throwOnFailure(result);
  }
}
