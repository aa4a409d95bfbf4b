/*
 * Drives a CoreReflector loop over a tun interface opened for the given service from the prepared
 * tun options.
 */
package tunnel;

import android.os.ParcelFileDescriptor;

import app.core.ErrorLogger;
import app.xray.CoreReflector;
import app.xray.TunnelEngine;
import app.xray.XrayConfigBuilder;
import app.xray.XrayPreparedConfig;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

/** The libv2ray tunnel: the tun interface handed to the core's loop. close() stops both. */
public final class TunnelHandle implements TunnelEngine {
  public final CoreReflector controller;
  public final XrayPreparedConfig config;
  public final XrayVpnService service;
  private ParcelFileDescriptor tunInterface;

  public TunnelHandle(CoreReflector controller, XrayPreparedConfig config, XrayVpnService service) {
    this.controller = controller;
    this.config = config;
    this.service = service;
  }

  @Override
  public void start() {
    tunInterface = XrayConfigBuilder.establishTunInterface(service, config.tunOptions);
    // If startLoop throws, the interface stays open until close() is called.
    controller.startLoop(config.configJson, tunInterface.getFd());
  }

  @Override
  public void close() {
    // Each shutdown step catches and logs its own failure, so a failing stopLoop still lets the
    // descriptor close, and clearing the field makes a second close harmless.
    try {
      controller.stopLoop();
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
    try {
      if (tunInterface != null) {
        tunInterface.close();
      }
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
    tunInterface = null;
  }
}
