/*
 * Immutable holder for one parsed configuration: a device name, provider, transport, room and
 * client ids, a key and two VP8 integers, with value equality over every field. Its fields line up
 * with the arguments MobileBridge's configure and start methods take, though nothing here converts
 * between them.
 */
package app.xray;

import java.util.Objects;

public final class ParsedOlcboxConfig {
    public final String deviceName;
    public final String provider;
    public final String transport;
    public final String roomId;
    public final String clientId;
    public final String key;
    public final int vp8Fps;
    public final int vp8Batch;

    public ParsedOlcboxConfig(String deviceName, String provider, String transport, String roomId, String clientId,
            String key, int vp8Fps, int vp8Batch) {
        this.deviceName = deviceName;
        this.provider = provider;
        this.transport = transport;
        this.roomId = roomId;
        this.clientId = clientId;
        this.key = key;
        this.vp8Fps = vp8Fps;
        this.vp8Batch = vp8Batch;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedOlcboxConfig)) {
            return false;
        }
        ParsedOlcboxConfig config = (ParsedOlcboxConfig) other;
        // Ints are compared with ==, and strings with Objects.equals, which also accepts null
        // strings.
        return Objects.equals(deviceName, config.deviceName)
                && Objects.equals(provider, config.provider)
                && Objects.equals(transport, config.transport)
                && Objects.equals(roomId, config.roomId)
                && Objects.equals(clientId, config.clientId)
                && Objects.equals(key, config.key)
                && vp8Fps == config.vp8Fps
                && vp8Batch == config.vp8Batch;
    }

    @Override
    public int hashCode() {
        // Unlike equals, hashing calls hashCode on each string directly, so every string field
        // must be non-null here or a NullPointerException results.
        int result = deviceName.hashCode() * 31;
        result = (provider.hashCode() + result) * 31;
        result = (transport.hashCode() + result) * 31;
        result = (roomId.hashCode() + result) * 31;
        result = (clientId.hashCode() + result) * 31;
        result = (key.hashCode() + result) * 31;
        // Integer.hashCode returns the value itself, so each int enters the sum unchanged; for
        // example, vp8Batch 3 adds exactly 3 at the end.
        result = (Integer.hashCode(vp8Fps) + result) * 31;
        return Integer.hashCode(vp8Batch) + result;
    }

    @Override
    public String toString() {
        // Lists every field, the key included, in declaration order.
        return "ParsedOlcboxConfig(deviceName=" + deviceName + ", provider=" + provider + ", transport=" + transport
                + ", roomId=" + roomId + ", clientId=" + clientId + ", key=" + key + ", vp8Fps=" + vp8Fps
                + ", vp8Batch=" + vp8Batch + ")";
    }
}
