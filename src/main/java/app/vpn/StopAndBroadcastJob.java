/*
 * Tears down the service's foreground state in a fixed order: clear running, remove the pending
 * update task, stop foreground and remove the notification, unregister the control receiver, and
 * set serviceState to Stopped. It then posts a ServiceEvent carrying Stopped, the alert and the
 * tag to MainActivity.resultData. Unlike StopServiceJob it does not call stopSelf, so the service
 * object stays alive. LiveData.setValue must be called on the main thread, so this job has to run
 * on a main-thread dispatcher.
 */
package app.vpn;

import android.app.Service;

import androidx.lifecycle.MutableLiveData;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import app.bridge.ServiceEvent;
import kotlin.Unit;


import com.syteto.vpn.mira_vpn.MainActivity;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import model.ServiceAlert;
import model.ServiceStatus;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;


// Removes the foreground notification, marks the service stopped and reports
// the stop together with the alert and tag to the app.
public final class StopAndBroadcastJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final XrayVpnService service;
  public final ServiceAlert alert;
  public final String tag;

  public StopAndBroadcastJob(XrayVpnService xrayVpnService, ServiceAlert alert, String tag, Continuation continuation) {
    super(2, continuation);
    this.service = xrayVpnService;
    this.alert = alert;
    this.tag = tag;
  }

  @Override
  public final Object invoke(Object scopeArg, Object completion) {
    CoroutineScope scope = (CoroutineScope)scopeArg;
    // A new copy is created for each invoke and run right away. The scope argument is not used.
    return ((StopAndBroadcastJob)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  /**
   * The copy keeps the same alert and tag, so the broadcast carries the values given at
   * construction.
   */
  @Override
  public final Continuation create(Object value, Continuation completion) {
    ServiceAlert alert = this.alert;
    String tag = this.tag;
    return new StopAndBroadcastJob(this.service, alert, tag, completion);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    XrayVpnService service = this.service;
    ServiceNotifier notifier = service.notifier;
    notifier.running = false;
    // Removes only pending posts of updateTask; a run that is already executing is not
    // interrupted.
    notifier.handler.removeCallbacks(notifier.updateTask);
    // STOP_FOREGROUND_REMOVE also removes the notification instead of leaving it behind.
    notifier.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    service.unregisterControlReceiver();
    MutableLiveData state = XrayVpnService.serviceState;
    ServiceStatus stopped = ServiceStatus.Stopped;
    // setValue notifies observers synchronously and throws IllegalStateException when called off
    // the main thread.
    state.setValue(stopped);
    String tag = this.tag;

    ServiceAlert alert = this.alert;
    ServiceEvent eventData = new ServiceEvent(stopped, alert, tag);
    // postValue may be called from any thread and is delivered later on the main thread. If
    // several values are posted before delivery, observers see only the last one.
    MainActivity.resultData.postValue(eventData);

    return Unit.INSTANCE;
  }
}
