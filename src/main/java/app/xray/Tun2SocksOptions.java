/*
 * Settings record for the tun2socks process. The caller supplies only the MTU, the SOCKS port, an
 * optional DNS gateway port, the IPv6 flag and one mask bit for the log level. The SOCKS host,
 * both router addresses and the socket name are constants set in the constructor. equals, hashCode
 * and toString walk all nine fields in the same order, so two instances differ only in the
 * caller-supplied values.
 */
package app.xray;

import kotlin.jvm.internal.Intrinsics;

public final class Tun2SocksOptions {
   public final String ipv4Router;
   public final String ipv6Router;
   public final String logLevel;
   public final int mtu;
   public final boolean enableIpv6;
   /**
    * Boxed so it can be null. A null equals only another null in equals and contributes 0 to
    * hashCode.
    */
   public final Integer dnsGatewayPort;
   public final String socksServerHost;
   public final String unixSocketName;
   public final int socksServerPort;

   /**
    * Only bit 32 of mask is read, and it picks the log level. For example, mask 0 gives "warning",
    * while mask 32 or 33 gives "notice". Every other bit has no effect.
    */
   public Tun2SocksOptions(int mtu, int socksServerPort, Integer dnsGatewayPort, boolean enableIpv6, int mask) {
      String logLevel;
      if ((mask & 32) == 0) {
         logLevel = "warning";
      } else {
         logLevel = "notice";
      }

      this.mtu = mtu;
      // Always loopback, so two instances can differ only by socksServerPort, never by host.
      this.socksServerHost = "127.0.0.1";
      this.socksServerPort = socksServerPort;
      this.dnsGatewayPort = dnsGatewayPort;
      this.enableIpv6 = enableIpv6;
      this.logLevel = logLevel;
      this.ipv4Router = "26.26.26.2";
      this.ipv6Router = "da26:2626::2";
      this.unixSocketName = "sock_path";
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Tun2SocksOptions)) {
         return false;
      } else {
         Tun2SocksOptions options = (Tun2SocksOptions)other;
         if (this.mtu != options.mtu) {
            return false;
         } else if (!Intrinsics.areEqual(this.socksServerHost, options.socksServerHost)) {
            return false;
         } else if (this.socksServerPort != options.socksServerPort) {
            return false;
         } else if (!Intrinsics.areEqual(this.dnsGatewayPort, options.dnsGatewayPort)) {
            return false;
         } else if (this.enableIpv6 != options.enableIpv6) {
            return false;
         } else if (!Intrinsics.areEqual(this.logLevel, options.logLevel)) {
            return false;
         } else if (!Intrinsics.areEqual(this.ipv4Router, options.ipv4Router)) {
            return false;
         } else if (!Intrinsics.areEqual(this.ipv6Router, options.ipv6Router)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.unixSocketName, options.unixSocketName);
         }
      }
   }

   public int hashCode() {
      int hash = Integer.hashCode(this.mtu);
      // Folds fields in the same order that equals compares them. The nullable dnsGatewayPort is
      // handled separately below.
      hash = ((hash * 31 + this.socksServerHost.hashCode()) * 31 + Integer.hashCode(this.socksServerPort)) * 31;
      Integer dnsGatewayPort = this.dnsGatewayPort;
      int fieldHash;
      if (dnsGatewayPort == null) {
         fieldHash = 0;
      } else {
         fieldHash = dnsGatewayPort.hashCode();
      }

      hash = (hash + fieldHash) * 31;
      fieldHash = Boolean.hashCode(this.enableIpv6);
      hash = ((((hash + fieldHash) * 31 + this.logLevel.hashCode()) * 31 + this.ipv4Router.hashCode()) * 31 + this.ipv6Router.hashCode()) * 31;
      fieldHash = this.unixSocketName.hashCode();
      return hash + fieldHash;
   }

   public String toString() {
      return "Tun2SocksOptions(mtu=" + this.mtu + ", socksServerHost=" + this.socksServerHost + ", socksServerPort=" + this.socksServerPort + ", dnsGatewayPort=" + this.dnsGatewayPort + ", enableIpv6=" + this.enableIpv6 + ", logLevel=" + this.logLevel + ", ipv4Router=" + this.ipv4Router + ", ipv6Router=" + this.ipv6Router + ", unixSocketName=" + this.unixSocketName + ')';
   }
}
