package app.vpn;

import app.core.ErrorLogger;
import app.util.UnitValue;
import app.status.ServiceStatus;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import n3.p_2;

import x3.s_2;

// Removes the foreground notification, marks the service stopped and stops it.
public final class StopServiceJob extends g3.h_2 implements p_2 {
  public final XrayVpnService service;

  public StopServiceJob(XrayVpnService xrayVpnService, e3.c_2 continuation) {
    super(2, continuation);
    this.service = xrayVpnService;
  }

  @Override
  public final Object g(Object scopeArg, Object completion) {
    s_2 scope = (s_2)scopeArg;
    return ((StopServiceJob)this.i((e3.c_2)completion, scope)).k(UnitValue.instance);
  }

  @Override
  public final e3.c_2 i(e3.c_2 completion, Object value) {
    return new StopServiceJob(this.service, completion);
  }

  @Override
  public final Object k(Object result) {
    ErrorLogger.throwOnFailure(result);
    XrayVpnService service = this.service;
    ServiceNotifier notifier = service.notifier;
    // The flag is cleared and queued updates are removed before the notification goes, so no
    // pending updateTask runs after it.
    boolean running = false;
    notifier.running = running;
    notifier.handler.removeCallbacks((Runnable)notifier.updateTask);
    notifier.service.stopForeground(1);
    service.unregisterControlReceiver();
    // serviceState is set to Stopped before stopSelf, so observers see Stopped even if the service
    // is gone.
    XrayVpnService.serviceState.l(ServiceStatus.Stopped);
    service.stopSelf();
    return UnitValue.instance;
  }
}
