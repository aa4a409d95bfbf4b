/*
 * Tears down network tracking in two steps: it unregisters the callback, then clears the service's
 * underlying networks. Each step has its own try, so a failure in the first still lets the second
 * run. Returning Unit lets the object serve as a Kotlin Function0.
 */
package app.vpn;

import app.core.ErrorLogger;

import android.net.ConnectivityManager;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Unregisters the network callback and clears the underlying networks, ignoring failures.
public final class NetworkCleanup implements Function0<Unit> {
  public final ConnectivityManager connectivityManager;
  public final UnderlyingNetworkCallback callback;
  public final XrayVpnService service;

  public NetworkCleanup(ConnectivityManager connectivityManager, UnderlyingNetworkCallback callback, XrayVpnService service) {
      this.connectivityManager = connectivityManager;
      this.callback = callback;
      this.service = service;
  }

  @Override
  public Unit invoke() {
    try {
      // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
      // registered, for example on a second cleanup. That error is logged and then ignored.
      this.connectivityManager.unregisterNetworkCallback(this.callback);
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }

    try {
      // Passing null makes the VPN follow the system's default network again.
      this.service.setUnderlyingNetworks(null);
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }

    return Unit.INSTANCE;
  }
}
