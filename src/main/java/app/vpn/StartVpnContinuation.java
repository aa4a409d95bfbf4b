package app.vpn;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

// Continuation state of XrayVpnService.startCore.
public final class StartVpnContinuation extends g3.c_2 {
  public Object result;

  public int label;

  public String name;

  public String sessionId;

  public final XrayVpnService service;

  public StartVpnContinuation(XrayVpnService xrayVpnService, g3.c_2 continuation) {
    super(continuation);
    this.service = xrayVpnService;
  }

  @Override
  public final Object k(Object obj) {
    result = obj;
    // Sets the top bit of label before re-entering startCore with this object. result holds the
    // value it resumes with.
    label |= Integer.MIN_VALUE;
    return XrayVpnService.startCore(this.service, this);
  }
}
