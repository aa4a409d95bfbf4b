/*
 * Keeps the VPN's underlying network set to the single network the callback last reported. Both
 * onAvailable and onCapabilitiesChanged set a one-element array, and onLost clears it to null so
 * the default network applies again. NetworkCleanup unregisters this callback and clears the
 * setting.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import kotlin.jvm.internal.Intrinsics;

// Sets the VPN's underlying network to the network the system reports.
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
  public final XrayVpnService service;

  public UnderlyingNetworkCallback(XrayVpnService service) {
    super();
    this.service = service;
  }

  @Override
  public void onAvailable(Network network) {
    Intrinsics.checkNotNullParameter(network, "network");
    // Each call replaces the whole list, so a newly available network replaces the previous one
    // instead of being added.
    Network[] networks = new Network[]{network};
    this.service.setUnderlyingNetworks(networks);
  }

  @Override
  public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    Intrinsics.checkNotNullParameter(network, "network");
    Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
    Network[] networks = new Network[]{network};
    // The networks are set again on every capability change, even when the network is the same
    // one.
    this.service.setUnderlyingNetworks(networks);
  }

  @Override
  public void onLost(Network network) {
    Intrinsics.checkNotNullParameter(network, "network");
    // The cast selects the array overload. null hands the choice of underlying network back to the
    // system default.
    this.service.setUnderlyingNetworks((Network[])null);
  }
}
