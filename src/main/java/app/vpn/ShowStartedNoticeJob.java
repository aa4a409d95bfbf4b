/*
 * Coroutine body that refreshes the service notification, using message as the profile name and
 * the connecting string as the text. invoke builds a fresh copy bound to the completion and runs
 * invokeSuspend at once, so the work finishes without suspending.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import com.syteto.vpn.mira_vpn.R;


// Updates the service notification with the given profile name.
public final class ShowStartedNoticeJob extends SuspendLambda implements Function2<Object, Object, Object> {
  public final XrayVpnService service;
  public final String message;

  public ShowStartedNoticeJob(XrayVpnService service, String message, Continuation continuation) {
    super(2, continuation);
    this.service = service;
    this.message = message;
  }

  @Override
  public final Object invoke(Object scopeArg, Object completion) {
    CoroutineScope scope = (CoroutineScope)scopeArg;
    // A new instance is made for each invoke, so one job object can be launched more than once.
    // The scope argument is not kept.
    return ((ShowStartedNoticeJob)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new ShowStartedNoticeJob(service, message, completion);
  }

  @Override
  public final Object invokeSuspend(Object result) {
    // Rethrows if the coroutine was resumed with a failure; Unit passes through.
    ResultKt.throwOnFailure(result);
    ServiceNotifier notifier = this.service.notifier;
    String name = this.message;
    int textId = R.string.notification_connecting;
    // updateNotification also promotes the service to the foreground, so this call does that as
    // well.
    notifier.updateNotification(name, textId);
    return Unit.INSTANCE;
  }
}
