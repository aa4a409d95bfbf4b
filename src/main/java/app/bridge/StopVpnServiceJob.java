/*
 * Coroutine body that handles a stop request from Flutter by checking the VPN service's shared
 * status LiveData. invoke creates a fresh copy carrying the same result and runs it once. The
 * method call is answered with true on both paths, so the Dart side cannot tell a close request
 * from a no-op by the reply alone.
 */
package app.bridge;

import androidx.lifecycle.MutableLiveData;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import model.ServiceStatus;
import kotlin.ResultKt;

public final class StopVpnServiceJob extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MethodChannel.Result result;

   public StopVpnServiceJob(MethodChannel.Result result, Continuation continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      StopVpnServiceJob job = (StopVpnServiceJob) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      job.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new StopVpnServiceJob(this.result, continuation);
   }

   // Asks a running service to close via broadcast; otherwise only logs its status.
   @Override
   public final Object invokeSuspend(Object outcome) {
      Unit unit = Unit.INSTANCE;
      ResultKt.throwOnFailure(outcome);
      MethodChannel.Result result = this.result;
      try {
         MutableLiveData statusData = XrayVpnService.serviceState;
         ServiceStatus status = (ServiceStatus) statusData.getValue();
         // A missing value is read as Stopped, so only an explicit Started state triggers the
         // broadcast.
         if (status == null) {
            status = ServiceStatus.Stopped;
         }

         if (status == ServiceStatus.Started) {
            Context context = Application.instance;
            // setPackage limits delivery of the close broadcast to receivers inside this app's own
            // package.
            context.sendBroadcast(new Intent("com.syteto.vpn.SERVICE_CLOSE").setPackage(context.getPackageName()));
            // The reply confirms that the request was sent, not that the service has stopped.
            result.success(Boolean.TRUE);
            return unit;
         }

         ServiceStatus current = (ServiceStatus) statusData.getValue();
         // The status is read again for the log, again treating null as Stopped.
         Log.w("A/MethodHandler", "service is not running (status=" + (current == null ? ServiceStatus.Stopped : current) + ")");
         result.success(Boolean.TRUE);
         return unit;
      } catch (Throwable e) {
         // A throwable from reading the state, broadcasting or replying is caught and wrapped, and
         // Unit is returned.
         ResultKt.createFailure(e);
      }

      return unit;
   }
}
