/*
 * Broadcast receiver whose onReceive only checks that both arguments are non-null and then returns
 * without acting; a null argument makes the check throw.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

// Receiver that ignores the broadcasts it gets.
public final class NoopReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter((Object)intent, "intent");
  }
}
