/*
 * Coroutine body that reports a missing VPN permission to the main activity by posting a
 * RequestVPNPermission alert with a fixed message. invoke creates a fresh copy holding the same
 * activity and runs it once. Nothing is caught here, so an exception from postEvent propagates to
 * the caller.
 */
package app.bridge;


import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;
import kotlin.ResultKt;

public final class VpnPermissionErrorReporter extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MainActivity activity;

   public VpnPermissionErrorReporter(MainActivity activity, Continuation continuation) {
      super(2, continuation);
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      VpnPermissionErrorReporter reporter = (VpnPermissionErrorReporter) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      reporter.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new VpnPermissionErrorReporter(this.activity, continuation);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      MainActivity activity = this.activity;
      ServiceAlert alert = ServiceAlert.RequestVPNPermission;
      // The message text is constant, unlike in VpnPermissionRequest, which posts the same alert
      // with an exception's message.
      activity.postEvent(alert, "Требуется разрешение VPN");
      return Unit.INSTANCE;
   }
}
