/*
 * Turns the app uid's cumulative TrafficStats counters into per-second rates, measured against the
 * totals and timestamp kept on the ServiceNotifier. It writes the rates into the notifier's
 * builder and reposts under the foreground notification id. A false running flag stops the loop:
 * that tick returns without posting again.
 */
package app.core;

import android.app.NotificationManager;
import android.net.TrafficStats;

import app.notification.NotificationBuilder;
import app.vpn.ServiceNotifier;

import com.syteto.vpn.mira_vpn.Application;

/**
 * The traffic tick: while the notifier runs, shows the up and down speed since the last tick in
 * the notification and posts itself again.
 */
public final class UpdateTask implements Runnable {
  public static final long INTERVAL_MS = 1000L;

  public final int kind;
  public final ServiceNotifier notifier;

  public UpdateTask(int kind, ServiceNotifier notifier) {
    this.kind = kind;
    this.notifier = notifier;
  }

  @Override
  public void run() {
    ServiceNotifier notifier = this.notifier;
    if (!notifier.running) {
      return;
    }
    int uid = notifier.service.getApplicationInfo().uid;
    // TrafficStats returns a negative value when counting is unsupported, so clamping keeps the
    // totals at 0 or above.
    long down = Math.max(TrafficStats.getUidRxBytes(uid), 0L);
    long up = Math.max(TrafficStats.getUidTxBytes(uid), 0L);
    long now = System.currentTimeMillis();
    // At least 1 ms, so two ticks in the same millisecond don't divide by zero.
    long elapsed = Math.max(now - notifier.lastTime, 1L);
    // Example: 250000 more bytes over 500 ms gives 250000*1000/500 = 500000 bytes per second. A
    // counter that went down gives 0.
    long downRate = Math.max(down - notifier.lastDownTotal, 0L) * 1000L / elapsed;
    long upRate = Math.max(up - notifier.lastUpTotal, 0L) * 1000L / elapsed;
    notifier.lastDownTotal = down;
    notifier.lastUpTotal = up;
    notifier.lastTime = now;

    NotificationBuilder builder = (NotificationBuilder) notifier.builder.get();
    builder.text = NotificationBuilder.styled(
        "↓ " + ServiceNotifier.formatSpeed(downRate) + "  ↑ " + ServiceNotifier.formatSpeed(upRate));
    ((NotificationManager) Application.serviceProvider.provide())
        .notify(ForegroundStarter.NOTIFICATION_ID, builder.build());
    notifier.handler.postDelayed(this, INTERVAL_MS);
  }
}
