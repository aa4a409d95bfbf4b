package app.bridge;

import A1.Z5;

import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;

/**
 * Coroutine step that posts the fixed VPN-permission alert text.
 */
public final class VpnPermissionErrorReporter extends g3.h_2 implements n3.p_2 {
   public final MainActivity activity;

   public VpnPermissionErrorReporter(MainActivity activity, e3.c_2 continuation) {
      super(2, continuation);
      this.activity = activity;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      VpnPermissionErrorReporter reporter = (VpnPermissionErrorReporter) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      // The body runs to completion at once; the result is always Unit.
      reporter.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new VpnPermissionErrorReporter(this.activity, continuation);
   }

   @Override
   public final Object k(Object result) {
      Z5.b(result);
      MainActivity activity = this.activity;
      ServiceAlert alert = ServiceAlert.RequestVPNPermission;
      // The message is shown to the user as is, so changing it changes the visible text.
      activity.postEvent(alert, "Требуется разрешение VPN");
      return a3.h_2.a;
   }
}
