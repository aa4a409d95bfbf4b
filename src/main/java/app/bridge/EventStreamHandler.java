/*
 * Bridges two observable sources to Flutter event channels. onListen wraps the sink in a
 * StatusObserver, stores it on the shared plugin and registers it with observeForever. onCancel
 * removes the stored observer and clears the field. The kind fixed at construction picks the
 * source and the plugin field for both calls, so an instance's cancel undoes its own listen.
 */
package app.bridge;

import com.syteto.vpn.mira_vpn.MainActivity;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import io.flutter.plugin.common.EventChannel;

/**
 * Kind 0 streams XrayVpnService.serviceState on "service.status"; any other kind streams
 * MainActivity.resultData on "service.alerts". The observer is kept in the plugin so that detach
 * can remove it too.
 */
public final class EventStreamHandler implements EventChannel.StreamHandler {
   public final int kind;
   public final ServiceEventsPlugin plugin;

   public EventStreamHandler(int kind, ServiceEventsPlugin plugin) {
      this.kind = kind;
      this.plugin = plugin;
   }

   @Override
   public final void onListen(Object arguments, EventChannel.EventSink events) {
      StatusObserver observer = new StatusObserver(events, kind);
      if (kind == 0) {
         plugin.statusObserver = observer;
         XrayVpnService.serviceState.observeForever(observer);
      } else {
         plugin.alertObserver = observer;
         MainActivity.resultData.observeForever(observer);
      }
   }

   @Override
   public final void onCancel(Object arguments) {
      if (kind == 0) {
         // The null check covers a cancel that arrives when no observer is stored for this kind.
         if (plugin.statusObserver != null) {
            XrayVpnService.serviceState.removeObserver(plugin.statusObserver);
         }
         plugin.statusObserver = null;
      } else {
         if (plugin.alertObserver != null) {
            MainActivity.resultData.removeObserver(plugin.alertObserver);
         }
         plugin.alertObserver = null;
      }
   }
}
