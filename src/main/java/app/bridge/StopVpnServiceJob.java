package app.bridge;

import A1.Z5;
import A1.v7;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import model.ServiceStatus;

/**
 * Coroutine step that stops the VPN service through an in-app broadcast.
 */
public final class StopVpnServiceJob extends g3.h_2 implements n3.p_2 {
   public final Q2.s_2 result;

   public StopVpnServiceJob(Q2.s_2 result, e3.c_2 continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      StopVpnServiceJob job = (StopVpnServiceJob) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      job.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new StopVpnServiceJob(this.result, continuation);
   }

   // Asks a running service to close via broadcast; otherwise only logs its status.
   @Override
   public final Object k(Object outcome) {
      a3.h_2 unit = a3.h_2.a;
      Z5.b(outcome);
      Q2.s_2 result = this.result;
      try {
         androidx.lifecycle.D_2 statusData = XrayVpnService.serviceStatus;
         ServiceStatus status = (ServiceStatus) statusData.d();
         // No status yet is treated as Stopped.
         if (status == null) {
            status = ServiceStatus.Stopped;
         }

         // Only Started triggers the close broadcast. Every other state falls through to the
         // log-only path.
         if (status == ServiceStatus.Started) {
            Application companion = Application.Companion;
            Context context = v7.a();
            // setPackage limits delivery to receivers inside this app.
            context.sendBroadcast(new Intent("com.syteto.vpn.SERVICE_CLOSE").setPackage(context.getPackageName()));
            result.d(Boolean.TRUE);
            return unit;
         }

         // Status is read again for the log, so it can differ from the value checked above.
         ServiceStatus current = (ServiceStatus) statusData.d();
         Log.w("A/MethodHandler", "service is not running (status=" + (current == null ? ServiceStatus.Stopped : current) + ")");
         // The caller gets true even when nothing was running.
         result.d(Boolean.TRUE);
         return unit;
      } catch (Throwable e) {
         Z5.a(e);
      }

      return unit;
   }
}
