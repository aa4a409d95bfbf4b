// Stand-in for share_plus's SharePlusPendingIntent: the receiver of the chooser's callback, which
// keeps the chosen component's name in a (the code reads it under that name).
package dev.fluttercommunity.plus.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class SharePlusPendingIntent extends BroadcastReceiver {
  public static String a = "";

  @Override
  public void onReceive(Context context, Intent intent) {
    ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    a = chosen == null ? "" : chosen.flattenToString();
  }
}
