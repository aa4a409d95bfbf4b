/*
 * Immutable description of the VPN TUN interface: MTU, session name, DNS servers, IPv6 and
 * LAN-bypass flags, plus fixed client and router addresses. equals, hashCode and toString cover
 * every field. hashCode and toString also include the prefix lengths 30 and 126, which exist only
 * as constants, not as fields.
 */
package app.xray;

import java.util.List;

public final class TunOptions {
    /**
     * The four address fields are set to constants in the constructor and never come from
     * arguments. Two instances can therefore differ only in mtu, sessionName, dnsServers,
     * enableIpv6 and bypassLan.
     */
    public final String ipv4Client;
    public final String ipv4Router;
    public final String ipv6Client;
    public final String ipv6Router;
    public final boolean bypassLan;
    /**
     * Raw List compared with List.equals, so the same servers in a different order make two
     * options unequal.
     */
    public final List dnsServers;
    public final int mtu;
    public final String sessionName;
    public final boolean enableIpv6;

    public TunOptions(int mtu, String sessionName, List dnsServers, boolean enableIpv6, boolean bypassLan) {
        this.mtu = mtu;
        this.sessionName = sessionName;
        this.ipv4Client = "26.26.26.1";
        this.ipv4Router = "26.26.26.2";
        this.ipv6Client = "da26:2626::1";
        this.ipv6Router = "da26:2626::2";
        this.dnsServers = dnsServers;
        this.enableIpv6 = enableIpv6;
        this.bypassLan = bypassLan;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunOptions)) {
            return false;
        }
        TunOptions that = (TunOptions) other;
        // sessionName and dnsServers are dereferenced directly, so they are expected to be
        // non-null.
        return this.mtu == that.mtu && this.sessionName.equals(that.sessionName) && this.ipv4Client.equals(that.ipv4Client) && this.ipv4Router.equals(that.ipv4Router) && this.ipv6Client.equals(that.ipv6Client) && this.ipv6Router.equals(that.ipv6Router) && this.dnsServers.equals(that.dnsServers) && this.enableIpv6 == that.enableIpv6 && this.bypassLan == that.bypassLan;
    }

    public final int hashCode() {
        // Standard 31-multiplier fold over the fields in declaration order. The constants 30 and
        // 126 are folded in where the IPv4 and IPv6 prefix lengths appear in toString.
        return Boolean.hashCode(this.bypassLan) + ((Boolean.hashCode(this.enableIpv6) + ((this.dnsServers.hashCode() + ((Integer.hashCode(126) + ((this.ipv6Router.hashCode() + ((this.ipv6Client.hashCode() + ((Integer.hashCode(30) + ((this.ipv4Router.hashCode() + ((this.ipv4Client.hashCode() + ((this.sessionName.hashCode() + (Integer.hashCode(this.mtu) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        // The prefix lengths are printed as literals, not read from fields. The label printed is
        // XrayTunOptions.
        return "XrayTunOptions(mtu=" + this.mtu + ", sessionName=" + this.sessionName + ", ipv4Client=" + this.ipv4Client + ", ipv4Router=" + this.ipv4Router + ", ipv4Prefix=30, ipv6Client=" + this.ipv6Client + ", ipv6Router=" + this.ipv6Router + ", ipv6Prefix=126, dnsServers=" + this.dnsServers + ", enableIpv6=" + this.enableIpv6 + ", bypassLan=" + this.bypassLan + ")";
    }
}
