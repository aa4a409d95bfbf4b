/*
 * Immutable value holding a network name, a host and an optional port, with equality and hashing
 * over all three.
 */
package app.xray;

import java.util.Objects;

public final class ParsedAddress {
    public final String network;
    public final String host;
    /**
     * Boxed, so an address without a port can hold null.
     */
    public final Integer port;

    public ParsedAddress(String network, String host, Integer port) {
        this.network = network;
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedAddress)) {
            return false;
        }
        ParsedAddress address = (ParsedAddress) other;
        // Objects.equals treats two nulls as equal, so a null port matches only another null port.
        return Objects.equals(network, address.network)
                && Objects.equals(host, address.host)
                && Objects.equals(port, address.port);
    }

    @Override
    public int hashCode() {
        // Hash is (n*31 + h)*31 + p with 0 for any null field; for example, all-null fields give
        // 0.
        int result = (network == null ? 0 : network.hashCode()) * 31;
        result = (result + (host == null ? 0 : host.hashCode())) * 31;
        return result + (port != null ? port.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ParsedAddress(network=" + network + ", host=" + host + ", port=" + port + ")";
    }
}
