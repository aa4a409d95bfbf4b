package app.vpn;

import app.bridge.ServiceEvent;
import app.core.ErrorLogger;
import app.core.ServiceLauncher;
import app.status.ServiceConfig;
import app.status.ServiceStatus;
import app.util.UnitValue;

import androidx.lifecycle.D_2;

import com.syteto.vpn.mira_vpn.MainActivity;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import n3.p_2;

import x3.s_2;

// Removes the foreground notification, marks the service stopped and reports
// the stop together with the config and tag to the app.
public final class StopAndBroadcastJob extends g3.h_2 implements p_2 {
  public final XrayVpnService service;
  public final ServiceConfig config;
  public final String tag;

  public StopAndBroadcastJob(XrayVpnService xrayVpnService, ServiceConfig serviceOptions, String str, e3.c_2 continuation) {
    super(2, continuation);
    this.service = xrayVpnService;
    this.config = serviceOptions;
    this.tag = str;
  }

  @Override
  public final Object g(Object scopeArg, Object completion) {
    s_2 scope = (s_2)scopeArg;
    return ((StopAndBroadcastJob)this.i((e3.c_2)completion, scope)).k(UnitValue.instance);
  }

  /**
   * The copy keeps the same config and tag, so the broadcast carries the values given at
   * construction.
   */
  @Override
  public final e3.c_2 i(e3.c_2 completion, Object value) {
    ServiceConfig config = this.config;
    String tag = this.tag;
    return new StopAndBroadcastJob(this.service, config, tag, completion);
  }

  @Override
  public final Object k(Object result) {
    ErrorLogger.throwOnFailure(result);
    XrayVpnService service = this.service;
    ServiceNotifier notifier = service.notifier;
    // Same teardown order as StopServiceJob: flag and queued updates first, then the notification
    // and receiver.
    boolean running = false;
    notifier.running = running;
    notifier.handler.removeCallbacks((Runnable)notifier.updateTask);
    notifier.service.stopForeground(1);
    service.unregisterControlReceiver();
    D_2 state = XrayVpnService.serviceState;
    ServiceStatus stopped = ServiceStatus.Stopped;
    // Unlike StopServiceJob, this never calls stopSelf.
    state.l(stopped);
    String tag = this.tag;

    ServiceConfig config = this.config;
    MainActivity activity = MainActivity.instance;
    ServiceLauncher launcher = ServiceLauncher.get();
    // The event carries the same Stopped value just stored in serviceState.
    Object eventData = new ServiceEvent(stopped, config, tag);
    launcher.resultData.post(eventData);

    return UnitValue.instance;
  }
}
