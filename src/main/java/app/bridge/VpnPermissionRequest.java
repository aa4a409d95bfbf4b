package app.bridge;

import A1.Z5;

import android.content.Intent;
import android.net.VpnService;

import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;

/**
 * Coroutine step that asks the system for VPN consent from the given activity.
 */
public final class VpnPermissionRequest extends g3.h_2 implements n3.p_2 {
   public final MainActivity activity;

   public VpnPermissionRequest(MainActivity activity, e3.c_2 continuation) {
      super(2, continuation);
      this.activity = activity;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      return ((VpnPermissionRequest) i((e3.c_2) continuation, coroutineScope)).k(a3.h_2.a);
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new VpnPermissionRequest(this.activity, continuation);
   }

   // Returns whether the system VPN permission dialog was launched.
   @Override
   public final Object k(Object result) {
      MainActivity activity = this.activity;
      Z5.b(result);
      boolean requested = false;
      try {
         // prepare returns null when consent is already granted. In that case no dialog is shown
         // and false is returned.
         Intent intent = VpnService.prepare(activity);
         if (intent != null) {
            // The user's answer comes back to the activity with request code 1001.
            activity.startActivityForResult(intent, 1001);
            requested = true;
         }
      } catch (Exception e) {
         // On failure an alert is posted and false is returned.
         activity.postEvent(ServiceAlert.RequestVPNPermission, e.getMessage());
      }
      return requested;
   }
}
