package app.bridge;

import com.syteto.vpn.mira_vpn.MainActivity;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

/**
 * Sends the activity's pending log lines when Flutter listens, and makes the sink the controller
 * that clear_logs signals.
 */
public final class LogsStreamHandler implements EventChannel.StreamHandler {
   @Override
   public final void onListen(Object arguments, EventChannel.EventSink events) {
      MainActivity activity = MainActivity.instance;
      activity.controller = events;
      events.success(new ArrayList<>(activity.pendingEvents));
   }

   @Override
   public final void onCancel(Object arguments) {
      MainActivity.instance.controller = null;
   }
}
