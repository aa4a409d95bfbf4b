package net;

import app.xray.OlcRtcTunnel;

import functions.Callback;

/** Protects olcRTC's sockets from the VPN through the tunnel's service. */
public final class TunnelSocketProtector implements Callback {
  public final int kind;
  public final Object target;

  public TunnelSocketProtector(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  public Object protect(int fd) {
    return ((OlcRtcTunnel) target).vpnService.protect(fd);
  }
}
