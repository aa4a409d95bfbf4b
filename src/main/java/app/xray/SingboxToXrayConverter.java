/*
 * convert parses the input and sorts each outbound into proxies, plain outbounds or skipped tags.
 * It picks as primary the first selector or urltest default that was converted, otherwise the
 * first converted proxy. convertProxy builds the protocol settings. It hands stream and TLS
 * options to ShareLinkConverter through a share-link style parameter map built by streamParams;
 * hysteria2 builds its own stream instead. The result carries the JSON text, the primary tag, and
 * the converted and skipped tags in input order.
 */
package app.xray;

import app.core.JsonBuilders;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns sing-box JSON (an object with outbounds, or a bare array of them) into an Xray config.
 * Each proxy outbound of a protocol that ShareLinkConverter builds keeps its tag; selector,
 * urltest and other types are skipped; direct, block and dns become freedom, blackhole and dns.
 * Text that is not sing-box JSON gives an empty result.
 */
public final class SingboxToXrayConverter {
    public static SingboxToXrayResult convert(String input, XrayAndroidOptions options) {
        ArrayList<String> converted = new ArrayList<>();
        ArrayList<String> skipped = new ArrayList<>();
        JSONArray outbounds;
        try {
            // input must be non-null, since trim is called outside the catch. Trimming lets
            // leading whitespace before a bracket still select the array form.
            String text = input.trim();
            // An object without an outbounds array gives null from optJSONArray, which is handled
            // the same way as unparseable text.
            outbounds = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("outbounds");
        } catch (JSONException e) {
            outbounds = null;
        }
        // Malformed input, or input without outbounds, gives config "{}", an empty primary and
        // empty lists.
        if (outbounds == null) {
            return new SingboxToXrayResult("{}", "", converted, skipped);
        }
        String preferred = null;
        ArrayList<JSONObject> proxies = new ArrayList<>();
        ArrayList<JSONObject> others = new ArrayList<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            // Array members that are not objects are dropped and recorded in neither list.
            if (outbound == null) continue;
            String type = outbound.optString("type");
            // A missing tag becomes type-index: an untagged vless outbound at index 2 becomes
            // "vless-2".
            String tag = outbound.optString("tag", type + "-" + i);
            try {
                if (type.equals("selector") || type.equals("urltest")) {
                    // Only the first selector or urltest that has a default counts. Later ones are
                    // still listed as skipped.
                    if (preferred == null) preferred = outbound.optString("default", null);
                    skipped.add(tag);
                } else if (type.equals("direct") || type.equals("block") || type.equals("dns")) {
                    String protocol = type.equals("direct") ? "freedom" : type.equals("block") ? "blackhole" : "dns";
                    // These keep their tag but go into neither the converted nor the skipped list.
                    others.add(JsonBuilders.jsonObjectOf("tag", tag, "protocol", protocol));
                } else {
                    JSONObject proxy = convertProxy(outbound, type, tag);
                    // Null means convertProxy has no case for this type.
                    if (proxy == null) {
                        skipped.add(tag);
                    } else {
                        proxies.add(proxy);
                        converted.add(tag);
                    }
                }
            } catch (JSONException e) {
                // A JSON error while building one outbound skips only that outbound.
                skipped.add(tag);
            }
        }
        // Example: a selector defaulting to "b", with "a" and "b" converted, gives "b". If "b" was
        // skipped, it falls back to "a". With nothing converted, the primary is the empty string.
        String primary = preferred != null && converted.contains(preferred) ? preferred : converted.isEmpty() ? "" : converted.get(0);
        JSONArray xrayOutbounds = new JSONArray();
        // The primary proxy goes first: Xray sends unrouted traffic to the first outbound.
        for (JSONObject proxy : proxies) {
            if (proxy.optString("tag").equals(primary)) xrayOutbounds.put(proxy);
        }
        // The second pass adds the other proxies in input order. If a tag repeats, every proxy
        // with the primary tag has already gone first.
        for (JSONObject proxy : proxies) {
            if (!proxy.optString("tag").equals(primary)) xrayOutbounds.put(proxy);
        }
        // Freedom, blackhole and dns outbounds go last, after all proxies.
        for (JSONObject other : others) {
            xrayOutbounds.put(other);
        }
        String configJson;
        try {
            configJson = new JSONObject().put("outbounds", xrayOutbounds).toString();
        } catch (JSONException e) {
            // A serialization failure still returns the primary tag and both tag lists.
            configJson = "{}";
        }
        return new SingboxToXrayResult(configJson, primary, converted, skipped);
    }

    /**
     * Returns null for types outside the switch, so the caller records the tag as skipped.
     */
    private static JSONObject convertProxy(JSONObject source, String type, String tag) throws JSONException {
        // A missing server or port becomes "" or 0 and is written as is.
        String server = source.optString("server");
        int port = source.optInt("server_port");
        LinkedHashMap<String, String> params = streamParams(source);
        JSONObject settings;
        String protocol;
        switch (type) {
            case "vless": {
                JSONObject user = new JSONObject().put("id", source.optString("uuid")).put("encryption", "none");
                if (!source.optString("flow").isEmpty()) user.put("flow", source.optString("flow"));
                settings = vnext(server, port, user);
                protocol = "vless";
                break;
            }
            case "vmess": {
                // alter_id defaults to 0 and security to "auto" when absent.
                JSONObject user = new JSONObject().put("id", source.optString("uuid"))
                        .put("alterId", source.optInt("alter_id")).put("security", source.optString("security", "auto"));
                settings = vnext(server, port, user);
                protocol = "vmess";
                break;
            }
            case "trojan":
                settings = servers(new JSONObject().put("address", server).put("port", port).put("password", source.optString("password")));
                protocol = "trojan";
                break;
            case "shadowsocks":
                settings = servers(new JSONObject().put("address", server).put("port", port)
                        .put("method", source.optString("method")).put("password", source.optString("password")));
                protocol = "shadowsocks";
                break;
            case "socks":
            case "http": {
                JSONObject entry = new JSONObject().put("address", server).put("port", port);
                // Credentials are added only when there is a username; a password alone is left
                // out.
                if (!source.optString("username").isEmpty()) {
                    entry.put("users", new JSONArray().put(new JSONObject().put("user", source.optString("username")).put("pass", source.optString("password"))));
                }
                settings = servers(entry);
                // socks and http share the same settings shape, so the sing-box type doubles as
                // the protocol name.
                protocol = type;
                break;
            }
            case "hysteria2":
                // Hysteria builds its own streamSettings, so it skips applyStreamSettings below.
                return hysteria(source, server, port, params, tag);
            default:
                return null;
        }
        JSONObject outbound = JsonBuilders.jsonObjectOf("tag", tag, "protocol", protocol).put("settings", settings);
        // The parameter map from streamParams drives the network and security options here, as
        // query parameters of a share link would.
        ShareLinkConverter.applyStreamSettings(outbound, params, server);
        return outbound;
    }

    /** The share-link parameters that ShareLinkConverter's stream and TLS builders read. */
    private static LinkedHashMap<String, String> streamParams(JSONObject source) throws JSONException {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        JSONObject tls = source.optJSONObject("tls");
        // TLS parameters are set only when tls.enabled is true; otherwise the map holds no
        // security key.
        if (tls != null && tls.optBoolean("enabled")) {
            JSONObject reality = tls.optJSONObject("reality");
            // Reality takes the place of plain tls and carries its public key and short id as pbk
            // and sid.
            if (reality != null && reality.optBoolean("enabled")) {
                params.put("security", "reality");
                params.put("pbk", reality.optString("public_key"));
                params.put("sid", reality.optString("short_id"));
            } else {
                params.put("security", "tls");
            }
            if (!tls.optString("server_name").isEmpty()) params.put("sni", tls.optString("server_name"));
            if (tls.optBoolean("insecure")) params.put("insecure", "1");
            JSONArray alpn = tls.optJSONArray("alpn");
            // join quotes each string and replace strips the quotes, so ["h2","http/1.1"] gives
            // h2,http/1.1.
            if (alpn != null) params.put("alpn", alpn.join(",").replace("\"", ""));
            JSONObject utls = tls.optJSONObject("utls");
            if (utls != null && !utls.optString("fingerprint").isEmpty()) params.put("fp", utls.optString("fingerprint"));
        }
        JSONObject transport = source.optJSONObject("transport");
        if (transport != null) {
            // type is set whenever a transport object exists, even when its type is empty.
            params.put("type", transport.optString("type"));
            if (!transport.optString("path").isEmpty()) params.put("path", transport.optString("path"));
            JSONObject headers = transport.optJSONObject("headers");
            // An explicit host wins. Without one, the Host header's value is used; with neither,
            // no host is set.
            String host = transport.optString("host", headers == null ? "" : headers.optString("Host"));
            if (!host.isEmpty()) params.put("host", host);
            // service_name is stored under the serviceName key that the share-link form uses.
            if (!transport.optString("service_name").isEmpty()) params.put("serviceName", transport.optString("service_name"));
        }
        return params;
    }

    private static JSONObject hysteria(JSONObject source, String server, int port, LinkedHashMap<String, String> params, String tag)
            throws JSONException {
        // Version 2 is written both in hysteriaSettings and in the outbound settings below.
        JSONObject hysteriaSettings = new JSONObject().put("version", 2);
        if (!source.optString("password").isEmpty()) hysteriaSettings.put("auth", source.optString("password"));
        // TLS is always on for hysteria2. It is built from the same params whether or not tls was
        // enabled in the source.
        JSONObject stream = new JSONObject().put("network", "hysteria").put("hysteriaSettings", hysteriaSettings)
                .put("security", "tls").put("tlsSettings", ShareLinkConverter.buildTlsSettings(server, params));
        JSONObject obfs = source.optJSONObject("obfs");
        // Only salamander with a non-empty password becomes a UDP mask; other obfs settings are
        // dropped.
        if (obfs != null && obfs.optString("type").equals("salamander") && !obfs.optString("password").isEmpty()) {
            JSONObject mask = new JSONObject().put("type", "salamander").put("settings", new JSONObject().put("password", obfs.optString("password")));
            stream.put("finalmask", new JSONObject().put("udp", new JSONArray().put(mask)));
        }
        JSONObject settings = new JSONObject().put("address", server).put("port", port).put("version", 2);
        return JsonBuilders.jsonObjectOf("tag", tag, "protocol", "hysteria").put("settings", settings).put("streamSettings", stream);
    }

    /**
     * vless and vmess nest one user under a vnext server; the other protocols use servers(), which
     * puts one entry under servers.
     */
    private static JSONObject vnext(String server, int port, JSONObject user) throws JSONException {
        return new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", server).put("port", port).put("users", new JSONArray().put(user))));
    }

    private static JSONObject servers(JSONObject entry) throws JSONException {
        return new JSONObject().put("servers", new JSONArray().put(entry));
    }
}
