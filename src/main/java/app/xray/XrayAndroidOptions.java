/*
 * Settings record for an Xray session: log level, remote and direct DNS addresses, mixedPort,
 * localDnsPort, MTU, five boolean routing and DNS switches, and a session name. The no-argument
 * constructor and the (sessionName, mask) constructor fill in fixed defaults. copy builds a new
 * instance from an existing one, taking only the two ports and the session name from its
 * arguments. equals, hashCode and toString cover all twelve fields in declaration order.
 */
package app.xray;

import kotlin.jvm.internal.Intrinsics;

public final class XrayAndroidOptions {
   public final String logLevel;
   public final String remoteDnsAddress;
   public final String directDnsAddress;
   public final int mixedPort;
   public final int localDnsPort;
   public final int mtu;
   public final boolean strictRoute;
   public final boolean bypassLan;
   public final boolean enableDnsRouting;
   public final boolean enableFakeDns;
   public final boolean enableIpv6;
   public final String sessionName;

   public XrayAndroidOptions(String logLevel, String remoteDnsAddress, String directDnsAddress, int mixedPort, int localDnsPort, int mtu, boolean strictRoute, boolean bypassLan, boolean enableDnsRouting, boolean enableFakeDns, boolean enableIpv6, String sessionName) {
      // Only sessionName is null-checked here. The three string settings are stored as given, but
      // hashCode calls methods on them, so a null in any of them throws there.
      Intrinsics.checkNotNullParameter(sessionName, "sessionName");
      this.logLevel = logLevel;
      this.remoteDnsAddress = remoteDnsAddress;
      this.directDnsAddress = directDnsAddress;
      this.mixedPort = mixedPort;
      this.localDnsPort = localDnsPort;
      this.mtu = mtu;
      this.strictRoute = strictRoute;
      this.bypassLan = bypassLan;
      this.enableDnsRouting = enableDnsRouting;
      this.enableFakeDns = enableFakeDns;
      this.enableIpv6 = enableIpv6;
      this.sessionName = sessionName;
   }

   public XrayAndroidOptions() {
      // Mask 4095 (0xFFF) has bit 2048 set, so the null sessionName is replaced by "sample-tunnel"
      // and never reaches the null check.
      this(null, 4095);
   }

   public XrayAndroidOptions(String sessionName, int mask) {
      // Only bit 2048 of mask is read. When it is set, the sessionName argument is ignored and
      // "sample-tunnel" is used. When it is clear, for example with mask 0, the argument is kept,
      // and a null then fails the null check in the full constructor.
      this("warning", "tcp://1.1.1.1", "1.1.1.1", 2334, 6450, 1500, true, false, true, false, false, (mask & 2048) != 0 ? "sample-tunnel" : sessionName);
   }

   /**
    * Bit 8 keeps original.mixedPort instead of the argument, and bit 16 does the same for
    * localDnsPort. For example, mask 8 with arguments 9000 and 7000 yields the original mixedPort
    * and localDnsPort 7000. sessionName always comes from the argument, and every other field is
    * copied unchanged.
    */
   public static XrayAndroidOptions copy(XrayAndroidOptions original, int mixedPort, int localDnsPort, String sessionName, int mask) {
      String logLevel = original.logLevel;
      String remoteDnsAddress = original.remoteDnsAddress;
      String directDnsAddress = original.directDnsAddress;
      int newMixedPort;
      if ((mask & 8) == 0) {
         newMixedPort = mixedPort;
      } else {
         newMixedPort = original.mixedPort;
      }

      int newLocalDnsPort;
      if ((mask & 16) == 0) {
         newLocalDnsPort = localDnsPort;
      } else {
         newLocalDnsPort = original.localDnsPort;
      }

      int mtu = original.mtu;
      boolean strictRoute = original.strictRoute;
      boolean bypassLan = original.bypassLan;
      boolean enableDnsRouting = original.enableDnsRouting;
      boolean enableFakeDns = original.enableFakeDns;
      boolean enableIpv6 = original.enableIpv6;
      // The copied strings are checked here, so copying an instance that holds a null string fails
      // with that field's name before construction.
      Intrinsics.checkNotNullParameter(logLevel, "logLevel");
      Intrinsics.checkNotNullParameter(remoteDnsAddress, "remoteDnsAddress");
      Intrinsics.checkNotNullParameter(directDnsAddress, "directDnsAddress");
      Intrinsics.checkNotNullParameter(sessionName, "sessionName");
      return new XrayAndroidOptions(logLevel, remoteDnsAddress, directDnsAddress, newMixedPort, newLocalDnsPort, mtu, strictRoute, bypassLan, enableDnsRouting, enableFakeDns, enableIpv6, sessionName);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof XrayAndroidOptions)) {
         return false;
      } else {
         XrayAndroidOptions options = (XrayAndroidOptions)other;
         if (!Intrinsics.areEqual(this.logLevel, options.logLevel)) {
            return false;
         } else if (!Intrinsics.areEqual(this.remoteDnsAddress, options.remoteDnsAddress)) {
            return false;
         } else if (!Intrinsics.areEqual(this.directDnsAddress, options.directDnsAddress)) {
            return false;
         } else if (this.mixedPort != options.mixedPort) {
            return false;
         } else if (this.localDnsPort != options.localDnsPort) {
            return false;
         } else if (this.mtu != options.mtu) {
            return false;
         } else if (this.strictRoute != options.strictRoute) {
            return false;
         } else if (this.bypassLan != options.bypassLan) {
            return false;
         } else if (this.enableDnsRouting != options.enableDnsRouting) {
            return false;
         } else if (this.enableFakeDns != options.enableFakeDns) {
            return false;
         } else if (this.enableIpv6 != options.enableIpv6) {
            return false;
         } else {
            return Intrinsics.areEqual(this.sessionName, options.sessionName);
         }
      }
   }

   public int hashCode() {
      int fieldHash = this.logLevel.hashCode();
      // Folds the fields in the same order that equals compares them; int overflow wraps.
      fieldHash = (((((fieldHash * 31 + this.remoteDnsAddress.hashCode()) * 31 + this.directDnsAddress.hashCode()) * 31 + Integer.hashCode(this.mixedPort)) * 31 + Integer.hashCode(this.localDnsPort)) * 31 + Integer.hashCode(this.mtu)) * 31;
      int hash = Boolean.hashCode(this.strictRoute);
      hash = (fieldHash + hash) * 31;
      fieldHash = Boolean.hashCode(this.bypassLan);
      hash = ((hash + fieldHash) * 31 + Boolean.hashCode(this.enableDnsRouting)) * 31;
      fieldHash = Boolean.hashCode(this.enableFakeDns);
      hash = ((hash + fieldHash) * 31 + Boolean.hashCode(this.enableIpv6)) * 31;
      fieldHash = this.sessionName.hashCode();
      return hash + fieldHash;
   }

   public String toString() {
      return "XrayAndroidOptions(logLevel=" + this.logLevel + ", remoteDnsAddress=" + this.remoteDnsAddress + ", directDnsAddress=" + this.directDnsAddress + ", mixedPort=" + this.mixedPort + ", localDnsPort=" + this.localDnsPort + ", mtu=" + this.mtu + ", strictRoute=" + this.strictRoute + ", bypassLan=" + this.bypassLan + ", enableDnsRouting=" + this.enableDnsRouting + ", enableFakeDns=" + this.enableFakeDns + ", enableIpv6=" + this.enableIpv6 + ", sessionName=" + this.sessionName + ')';
   }
}
