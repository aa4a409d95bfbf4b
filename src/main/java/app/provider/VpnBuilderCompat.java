package app.provider;

import android.net.VpnService;

public final class VpnBuilderCompat {
  /** From API 29: the VPN is not metered, so apps see the underlying network's metering. */
  public static void configure(VpnService.Builder builder) {
    builder.setMetered(false);
  }
}
