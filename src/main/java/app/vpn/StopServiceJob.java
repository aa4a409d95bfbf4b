/*
 * Runs the same teardown as the broadcasting stop job: clear running, remove the update task, drop
 * the foreground notification, unregister the control receiver and mark the state Stopped. It then
 * calls stopSelf, and no event is posted to the activity. Because it uses LiveData.setValue, it
 * must run on the main thread.
 */
package app.vpn;

import android.app.Service;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import model.ServiceStatus;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;


// Removes the foreground notification, marks the service stopped and stops it.
public final class StopServiceJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final XrayVpnService service;

  public StopServiceJob(XrayVpnService xrayVpnService, Continuation continuation) {
    super(2, continuation);
    this.service = xrayVpnService;
  }

  @Override
  public final Object invoke(Object scopeArg, Object completion) {
    CoroutineScope scope = (CoroutineScope)scopeArg;
    // invoke makes a fresh copy bound to the completion and runs it directly.
    return ((StopServiceJob)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new StopServiceJob(this.service, completion);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    XrayVpnService service = this.service;
    ServiceNotifier notifier = service.notifier;
    notifier.running = false;
    // Only pending posts of the task are removed; this does not wait for a running one.
    notifier.handler.removeCallbacks(notifier.updateTask);
    notifier.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    service.unregisterControlReceiver();
    // Observers see Stopped synchronously, before stopSelf is requested.
    XrayVpnService.serviceState.setValue(ServiceStatus.Stopped);
    // stopSelf only requests the stop; the service is destroyed afterwards, not inside this call.
    service.stopSelf();
    return Unit.INSTANCE;
  }
}
