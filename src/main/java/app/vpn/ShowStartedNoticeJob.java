package app.vpn;

import app.core.ErrorLogger;
import app.util.UnitValue;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import n3.p_2;

import x3.s_2;

// Updates the service notification with the given profile name.
public final class ShowStartedNoticeJob extends g3.h_2 implements p_2 {
  public final XrayVpnService service;
  public final String message;

  public ShowStartedNoticeJob(XrayVpnService service, String message, e3.c_2 continuation) {
    super(2, continuation);
    this.service = service;
    this.message = message;
  }

  /**
   * Builds a fresh copy bound to completion and runs it at once. The scope is not used.
   */
  @Override
  public final Object g(Object scopeArg, Object completion) {
    s_2 scope = (s_2)scopeArg;
    return ((ShowStartedNoticeJob)this.i((e3.c_2)completion, scope)).k(UnitValue.instance);
  }

  @Override
  public final e3.c_2 i(e3.c_2 completion, Object value) {
    return new ShowStartedNoticeJob(service, message, completion);
  }

  @Override
  public final Object k(Object result) {
    // A failed result is thrown here before the notification is touched.
    ErrorLogger.throwOnFailure(result);
    ServiceNotifier notifier = this.service.notifier;
    String name = this.message;
    // The text resource differs from ShowStoppedNoticeJob's. The title is still this profile name.
    int textId = 2131558467;
    notifier.updateNotification(name, textId);
    return UnitValue.instance;
  }
}
