package app.bridge;

import A1.w7;

import com.syteto.vpn.mira_vpn.MainActivity;

/**
 * Wires the status and alert channels to their observers. Detach undoes both registrations.
 */
public final class ServiceEventsPlugin implements N2.b_2 {
   public B1.g statusChannel;
   public B1.g alertChannel;
   public StatusObserver statusObserver;
   public StatusObserver alertObserver;

   @Override
   public final void onAttachedToEngine(N2.a_2 flutterPluginBinding) {
      o3.g.e(flutterPluginBinding, "flutterPluginBinding");
      R2.f_2 messenger = flutterPluginBinding.c;
      R2.k_2 codec = R2.k_2.a;
      // Both channels are created before any handler is set, so each handler can reach either
      // channel through this plugin.
      B1.g statusChannel = this.statusChannel = new B1.g(messenger, "com.syteto.vpn/service.status", codec, 22);
      this.alertChannel = new B1.g(messenger, "com.syteto.vpn/service.alerts", codec, 22);
      statusChannel.Z(new d1.h_2(21, this));
      B1.g alertChannel = this.alertChannel;
      // Assigned just above, so this check cannot fail.
      o3.g.b(alertChannel);
      alertChannel.Z(new Q2.w_2(29, this));
   }

   @Override
   public final void onDetachedFromEngine(N2.a_2 binding) {
      o3.g.e(binding, "binding");
      // Skipped when no status observer was ever created.
      if (this.statusObserver != null) {
         MainActivity companion = MainActivity.Companion;
         androidx.lifecycle.D_2 statusData = w7.a().statusData;
         StatusObserver observer = this.statusObserver;
         o3.g.b(observer);
         // The observer is removed from its source before the channel handler is cleared.
         statusData.j(observer);
      }

      B1.g channel = this.statusChannel;
      if (channel != null) {
         channel.Z(null);
      }

      // Handled on its own, so a missing status observer does not stop the alert cleanup.
      if (this.alertObserver != null) {
         MainActivity companion = MainActivity.Companion;
         androidx.lifecycle.D_2 resultData = w7.a().resultData;
         StatusObserver observer = this.alertObserver;
         o3.g.b(observer);
         resultData.j(observer);
      }

      channel = this.alertChannel;
      if (channel != null) {
         channel.Z(null);
      }

   }
}
