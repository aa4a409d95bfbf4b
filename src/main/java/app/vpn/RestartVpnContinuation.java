package app.vpn;

import androidx.lifecycle.D_2;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

// Continuation state of XrayVpnService.shutdown.
public final class RestartVpnContinuation extends g3.c_2 {
  public final XrayVpnService service;

  public int label;

  public Object result;

  public RestartVpnContinuation(XrayVpnService xrayVpnService, g3.c_2 continuation) {
    super(continuation);
    this.service = xrayVpnService;
  }

  @Override
  public final Object k(Object obj) {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    D_2 state = XrayVpnService.serviceState;
    // Re-enters shutdown with null for its first two arguments and this object as its state.
    return this.service.shutdown(null, null, this);
  }
}
