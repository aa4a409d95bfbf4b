/*
 * Implements the XrayCore backend for a boost mode that carries traffic through an olcrtc tunnel
 * instead of the Xray engine. A boost payload JSON is read from a file. parseBoostConfig picks one
 * location from it and normalizes the provider, transport, room, client, key and VP8 frame
 * settings, and validateLocation rejects a location that has no room id or key. queryBridge
 * combines that result with the options held in settings into a flat config JSON in the shape
 * createTunnel expects. createTunnel re-validates that config, resolves a DNS host and wraps
 * everything in an OlcRtcTunnel, using the bridge taken from parser. Most of the other XrayCore
 * operations throw UnsupportedOperationException or do nothing.
 */
package app.xray;

import app.bridge.AppPrefs;
import app.core.AddressResolver;
import app.core.ConfigParser;
import app.core.JsonBuilders;
import app.provider.ServiceFactory;
import kotlin.jvm.internal.Intrinsics;
import strings.StringUtils;
import app.util.BackendHolder;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class BoostOlcboxController implements XrayCore {
    /**
     * Holds the current options. setLogLevel and queryBridge replace it, passing its current
     * sessionName into each re-parse, and createTunnel reads remoteDnsAddress from it as a DNS
     * fallback.
     */
    public XrayAndroidOptions settings = new XrayAndroidOptions(null, 4095);
    /**
     * Supplies the MobileBridge that createTunnel needs. A null from get() makes createTunnel
     * throw UnsupportedOperationException before any config is read.
     */
    public final BackendHolder parser = new BackendHolder(new ServiceFactory(10));

    /**
     * Returns the first argument that is non-null and not blank, or an empty string when none is,
     * so callers can chain fallbacks. For example, (null, "  ", "a") gives "a".
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !StringUtils.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Trims the value and lower-cases it with Locale.ROOT, so the result does not depend on the
     * device locale. Each known alias then maps to one of three canonical provider names. Unknown,
     * empty or misspelled values fall back to "wbstream" instead of failing.
     */
    public static String mapProvider(String provider) {
        CharSequence trimmed = StringUtils.trim(provider);
        String text = trimmed.toString();
        Locale locale = Locale.ROOT;
        String normalized = text.toLowerCase(locale);
        // Each case checks the hash first and then confirms with equals, so another word with the
        // same hash still reaches the default.
        switch (normalized.hashCode()) {
            case -2140644677:
                if (normalized.equals("yandex_telemost")) {
                    return "telemost";
                }
                break;
            case -1659146253:
                if (normalized.equals("sberjazz")) {
                    return "jazz";
                }
                break;
            case -1360291283:
                if (normalized.equals("telemost")) {
                    return "telemost";
                }
                break;
            case -951025470:
                if (normalized.equals("wb-stream")) {
                    return "wbstream";
                }
                break;
            case -737882127:
                if (normalized.equals("yandex")) {
                    return "telemost";
                }
                break;
            case 3254967:
                if (normalized.equals("jazz")) {
                    return "jazz";
                }
                break;
            case 96159194:
                if (normalized.equals("sber_jazz")) {
                    return "jazz";
                }
                break;
            case 474485620:
                if (normalized.equals("wb_stream")) {
                    return "wbstream";
                }
                break;
            case 1420024331:
                if (normalized.equals("wbstream")) {
                    return "wbstream";
                }
                break;
            case 2084233002:
                if (normalized.equals("wildberries")) {
                    return "wbstream";
                }
                break;
        }
        return "wbstream";
    }

    /**
     * Normalizes the name the same way as mapProvider and reduces it to two values. Only "dc",
     * "data" and "datachannel" give "datachannel"; every other name, blank or unknown, gives
     * "vp8channel". For example, " Data " becomes "data" and maps to "datachannel". The provider
     * must already be mapped and non-null, because equals is called on it.
     */
    public static String mapTransport(String transport, String provider) {
        String mapped;
        CharSequence trimmed = StringUtils.trim(transport);
        String text = trimmed.toString();
        Locale locale = Locale.ROOT;
        String normalized = text.toLowerCase(locale);
        switch (normalized.hashCode()) {
            case -2107124339:
                if (normalized.equals("sei-channel")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case -865953509:
                if (normalized.equals("sei_channel")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case -408866656:
                if (normalized.equals("h264_sei")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 3199:
                if (normalized.equals("dc")) {
                    mapped = "datachannel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 113751:
                if (normalized.equals("sei")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 116926:
                if (normalized.equals("vp8")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 3076010:
                if (normalized.equals("data")) {
                    mapped = "datachannel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 56918220:
                if (normalized.equals("seichannel")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 1331797100:
                if (normalized.equals("video-vp8")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 1333286650:
                if (normalized.equals("video_vp8")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 1561854597:
                if (normalized.equals("vp8channel")) {
                    mapped = "vp8channel";
                    break;
                }
                mapped = "vp8channel";
                break;
            case 1888057881:
                if (normalized.equals("datachannel")) {
                    mapped = "datachannel";
                    break;
                }
                mapped = "vp8channel";
                break;
            default:
                mapped = "vp8channel";
                break;
        }
        // Telemost has no data channel, so it always falls back to VP8.
        return (!provider.equals("telemost") || !mapped.equals("datachannel")) ? mapped : "vp8channel";
    }

    /**
     * Reads the key leniently. An absent key or a JSON null gives null, numbers are truncated with
     * intValue (2.9 becomes 2), strings go through toIntOrNull, and other types give null. A null
     * result lets the caller fall through to its next candidate.
     */
    public static Integer optIntValue(String key, JSONObject json) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        Object opt = json.opt(key);
        if (opt instanceof Number) {
            return Integer.valueOf(((Number) opt).intValue());
        }
        if (opt instanceof String) {
            return StringUtils.toIntOrNull((String) opt);
        }
        return null;
    }

    /**
     * Tries each name in order and returns the first optString value that is not blank. optString
     * yields an empty string for a missing key, so the result is empty when no name has text.
     */
    public static String optFirstString(JSONObject json, String... names) {
        for (String name : names) {
            String value = json.optString(name);
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Throws JSONException for malformed JSON, and IllegalArgumentException for the legacy shape
     * or when no location can be found. Values are looked up under both snake_case and camelCase
     * spellings, and endpoint fields win over location fields.
     */
    public static ParsedOlcboxConfig parseBoostConfig(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // The payload may be nested under boostPayload or be the root object itself.
        JSONObject payload = root.optJSONObject("boostPayload");
        if (payload == null) {
            payload = root;
        }
        // The legacy marker is checked at both levels, so it is rejected whether it sits in the
        // nested payload or at the root.
        if (payload.has("wbStream") || root.has("wbStream")) {
            throw new IllegalArgumentException("Legacy WB Stream boostPayload is not supported by the Olcbox Boost backend");
        }
        // Location lookup order is payload.location, then olcbox.location, then the payload itself
        // if it looks like a location (an endpoint object or an id, room_id, roomId or server
        // key), then an entry of the locations array.
        JSONObject location = payload.optJSONObject("location");
        if (location == null) {
            JSONObject olcbox = payload.optJSONObject("olcbox");
            JSONObject olcboxLocation = null;
            if (olcbox != null) {
                olcboxLocation = olcbox.optJSONObject("location");
            }
            if (olcboxLocation != null) {
                location = olcboxLocation;
            } else if (payload.optJSONObject("endpoint") != null || payload.has("id") || payload.has("room_id") || payload.has("roomId") || payload.has("server")) {
                location = payload;
            } else {
                JSONArray locations = payload.optJSONArray("locations");
                if (locations != null && locations.length() != 0) {
                    // The active id is matched against storage_id or storageId of each entry, and
                    // the first match wins.
                    String activeId = payload.optString("active_location_id");
                    if (StringUtils.isBlank(activeId)) {
                        activeId = payload.optString("activeLocationId");
                    }
                    location = null;
                    String wantedId = StringUtils.isBlank(activeId) ? null : activeId;
                    if (wantedId != null) {
                        int length = locations.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject entry = locations.optJSONObject(index);
                            if (entry != null && (Intrinsics.areEqual(entry.optString("storage_id"), wantedId) || Intrinsics.areEqual(entry.optString("storageId"), wantedId))) {
                                location = entry;
                                break;
                            }
                        }
                    }
                    // Without a matching active location the first one is used.
                    if (location == null) {
                        location = locations.optJSONObject(0);
                    }
                } else {
                    // An absent or empty locations array leaves no location, which the next check
                    // rejects.
                    location = null;
                }
            }
        }
        if (location == null) {
            throw new IllegalArgumentException("boostPayload must contain Olcbox location data");
        }
        JSONObject endpoint = location.optJSONObject("endpoint");
        JSONObject transportObject = location.optJSONObject("transport");
        // transport may be an object with a type field or a plain string. The string keys are read
        // only when transport is not an object, so an object without a type yields an empty name,
        // which maps to vp8channel.
        String transportName = transportObject != null ? transportObject.optString("type") : null;
        if (transportName == null) {
            transportName = optFirstString(location, "transport", "transportName");
        }
        // The provider is mapped first because the result of mapTransport depends on it.
        String provider = mapProvider(optFirstString(location, "provider", "carrier", "bypass_provider", "bypassProvider"));
        String transport = mapTransport(transportName, provider);
        // VP8 tuning is read from the vp8 child of the transport object when it exists; the flat
        // vp8_* and vp8* location keys below are the next candidates.
        JSONObject vp8 = transportObject == null ? null : transportObject.optJSONObject("vp8");
        // deviceName is taken from the root, not from the payload, so it is still found when the
        // payload is nested under boostPayload.
        String deviceName = root.optString("deviceName");
        if (StringUtils.isBlank(deviceName)) {
            deviceName = "Mira Boost";
        }
        // roomId prefers endpoint.room_id, then endpoint.roomId, then the location's id, room_id,
        // roomId or server. clientId falls back to "olcbox", while roomId and key may stay empty
        // and are left to validateLocation.
        String roomId = firstNonBlank(endpoint == null ? null : endpoint.optString("room_id"), endpoint == null ? null : endpoint.optString("roomId"), optFirstString(location, "id", "room_id", "roomId", "server"));
        String clientId = firstNonBlank(endpoint == null ? null : endpoint.optString("client_id"), endpoint == null ? null : endpoint.optString("clientId"), optFirstString(location, "client_id", "clientId"), "olcbox");
        String key = firstNonBlank(endpoint != null ? endpoint.optString("key") : null, optFirstString(location, "key", "password"));
        // The first non-null candidate wins, and the literal 60 guarantees there is one. For
        // example, with no vp8.fps and vp8_fps set to "200", the value is 200, which the clamp to
        // 1..120 turns into 120.
        Integer[] fpsCandidates = {vp8 == null ? null : optIntValue("fps", vp8), optIntValue("vp8_fps", location), optIntValue("vp8Fps", location), Integer.valueOf(60)};
        Integer fpsValue = null;
        for (Integer candidate : fpsCandidates) {
            if (candidate != null) {
                fpsValue = candidate;
                break;
            }
        }
        int fps = RangesKt.coerceIn(fpsValue != null ? fpsValue.intValue() : 0, 1, 120);
        // Batch follows the same pattern with a default of 64 and an upper bound of 64. For
        // example, a batch of 100 becomes 64 and 0 becomes 1.
        Integer[] batchCandidates = {vp8 == null ? null : optIntValue("batch", vp8), vp8 == null ? null : optIntValue("batchSize", vp8), optIntValue("vp8_batch", location), optIntValue("vp8Batch", location), Integer.valueOf(64)};
        Integer batchValue = null;
        for (Integer candidate : batchCandidates) {
            if (candidate != null) {
                batchValue = candidate;
                break;
            }
        }
        int batch = RangesKt.coerceIn(batchValue != null ? batchValue.intValue() : 0, 1, 64);
        return new ParsedOlcboxConfig(deviceName, provider, transport, roomId, clientId, key, fps, batch);
    }

    /**
     * Rejects configs whose roomId or key is blank. clientId is not checked because both parsers
     * give it a default.
     */
    public static void validateLocation(ParsedOlcboxConfig location) {
        if (StringUtils.isBlank(location.roomId) || StringUtils.isBlank(location.key)) {
            throw new IllegalArgumentException("Olcbox Boost location requires room id and key");
        }
    }

    /**
     * prepare, writeConfig and loadConfig always throw, so runtime reloads, outbound switching and
     * URL tests cannot be sent to this backend.
     */
    @Override
    public void prepare() {
        throw new UnsupportedOperationException("Boost Olcbox runtime reload is not available");
    }

    @Override
    public void writeConfig(String inboundTag, String outboundTag) {
        throw new UnsupportedOperationException("Boost Olcbox runtime outbound switching is not available");
    }

    @Override
    public void loadConfig(String url) {
        throw new UnsupportedOperationException("Boost Olcbox runtime url tests are not available");
    }

    @Override
    public void setLogLevel(String optionsJson) {
        // Only replaces settings from the options JSON, keeping the current sessionName.
        this.settings = ConfigParser.parseConfig(optionsJson, this.settings.sessionName);
    }

    @Override
    public Integer startTunnel(int fd, String linkUrl, String optionsJson, String resolvers) {
        return null;
    }

    @Override
    public void attachService(XrayVpnService service) {
    }

    @Override
    public void extractAssets(File assetsDir, File workingDir, File nativeLibraryDir) {
    }

    @Override
    public void invokeBridge(String requestPath, String optionsJson) throws JSONException {
        // Reads the request file as UTF-8 and only validates it. Parse and validation errors go to
        // the caller, and nothing is stored.
        String raw = FilesKt.readText(new File(requestPath), Charsets.UTF_8);
        validateLocation(parseBoostConfig(raw));
    }

    /**
     * Builds the tunnel from the flat config JSON that queryBridge produces. Checked exceptions,
     * such as JSONException, are rethrown unchanged through sneakyThrow without being declared
     * here.
     */
    @Override
    public TunnelEngine createTunnel(String configContent, XrayVpnService service) {
        try {
            MobileBridge bridge = (MobileBridge) this.parser.get();
            if (bridge == null) {
                throw new UnsupportedOperationException("Boost requires Olcbox olcrtc Android AAR (mobile.Mobile) in this Android build");
            }
            JSONObject root = new JSONObject(configContent);
            JSONObject location = root.optJSONObject("location");
            if (location == null) {
                throw new IllegalArgumentException("Boost Olcbox config missing location");
            }
            String deviceName = root.optString("deviceName");
            if (StringUtils.isBlank(deviceName)) {
                deviceName = "Mira Boost";
            }
            String providerName = location.optString("provider");
            // Unlike parseBoostConfig, this reads only the flat camelCase keys and maps provider
            // and transport again, so a config edited by hand is still normalized. A missing
            // vp8Fps or vp8Batch defaults to 60 or 64 before the clamp.
            ParsedOlcboxConfig config = new ParsedOlcboxConfig(deviceName, mapProvider(providerName), mapTransport(location.optString("transport"), mapProvider(location.optString("provider"))), location.optString("roomId"), StringUtils.isBlank(location.optString("clientId")) ? "olcbox" : location.optString("clientId"), location.optString("key"), RangesKt.coerceIn(location.optInt("vp8Fps", 60), 1, 120), RangesKt.coerceIn(location.optInt("vp8Batch", 64), 1, 64));
            validateLocation(config);
            // The MTU defaults to 1500 and is clamped to 1280..9000, so 576 becomes 1280.
            int mtu = RangesKt.coerceIn(root.optInt("mtu", 1500), 1280, 9000);
            boolean enableIpv6 = root.optBoolean("enableIpv6", true);
            boolean bypassLan = root.optBoolean("bypassLan", false);
            // The DNS value comes from the config, then from settings.remoteDnsAddress, then from
            // 1.1.1.1.
            String dns = root.optString("dns");
            if (StringUtils.isBlank(dns)) {
                dns = this.settings.remoteDnsAddress;
            }
            // Strip scheme, brackets and port to get the bare DNS host.
            String host = StringUtils.isBlank(dns) ? "1.1.1.1" : StringUtils.removeSuffix(StringUtils.removePrefix(StringUtils.trim(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(dns, "tcp://"), "udp://"), "https://"), "quic://"), "tcp+local://"), "https+local://"), "quic+local://")).toString(), "["), "]");
            // A bracketed IPv6 host ends at ']'; a bare IPv6 host (several colons) has no port.
            int bracket = host.indexOf(']');
            int colon = bracket >= 0 ? bracket : StringUtils.indexOf(host, ':');
            String dnsHost = (colon <= 0 || colon == StringUtils.lastIndex(host) || (bracket < 0 && colon != host.lastIndexOf(':'))) ? host : host.substring(0, colon);
            if (StringUtils.isBlank(dnsHost)) {
                dnsHost = "1.1.1.1";
            }
            // Every resolved address goes into TunOptions, but only the first one becomes the
            // tunnel's DNS endpoint. An empty result falls back to 1.1.1.1.
            List<String> resolved = AddressResolver.resolve(dnsHost);
            String firstAddress = (String) CollectionsKt.firstOrNull(resolved);
            if (firstAddress == null) {
                firstAddress = "";
            }
            String dnsAddress = StringUtils.isBlank(firstAddress) ? "1.1.1.1" : firstAddress;
            // The tun session name prefers the active profile name and falls back to the device
            // name.
            String activeProfileName = AppPrefs.getActiveProfileName();
            if (StringUtils.isBlank(activeProfileName)) {
                activeProfileName = deviceName;
            }
            TunOptions tunOptions = new TunOptions(mtu, activeProfileName, resolved, enableIpv6, bypassLan);
            return new OlcRtcTunnel(service, tunOptions, config, mtu, (dnsAddress.contains(":") ? "[" + dnsAddress + "]" : dnsAddress) + ":53", bridge);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void shutdown() {
    }

    /**
     * Refreshes settings from optionsJson, then parses and validates the payload file. The JSON
     * string it returns merges the tunnel options from settings with the normalized location,
     * using the camelCase keys that createTunnel reads back.
     */
    @Override
    public String queryBridge(String path, String optionsJson) {
        try {
            this.settings = ConfigParser.parseConfig(optionsJson, this.settings.sessionName);
            ParsedOlcboxConfig config = parseBoostConfig(FilesKt.readText(new File(path), Charsets.UTF_8));
            validateLocation(config);
            return JsonBuilders.jsonObjectOf("transportType", "boost_wb", "engine", "olcbox").put("mtu", this.settings.mtu).put("enableIpv6", this.settings.enableIpv6).put("bypassLan", this.settings.bypassLan).put("dns", this.settings.remoteDnsAddress).put("deviceName", config.deviceName).put("location", new JSONObject().put("provider", config.provider).put("transport", config.transport).put("roomId", config.roomId).put("clientId", config.clientId).put("key", config.key).put("vp8Fps", config.vp8Fps).put("vp8Batch", config.vp8Batch)).toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // return type only lets callers write "throw sneakyThrow(...)" so the compiler sees the
        // path end.
        throw (T) thrown;
    }
}
