/*
 * Coroutine body that asks the system for VPN consent on behalf of the main activity. Unlike the
 * other jobs in this package, invoke returns the body's result, a Boolean, rather than Unit.
 */
package app.bridge;


import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import android.content.Intent;
import android.net.VpnService;

import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;
import kotlin.ResultKt;

public final class VpnPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MainActivity activity;

   public VpnPermissionRequest(MainActivity activity, Continuation continuation) {
      super(2, continuation);
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      return ((VpnPermissionRequest) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new VpnPermissionRequest(this.activity, continuation);
   }

   // Returns whether the system VPN permission dialog was launched.
   @Override
   public final Object invokeSuspend(Object result) {
      MainActivity activity = this.activity;
      ResultKt.throwOnFailure(result);
      boolean requested = false;
      try {
         // prepare returns null when consent is already granted; then nothing is launched and
         // false is returned. Otherwise the returned intent opens the consent dialog.
         Intent intent = VpnService.prepare(activity);
         if (intent != null) {
            // The user's answer comes back to the activity's onActivityResult with request code
            // 1001.
            activity.startActivityForResult(intent, 1001);
            requested = true;
         }
      } catch (Exception e) {
         // A failure is reported as a RequestVPNPermission alert with the exception's message, and
         // false is returned.
         activity.postEvent(ServiceAlert.RequestVPNPermission, e.getMessage());
      }
      return requested;
   }
}
