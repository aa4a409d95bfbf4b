/*
 * Rewrites a user-supplied Xray JSON config into the form the Android backend runs, and opens the
 * VPN tun device that carries its traffic. Each build entry point parses the JSON, fixes the log
 * level and cleans and reorders outbounds. With isTestMode false it then applies only DNS
 * defaults, routing defaults and an IPv6 blackhole. With isTestMode true it also strips tun
 * inbounds and adds local inbounds, returning an XrayPreparedConfig with TunOptions and, from
 * buildConfig, Tun2SocksOptions. The static helpers all edit one JSONObject in place, and the
 * routing helpers prepend rules, so a later call's rule ends up ahead of an earlier one.
 * establishTunInterface later turns the TunOptions into a ParcelFileDescriptor through
 * VpnService.Builder.
 */
package app.xray;

import app.core.ErrorLogger;
import app.core.JsonBuilders;
import app.provider.AndroidCompat;
import app.provider.VpnBuilderCompat;
import app.bridge.AppPrefs;
import kotlin.Result.Failure;
import kotlin.Pair;
import app.result.ResultCompat;
import strings.StringUtils;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

/**
 * Holder of JSON rewriting steps and the tun setup; every helper is static, while the three build
 * methods are reached through INSTANCE. Nothing is kept between calls, so each call works on its
 * own freshly parsed copy of the input string.
 */
public final class XrayConfigBuilder {
    /**
     * Outbound protocols counted as real proxies when choosing which outbound goes first; the
     * outbound's protocol is lower-cased before the lookup, so 'VLESS' counts, while 'freedom',
     * 'blackhole' or 'dns' do not.
     */
    public static final Set<String> PROTOCOLS = SetsKt.setOf(new String[]{"vless", "vmess", "trojan", "shadowsocks", "socks", "http",
            "hysteria", "wireguard"});
    /**
     * Single shared instance; the build methods pass it as the builder argument of
     * addDnsRoutingRule, which does not read that argument.
     */
    public static final XrayConfigBuilder INSTANCE = new XrayConfigBuilder();

    /**
     * With isTestMode false only the shared cleanup runs and no TunOptions are returned. With
     * isTestMode true the config gets a local SOCKS inbound, a native tun inbound named xray0 and
     * TunOptions for the Android interface.
     */
    public final XrayPreparedConfig buildTunConfig(String configJson, boolean isTestMode, XrayAndroidOptions options) {
        try {
            Intrinsics.checkNotNullParameter(configJson, "configJson");
            Intrinsics.checkNotNullParameter(options, "options");
            JSONObject config = new JSONObject(configJson);
            setLogLevel(config, options);
            normalizeOutbounds(config);
            if (!isTestMode) {
                configureDns(config, options);
                // Mask 14 sets bits 2 and 4, so no rule is inserted; the call only guarantees a
                // routing object, a rules array and a default domainStrategy.
                addDnsRoutingRule(this, config, null, 14);
                addIpv6Block(config, options);
                String json = config.toString();
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                return new XrayPreparedConfig(json, null, null);
            }
            // Tun inbounds from the input are removed before the local inbounds are added, so an
            // input tun inbound cannot sit beside the one appended below.
            removeTunInbounds(config);
            addMixedInbound(config, options);
            configureDns(config, options);
            // Drops every outbound tagged mira-dns-out, since this path creates no mira-dns-in
            // inbound to feed it; array entries that are not objects are copied through unchanged.
            JSONArray outbounds = config.optJSONArray("outbounds");
            if (outbounds != null) {
                JSONArray keptOutbounds = new JSONArray();
                int length = outbounds.length();
                for (int i = 0; i < length; i++) {
                    JSONObject outbound = outbounds.optJSONObject(i);
                    if (outbound == null || !Intrinsics.areEqual(outbound.optString("tag"), "mira-dns-out")) {
                        keptOutbounds.put(outbounds.opt(i));
                    }
                }
                config.put("outbounds", keptOutbounds);
            }
            // Routing rules that send to mira-dns-out are removed as well, so no rule is left
            // pointing at an outbound dropped above.
            JSONObject routing = config.optJSONObject("routing");
            if (routing != null) {
                JSONArray rules = routing.optJSONArray("rules");
                if (rules != null) {
                    JSONArray keptRules = new JSONArray();
                    int ruleCount = rules.length();
                    for (int j = 0; j < ruleCount; j++) {
                        JSONObject rule = rules.optJSONObject(j);
                        if (rule == null || !Intrinsics.areEqual(rule.optString("outboundTag"), "mira-dns-out")) {
                            keptRules.put(rules.opt(j));
                        }
                    }
                    routing.put("rules", keptRules);
                }
            }
            // Runs after the DNS cleanup, so the default domainStrategy and the rules array exist
            // even when the loop above emptied the rules.
            addDnsRoutingRule(this, config, null, 14);
            addIpv6Block(config, options);
            JSONArray inbounds = getOrCreateInbounds(config);
            // The check is by tag only, while removeTunInbounds dropped by protocol; an input
            // inbound tagged 'tun' with another protocol survives and then keeps the tun inbound
            // here from being added.
            if (findInboundByTag("tun", config) == null) {
                JSONObject sniffing = new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls"));
                // The device name and user level are fixed; the MTU comes from options, the same
                // value that TunOptions carries to the Android interface.
                JSONObject tunSettings = new JSONObject().put("name", "xray0").put("MTU", options.mtu).put("userLevel", 8);
                JSONObject tunInbound = JsonBuilders.objectOf("tag", "tun", "protocol", "tun").put("settings", tunSettings).put("sniffing", sniffing);
                inbounds.put(tunInbound);
            }
            // resolveDnsServers may do name lookups through InetAddress, so this step can block
            // when the configured DNS addresses are host names rather than IP literals.
            TunOptions tunOptions = new TunOptions(options.mtu, options.sessionName, resolveDnsServers(options), options.enableIpv6, options.bypassLan);
            String tunJson = config.toString();
            Intrinsics.checkNotNullExpressionValue(tunJson, "toString(...)");
            return new XrayPreparedConfig(tunJson, tunOptions, null);
        } catch (Throwable thrown) {
            // Any failure, including JSONException and the UnsupportedOperationException for xhttp
            // h1, is rethrown as is rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final String buildDelayTestConfig(String configJson, XrayAndroidOptions backendOptions, int testProxyPort) throws JSONException {
        Intrinsics.checkNotNullParameter(configJson, "configJson");
        JSONObject config = new JSONObject(configJson);
        setLogLevel(config, backendOptions);
        normalizeOutbounds(config);
        removeTunInbounds(config);
        JSONArray inbounds = getOrCreateInbounds(config);
        JSONObject inboundByTag = findInboundByTag("mira-delay-test-http-in", config);
        // An existing inbound with the test tag is overwritten in place rather than duplicated, so
        // running this on its own output still leaves one test inbound.
        if (inboundByTag != null) {
            inboundByTag.put("listen", "127.0.0.1");
            inboundByTag.put("port", testProxyPort);
            inboundByTag.put("protocol", "http");
            inboundByTag.put("settings", new JSONObject());
        } else {
            JSONObject httpInbound = JsonBuilders.objectOf("tag", "mira-delay-test-http-in", "listen", "127.0.0.1").put("port", testProxyPort).put("protocol", "http").put("settings", new JSONObject());
            inbounds.put(httpInbound);
        }
        configureDns(config, backendOptions);
        // Same defaults-only call as in buildTunConfig: mask 14 inserts no rule.
        addDnsRoutingRule(this, config, null, 14);
        addIpv6Block(config, backendOptions);
        String json = config.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    /**
     * Writes log.loglevel from backendOptions.logLevel, creating the log object if needed and
     * replacing any level from the input. The match ignores case and the stored value is
     * lower-case: 'Info' gives 'info', while anything unknown, such as 'verbose' or an empty
     * string, gives 'warning'.
     */
    public static void setLogLevel(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        JSONObject log = config.optJSONObject("log");
        if (log == null) {
            log = new JSONObject();
            config.put("log", log);
        }
        String logLevel = backendOptions.logLevel;
        Locale locale = Locale.ROOT;
        String lowerCase = logLevel.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // "fatal" and "panic" fall back to "error"
        String level = "error";
        switch (lowerCase) {
            case "debug":
                level = logLevel.toLowerCase(locale);
                break;
            case "error":
                level = logLevel.toLowerCase(locale);
                break;
            case "fatal":
                break;
            case "info":
                level = logLevel.toLowerCase(locale);
                break;
            case "panic":
                break;
            case "trace":
                level = logLevel.toLowerCase(locale);
                break;
            case "warning":
                level = logLevel.toLowerCase(locale);
                break;
            default:
                level = "warning";
                break;
        }
        log.put("loglevel", level);
    }

    /**
     * Cleans the outbound list in one pass, then reorders it. For each kept outbound, mux is
     * removed, and http/h2 streams and tag-marked httpupgrade streams are rewritten as xhttp.
     * xhttp settings get applyXhttpCompat with the server address, httpupgrade Host headers move
     * to the host field, and xhttp mode h1 throws UnsupportedOperationException. Without an
     * outbounds array nothing changes.
     */
    public static void normalizeOutbounds(JSONObject config) throws JSONException {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        // Tags already kept; add returns false for a repeat, so only the first outbound carrying a
        // tag survives, e.g. tags [proxy, proxy, direct] leave the first proxy and direct.
        LinkedHashSet seenTags = new LinkedHashSet();
        int length = outbounds.length();
        for (int i = 0; i < length; i++) {
            // Entries that are not JSON objects are never copied to the kept list, so they
            // disappear from outbounds.
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null) {
                String tag = outbound.optString("tag");
                Intrinsics.checkNotNull(tag);
                // Outbounds with a repeated non-blank tag are dropped
                if (StringUtils.isBlank(tag) || seenTags.add(tag)) {
                    if (outbound.has("mux")) {
                        // mux is removed from every kept outbound, whatever its value.
                        outbound.remove("mux");
                    }
                    JSONObject streamSettings = outbound.optJSONObject("streamSettings");
                    if (streamSettings != null) {
                        String network = streamSettings.optString("network");
                        Intrinsics.checkNotNullExpressionValue(network, "optString(...)");
                        String networkLower = network.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(networkLower, "toLowerCase(...)");
                        // http and h2 networks become xhttp in stream-one mode, carrying over path
                        // (default '/'), a non-empty host string or array, and a non-empty headers
                        // object; every other httpSettings key is discarded along with
                        // httpSettings.
                        if (networkLower.equals("http") || networkLower.equals("h2")) {
                            JSONObject httpSettings = streamSettings.optJSONObject("httpSettings");
                            if (httpSettings == null) {
                                httpSettings = new JSONObject();
                            }
                            JSONObject xhttpSettings = new JSONObject().put("mode", "stream-one");
                            String path = httpSettings.optString("path");
                            Intrinsics.checkNotNull(path);
                            if (StringUtils.isBlank(path)) {
                                path = null;
                            }
                            // put returns the same object, never null, so the right side only
                            // stores the path; a blank or absent path takes the '/' branch.
                            if (path == null || xhttpSettings.put("path", path) == null) {
                                xhttpSettings.put("path", "/");
                            }
                            // A host that is neither a string nor an array, or is blank or empty,
                            // is not carried over.
                            Object host = httpSettings.opt("host");
                            if (host instanceof String) {
                                if (!StringUtils.isBlank((CharSequence) host)) {
                                    xhttpSettings.put("host", host);
                                }
                            } else if (host instanceof JSONArray) {
                                if (((JSONArray) host).length() > 0) {
                                    xhttpSettings.put("host", host);
                                }
                            }
                            JSONObject headers = httpSettings.optJSONObject("headers");
                            if (headers != null) {
                                if (headers.length() <= 0) {
                                    headers = null;
                                }
                                if (headers != null) {
                                    xhttpSettings.put("headers", headers);
                                }
                            }
                            streamSettings.remove("httpSettings");
                            streamSettings.put("network", "xhttp");
                            Intrinsics.checkNotNull(xhttpSettings);
                            // With an empty server address the CDN host check here sees only the
                            // host and headers copied above; the xhttp pass further down runs
                            // applyXhttpCompat again with the real server address.
                            applyXhttpCompat("", xhttpSettings);
                            streamSettings.put("xhttpSettings", xhttpSettings);
                        }
                    }
                    JSONObject upgradeStream = outbound.optJSONObject("streamSettings");
                    if (upgradeStream != null) {
                        String network = upgradeStream.optString("network");
                        Intrinsics.checkNotNullExpressionValue(network, "optString(...)");
                        String networkLower = network.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(networkLower, "toLowerCase(...)");
                        // Both spellings of httpupgrade match, but only outbounds whose tag also
                        // carries one of the markers below are converted; others keep httpupgrade
                        // and reach the Host cleanup further down.
                        if (networkLower.equals("httpupgrade") || networkLower.equals("http-upgrade")) {
                            String upgradeTag = outbound.optString("tag");
                            Intrinsics.checkNotNullExpressionValue(upgradeTag, "optString(...)");
                            String tagLower = upgradeTag.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(tagLower, "toLowerCase(...)");
                            // httpupgrade outbounds whose tag hints at xhttp are converted to xhttp
                            if (!StringUtils.isBlank(tagLower) && (StringUtils.contains(tagLower, "xhttp", false) || StringUtils.contains(tagLower, "splithttp", false) || StringUtils.contains(tagLower, "split-http", false) || StringUtils.contains(tagLower, " dl=h", false))) {
                                // Unlike the http/h2 branch, host is read only as a string and no
                                // mode is written, so the mode h1 check below cannot fire for
                                // these converted streams.
                                JSONObject upgradeSettings = upgradeStream.optJSONObject("httpupgradeSettings");
                                if (upgradeSettings == null) {
                                    upgradeSettings = new JSONObject();
                                }
                                JSONObject xhttpSettings = new JSONObject();
                                String path = upgradeSettings.optString("path");
                                Intrinsics.checkNotNull(path);
                                if (StringUtils.isBlank(path)) {
                                    path = null;
                                }
                                if (path == null || xhttpSettings.put("path", path) == null) {
                                    xhttpSettings.put("path", "/");
                                }
                                String host = upgradeSettings.optString("host");
                                Intrinsics.checkNotNull(host);
                                if (StringUtils.isBlank(host)) {
                                    host = null;
                                }
                                if (host != null) {
                                    xhttpSettings.put("host", host);
                                }
                                JSONObject headers = upgradeSettings.optJSONObject("headers");
                                if (headers != null) {
                                    if (headers.length() <= 0) {
                                        headers = null;
                                    }
                                    if (headers != null) {
                                        xhttpSettings.put("headers", headers);
                                    }
                                }
                                upgradeStream.remove("httpupgradeSettings");
                                upgradeStream.put("network", "xhttp");
                                applyXhttpCompat("", xhttpSettings);
                                upgradeStream.put("xhttpSettings", xhttpSettings);
                            }
                        }
                    }
                    // This pass sees both converted and original xhttp streams. The server address
                    // comes from the first vnext entry, else the first servers entry, and serves
                    // applyXhttpCompat as the host of last resort: a vless outbound with
                    // vnext[0].address 'edge.example' and no host or Host header is checked
                    // against 'edge.example'.
                    JSONObject xhttpStream = outbound.optJSONObject("streamSettings");
                    String serverAddress = "";
                    if (xhttpStream != null) {
                        String network = xhttpStream.optString("network");
                        Intrinsics.checkNotNullExpressionValue(network, "optString(...)");
                        String networkLower = network.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(networkLower, "toLowerCase(...)");
                        if (networkLower.equals("xhttp")) {
                            JSONObject xhttpSettings = xhttpStream.optJSONObject("xhttpSettings");
                            if (xhttpSettings == null) {
                                xhttpSettings = new JSONObject();
                                // A missing xhttpSettings object is created and attached before
                                // the compat step, so every xhttp stream leaves with
                                // sessionIDTable and sessionIDLength filled.
                                xhttpStream.put("xhttpSettings", xhttpSettings);
                            }
                            JSONObject settings = outbound.optJSONObject("settings");
                            if (settings != null) {
                                JSONArray vnext = settings.optJSONArray("vnext");
                                if (vnext != null && vnext.length() > 0) {
                                    JSONObject firstVnext = vnext.optJSONObject(0);
                                    String vnextAddress = firstVnext != null ? firstVnext.optString("address") : null;
                                    if (vnextAddress == null) {
                                        vnextAddress = "";
                                    }
                                    if (!StringUtils.isBlank(vnextAddress)) {
                                        serverAddress = vnextAddress;
                                    }
                                }
                                // Fall back to "servers" when "vnext" gives no address
                                if (StringUtils.isBlank(serverAddress)) {
                                    JSONArray servers = settings.optJSONArray("servers");
                                    if (servers != null && servers.length() > 0) {
                                        JSONObject firstServer = servers.optJSONObject(0);
                                        String firstServerAddress = firstServer != null ? firstServer.optString("address") : null;
                                        // Unlike the vnext branch, a blank servers address is
                                        // taken as is; it leaves serverAddress blank, which
                                        // resolveConfigHost turns into an empty fallback.
                                        if (firstServerAddress != null) {
                                            serverAddress = firstServerAddress;
                                        }
                                    }
                                }
                            }
                            applyXhttpCompat(serverAddress, xhttpSettings);
                        }
                    }
                    // Runs on any stream that still has httpupgradeSettings, whatever its network;
                    // converted streams had that key removed above, so they are skipped.
                    JSONObject leftoverStream = outbound.optJSONObject("streamSettings");
                    if (leftoverStream != null) {
                        JSONObject upgradeSettings = leftoverStream.optJSONObject("httpupgradeSettings");
                        if (upgradeSettings != null) {
                            String upgradeHost = upgradeSettings.optString("host");
                            Intrinsics.checkNotNull(upgradeHost);
                            if (StringUtils.isBlank(upgradeHost)) {
                                upgradeHost = null;
                            }
                            // Move a Host header into the "host" field
                            if (upgradeHost == null) {
                                JSONObject headers = upgradeSettings.optJSONObject("headers");
                                if (headers != null) {
                                    String headerHost = headers.optString("Host");
                                    if (headerHost != null) {
                                        if (StringUtils.isBlank(headerHost)) {
                                            headerHost = null;
                                        }
                                        if (headerHost != null) {
                                            upgradeSettings.put("host", headerHost);
                                        }
                                    }
                                }
                            }
                            // Both Host spellings are then removed from headers, and an emptied
                            // headers object is dropped; e.g. headers {Host: a.example} with no
                            // host become host 'a.example' and no headers. A lowercase 'host'
                            // header is removed without being copied.
                            JSONObject upgradeHeaders = upgradeSettings.optJSONObject("headers");
                            if (upgradeHeaders != null) {
                                upgradeHeaders.remove("Host");
                                upgradeHeaders.remove("host");
                                if (upgradeHeaders.length() == 0) {
                                    upgradeSettings.remove("headers");
                                }
                            }
                        }
                    }
                    JSONObject modeStream = outbound.optJSONObject("streamSettings");
                    if (modeStream != null) {
                        String network = modeStream.optString("network");
                        Intrinsics.checkNotNullExpressionValue(network, "optString(...)");
                        String networkLower = network.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(networkLower, "toLowerCase(...)");
                        if (networkLower.equals("xhttp")) {
                            JSONObject xhttpSettings = modeStream.optJSONObject("xhttpSettings");
                            if (xhttpSettings != null) {
                                String mode = xhttpSettings.optString("mode");
                                Intrinsics.checkNotNullExpressionValue(mode, "optString(...)");
                                String modeLower = mode.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(modeLower, "toLowerCase(...)");
                                // The mode comparison ignores case; h1 is refused for the whole
                                // config, since the exception stops normalization and leaves the
                                // build method.
                                if (modeLower.equals("h1")) {
                                    throw new UnsupportedOperationException("Transport \"xhttp(h1)\" is not supported by Android Xray backend");
                                }
                            }
                        }
                    }
                    kept.put(outbound);
                }
            }
        }
        // The filtered list replaces the original before reordering, so the search below works on
        // the deduplicated entries.
        config.put("outbounds", kept);
        JSONArray filtered = config.optJSONArray("outbounds");
        // With fewer than two outbounds there is nothing to reorder.
        if (filtered == null || filtered.length() < 2) {
            return;
        }
        JSONObject first = filtered.optJSONObject(0);
        if (first == null) {
            return;
        }
        String firstProtocol = first.optString("protocol");
        Intrinsics.checkNotNullExpressionValue(firstProtocol, "optString(...)");
        String firstProtocolLower = firstProtocol.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(firstProtocolLower, "toLowerCase(...)");
        // Move the first usable proxy outbound to the front
        if (!PROTOCOLS.contains(firstProtocolLower) || isBypassedOutbound(first)) {
            int lastIndex = filtered.length() - 1;
            boolean found = false;
            if (1 <= lastIndex) {
                int i = 1;
                while (true) {
                    JSONObject candidate = filtered.optJSONObject(i);
                    if (candidate != null) {
                        String candidateProtocol = candidate.optString("protocol");
                        Intrinsics.checkNotNullExpressionValue(candidateProtocol, "optString(...)");
                        String candidateProtocolLower = candidateProtocol.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(candidateProtocolLower, "toLowerCase(...)");
                        if (PROTOCOLS.contains(candidateProtocolLower) && !isBypassedOutbound(candidate)) {
                            found = true;
                            break;
                        }
                    }
                    if (i == lastIndex) {
                        break;
                    } else {
                        i++;
                    }
                }
                // If no candidate qualifies, the order is unchanged; otherwise the chosen entry
                // goes first and the rest keep their relative order, e.g. choosing index 2 in [x,
                // y, z, w] gives [z, x, y, w].
                if (found) {
                    JSONArray reordered = new JSONArray();
                    reordered.put(filtered.get(i));
                    int count = filtered.length();
                    for (int j = 0; j < count; j++) {
                        if (j != i) {
                            reordered.put(filtered.get(j));
                        }
                    }
                    config.put("outbounds", reordered);
                }
            }
        }
    }

    /**
     * Creates the dns object when absent and, only if it has no servers array, fills one with a
     * single server derived from remoteDnsAddress. A servers array from the input is kept
     * untouched, while queryStrategy is overwritten on every call from enableIpv6.
     */
    public static void configureDns(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        String server;
        String remoteDnsAddress;
        JSONObject dns = config.optJSONObject("dns");
        if (dns == null) {
            dns = new JSONObject();
            config.put("dns", dns);
        }
        if (dns.optJSONArray("servers") == null) {
            JSONArray servers = new JSONArray();
            if (StringUtils.isBlank(backendOptions.remoteDnsAddress)) {
                server = "tcp+local://1.1.1.1:53";
            } else {
                String configured = backendOptions.remoteDnsAddress;
                if (configured.startsWith("tcp+local://") || configured.startsWith("https+local://") || configured.startsWith("quic+local://")) {
                    remoteDnsAddress = configured;
                } else if (configured.startsWith("tcp://")) {
                    remoteDnsAddress = "tcp+local://" + StringUtils.removePrefix(configured, "tcp://");
                } else if (configured.startsWith("udp://")) {
                    remoteDnsAddress = StringUtils.removePrefix(configured, "udp://");
                } else if (configured.startsWith("https://") || !configured.startsWith("quic://")) {
                    remoteDnsAddress = configured;
                } else {
                    remoteDnsAddress = "quic+local://" + StringUtils.removePrefix(configured, "quic://");
                }
                server = remoteDnsAddress;
            }
            Intrinsics.checkNotNull(servers.put(server));
            dns.put("servers", servers);
        }
        dns.put("queryStrategy", backendOptions.enableIpv6 ? "UseIP" : "UseIPv4");
    }

    public static List<String> resolveDnsServers(XrayAndroidOptions backendOptions) {
        LinkedHashSet servers = new LinkedHashSet();
        String remoteAddress = resolveHostAddress(backendOptions.remoteDnsAddress);
        if (remoteAddress != null) {
            servers.add(remoteAddress);
        }
        String directAddress = resolveHostAddress(backendOptions.directDnsAddress);
        if (directAddress != null) {
            servers.add(directAddress);
        }
        if (servers.isEmpty()) {
            servers.add("1.1.1.1");
        }
        // With IPv6 enabled, make sure at least one IPv6 resolver is present
        if (backendOptions.enableIpv6) {
            if (!(servers.isEmpty())) {
                Iterator it = servers.iterator();
                while (it.hasNext()) {
                    String server = (String) it.next();
                    Intrinsics.checkNotNullParameter(server, "<this>");
                    // A colon in an entry marks it as an IPv6 literal, since IPv4 text from
                    // getHostAddress and the IPv4 fallback contain none; finding one returns the
                    // list without appending the fixed IPv6 resolver.
                    if (StringUtils.indexOf(server, ':', 2) >= 0) {
                        return CollectionsKt.toList(servers);
                    }
                }
            }
            servers.add("2606:4700:4700::1111");
        }
        return CollectionsKt.toList(servers);
    }

    public static void addMixedInbound(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        JSONArray inbounds = getOrCreateInbounds(config);
        if (findInboundByTag("mira-mixed-in", config) != null) {
            return;
        }
        JSONObject sniffing = new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls"));
        Intrinsics.checkNotNullExpressionValue(sniffing, "put(...)");
        JSONObject socksSettings = new JSONObject().put("auth", "noauth").put("udp", true).put("ip", "127.0.0.1");
        Intrinsics.checkNotNullExpressionValue(socksSettings, "put(...)");
        JSONObject inbound = JsonBuilders.objectOf("tag", "mira-mixed-in", "listen", "127.0.0.1").put("port", backendOptions.mixedPort).put("protocol", "socks");
        Intrinsics.checkNotNullExpressionValue(inbound, "put(...)");
        JSONObject withSettings = inbound.put("settings", socksSettings);
        Intrinsics.checkNotNullExpressionValue(withSettings, "put(...)");
        JSONObject mixedInbound = withSettings.put("sniffing", sniffing);
        Intrinsics.checkNotNullExpressionValue(mixedInbound, "put(...)");
        inbounds.put(mixedInbound);
    }

    /**
     * Rebuilds inbounds without any entry whose protocol is exactly 'tun'; the match is
     * case-sensitive, and entries that are not JSON objects are dropped too. A config without
     * inbounds is left without them.
     */
    public static void removeTunInbounds(JSONObject config) throws JSONException {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        int length = inbounds.length();
        for (int i = 0; i < length; i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && !Intrinsics.areEqual(inbound.optString("protocol"), "tun")) {
                Intrinsics.checkNotNull(kept.put(inbound));
            }
        }
        config.put("inbounds", kept);
    }

    // Mask bit 2 drops the rule, bit 4 drops the DNS inbound tag
    public static void addDnsRoutingRule(XrayConfigBuilder builder, JSONObject config, JSONObject dnsRule, int mask) throws JSONException {
        // The build methods pass mask 14 with no rule, so both bits are set and only the defaults
        // below apply; buildConfig's second call passes 8, which leaves the rule and the
        // mira-dns-in tag in place.
        JSONObject rule = (mask & 2) != 0 ? null : dnsRule;
        String dnsInboundTag = (mask & 4) != 0 ? null : "mira-dns-in";
        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) {
            routing = new JSONObject();
            config.put("routing", routing);
        }
        // A blank or missing domainStrategy becomes AsIs; a value from the input is kept.
        String domainStrategy = routing.optString("domainStrategy");
        Intrinsics.checkNotNullExpressionValue(domainStrategy, "optString(...)");
        if (StringUtils.isBlank(domainStrategy)) {
            Intrinsics.checkNotNull(routing.put("domainStrategy", "AsIs"));
        }
        JSONArray rules = routing.optJSONArray("rules");
        if (rules == null) {
            rules = new JSONArray();
            routing.put("rules", rules);
        }
        // The rule is inserted only once: if any rule already sends mira-dns-in to mira-dns-out,
        // with inboundTag as a string or an array, the method returns and the passed rule is
        // discarded, even if it differs.
        if (rule != null && dnsInboundTag != null) {
            int ruleCount = rules.length();
            for (int j = 0; j < ruleCount; j++) {
                JSONObject existing = rules.optJSONObject(j);
                if (existing != null && Intrinsics.areEqual(existing.optString("outboundTag"), "mira-dns-out") && hasStringOrArrayValue(existing, "inboundTag", dnsInboundTag)) {
                    return;
                }
            }
            // Prepend the rule so it takes priority
            JSONArray prepended = new JSONArray().put(rule);
            int ruleCount2 = rules.length();
            for (int k = 0; k < ruleCount2; k++) {
                prepended.put(rules.opt(k));
            }
            // Writes the shifted list back into the same JSONArray by index, so routing keeps its
            // array reference; e.g. rules [A, B] become [R, A, B], the last put extending the
            // array by one.
            int prependedCount = prepended.length();
            for (int n = 0; n < prependedCount; n++) {
                rules.put(n, prepended.opt(n));
            }
        }
    }

    /**
     * When IPv6 is disabled, ensures a blackhole outbound tagged mira-ipv6-block and a rule
     * sending ::/0 to it at the front of the rules. With IPv6 enabled the config is untouched,
     * including any block already in the input.
     */
    public static void addIpv6Block(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        if (backendOptions.enableIpv6) {
            return;
        }
        String blockTag = "mira-ipv6-block";
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) {
            outbounds = new JSONArray();
            config.put("outbounds", outbounds);
        }
        int length = outbounds.length();
        int i = 0;
        while (true) {
            if (i >= length) {
                outbounds.put(JsonBuilders.objectOf("tag", "mira-ipv6-block", "protocol", "blackhole").put("settings", new JSONObject()));
                break;
            }
            JSONObject outbound = outbounds.optJSONObject(i);
            // An existing outbound with the block tag is forced to blackhole with empty settings
            // rather than duplicated; otherwise a new one is appended after all other outbounds.
            if (outbound != null && Intrinsics.areEqual(outbound.optString("tag"), blockTag)) {
                outbound.put("protocol", "blackhole");
                outbound.put("settings", new JSONObject());
                break;
            }
            i++;
        }
        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) {
            routing = new JSONObject();
            config.put("routing", routing);
        }
        JSONArray rules = routing.optJSONArray("rules");
        if (rules == null) {
            rules = new JSONArray();
            routing.put("rules", rules);
        }
        int ruleCount = rules.length();
        for (int j = 0; j < ruleCount; j++) {
            JSONObject rule = rules.optJSONObject(j);
            // A matching rule anywhere in the list counts, so a repeat call adds nothing even if
            // other rules were prepended ahead of it since.
            if (rule != null && Intrinsics.areEqual(rule.optString("outboundTag"), blockTag) && hasStringOrArrayValue(rule, "ip", "::/0")) {
                return;
            }
        }
        // Prepend the IPv6 block rule so it takes priority
        JSONObject blockRule = new JSONObject().put("type", "field").put("ip", new JSONArray().put("::/0")).put("outboundTag", "mira-ipv6-block");
        Intrinsics.checkNotNull(blockRule);
        // The build methods call this after addDnsRoutingRule, so a freshly added block rule lands
        // ahead of the DNS rule.
        JSONArray prepended = new JSONArray().put(blockRule);
        int ruleCount2 = rules.length();
        for (int k = 0; k < ruleCount2; k++) {
            prepended.put(rules.opt(k));
        }
        int prependedCount = prepended.length();
        int n = 0;
        while (n < prependedCount) {
            Object value = prepended.opt(n);
            // JSONArray.put returns the array itself, so the loop covers every index and ends with
            // rules one element longer, just as in addDnsRoutingRule.
            if (rules.put(n, value) != null) {
                n++;
            } else {
                return;
            }
        }
    }

    /**
     * Returns the live inbounds array so callers append in place; when absent, an empty one is
     * attached first, so config holds it even if the caller adds nothing.
     */
    public static JSONArray getOrCreateInbounds(JSONObject config) throws JSONException {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds != null) {
            return inbounds;
        }
        JSONArray created = new JSONArray();
        config.put("inbounds", created);
        return created;
    }

    /**
     * Linear search for the first inbound whose tag equals tag exactly, or null when there is no
     * inbounds array or no match. The returned object is the one inside config, so edits to it
     * change the config directly.
     */
    public static JSONObject findInboundByTag(String tag, JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) {
            return null;
        }
        int length = inbounds.length();
        for (int i = 0; i < length; i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && Intrinsics.areEqual(inbound.optString("tag"), tag)) {
                return inbound;
            }
        }
        return null;
    }

    public static boolean hasStringOrArrayValue(JSONObject json, String key, String value) {
        if (!Intrinsics.areEqual(json.optString(key), value)) {
            JSONArray values = json.optJSONArray(key);
            if (values == null) {
                return false;
            }
            int length = values.length();
            for (int i = 0; i < length; i++) {
                if (Intrinsics.areEqual(values.optString(i), value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An outbound is bypassed only when the active profile name is non-blank and free of the
     * keywords, and the outbound tag contains one. E.g. under profile 'Home' the tag 'yt 1' is
     * bypassed, but under a profile named 'tg list' nothing is. The preference is read on every
     * call.
     */
    public static boolean isBypassedOutbound(JSONObject outbound) {
        String profileName = StringUtils.trim(AppPrefs.getActiveProfileName()).toString();
        if (!StringUtils.isBlank(profileName) && !isTelegramOrYouTube(profileName)) {
            String tag = outbound.optString("tag");
            Intrinsics.checkNotNullExpressionValue(tag, "optString(...)");
            return isTelegramOrYouTube(tag);
        }
        return false;
    }

    /**
     * Deletes Unicode symbol and surrogate characters, collapses whitespace runs to one space,
     * trims and lower-cases. It then looks for a short keyword that starts the text or follows a
     * space, underscore or hyphen, and ends the text or precedes one of those or a digit, or for
     * either of two non-Latin substrings. 'Fast_TG2' matches through 'tg' and '2'; 'stgx' does
     * not; blank input returns false.
     */
    public static boolean isTelegramOrYouTube(String text) {
        Pattern symbols = Pattern.compile("[\\p{So}\\p{Sk}\\p{Cs}]");
        Intrinsics.checkNotNullParameter(text, "input");
        String withoutSymbols = symbols.matcher(text).replaceAll("");
        Pattern whitespace = Pattern.compile("\\s+");
        String collapsed = whitespace.matcher(withoutSymbols).replaceAll(" ");
        String normalized = StringUtils.trim(collapsed).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        if (!StringUtils.isBlank(normalized)) {
            Pattern keywords = Pattern.compile("(^|[\\s_-])(tg|telegram|yt|youtube)([\\s_-]|$|\\d)");
            if (keywords.matcher(normalized).find() || StringUtils.contains(normalized, "телеграм", false) || StringUtils.contains(normalized, "ютуб", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves alias spellings of xhttp session keys to their canonical names, removes the aliases,
     * and fills sessionIDTable and sessionIDLength when they are missing or blank. serverAddress is the
     * server address used when the settings name no host.
     */
    public static void applyXhttpCompat(String serverAddress, JSONObject xhttpSettings) throws JSONException {
        copyFirstPresentValue(xhttpSettings, "uplinkHTTPMethod", "uplink_http_method");
        copyFirstPresentValue(xhttpSettings, "sessionIDPlacement", "sessionIdPlacement", "session_id_placement");
        copyFirstPresentValue(xhttpSettings, "sessionIDKey", "sessionIdKey", "session_id_key");
        copyFirstPresentValue(xhttpSettings, "sessionIDTable", "SessionIDTable", "sessionIdTable", "session_id_table");
        copyFirstPresentValue(xhttpSettings, "sessionIDLength", "SessionIDLength", "sessionIdLength", "session_id_length");
        // Aliases are deleted only after all copies, so a config with both sessionIdKey and
        // session_id_key keeps just sessionIDKey; sessionIdFormat is removed outright, with no
        // canonical key to receive it.
        xhttpSettings.remove("uplink_http_method");
        xhttpSettings.remove("sessionIdPlacement");
        xhttpSettings.remove("session_id_placement");
        xhttpSettings.remove("sessionIdKey");
        xhttpSettings.remove("session_id_key");
        xhttpSettings.remove("SessionIDTable");
        xhttpSettings.remove("sessionIdTable");
        xhttpSettings.remove("session_id_table");
        xhttpSettings.remove("SessionIDLength");
        xhttpSettings.remove("sessionIdLength");
        xhttpSettings.remove("session_id_length");
        xhttpSettings.remove("sessionIdFormat");
        // The host picks the length default: a host equal to or under the one CDN domain checked
        // here, after port and trailing-dot removal, gets '8-15', any other gets '16-32'.
        String configHost = normalizeHost(resolveConfigHost(serverAddress, xhttpSettings));
        boolean isTimewebCdn = configHost.equals("cdn.twcstorage.ru") || configHost.endsWith(".cdn.twcstorage.ru");
        // A sessionIDTable that is absent or blank becomes Base62; any non-blank value, including
        // one just copied from an alias, is kept.
        if (xhttpSettings.has("sessionIDTable")) {
            String sessionIdTable = xhttpSettings.optString("sessionIDTable");
            Intrinsics.checkNotNullExpressionValue(sessionIdTable, "optString(...)");
            if (StringUtils.isBlank(sessionIdTable)) {
                xhttpSettings.put("sessionIDTable", "Base62");
            }
        } else {
            xhttpSettings.put("sessionIDTable", "Base62");
        }
        // optString turns a numeric length into text, so a number such as 20 counts as non-blank
        // and is kept.
        if (xhttpSettings.has("sessionIDLength")) {
            String sessionIdLength = xhttpSettings.optString("sessionIDLength");
            Intrinsics.checkNotNullExpressionValue(sessionIdLength, "optString(...)");
            if (StringUtils.isBlank(sessionIdLength)) {
                xhttpSettings.put("sessionIDLength", isTimewebCdn ? "8-15" : "16-32");
            }
        } else {
            xhttpSettings.put("sessionIDLength", isTimewebCdn ? "8-15" : "16-32");
        }
        // Hosts on the Timeweb storage CDN get a fixed set of xhttp options
        String resolvedHost = resolveConfigHost(serverAddress, xhttpSettings);
        // For those hosts the values below overwrite whatever the input set, including a
        // non-default sessionIDLength, and host is stored in normalized form, without a ':port' or
        // trailing dot.
        if (normalizeHost(resolvedHost).equals("cdn.twcstorage.ru") || normalizeHost(resolvedHost).endsWith(".cdn.twcstorage.ru")) {
            xhttpSettings.put("host", normalizeHost(resolvedHost));
            xhttpSettings.put("uplinkHTTPMethod", "OPTIONS");
            xhttpSettings.put("sessionIDLength", "8-15");
            xhttpSettings.put("xPaddingObfsMode", true);
            xhttpSettings.put("xPaddingPlacement", "header");
            xhttpSettings.put("xPaddingHeader", "X-Request-ID");
            xhttpSettings.put("xPaddingKey", "X-Request-ID");
            xhttpSettings.put("xPaddingMethod", "tokenish");
            // The logged host is the raw resolvedHost, before normalizeHost.
            Log.i("A/XrayTunSupport", "timeweb xhttp compat host=" + resolvedHost + " path=" + xhttpSettings.optString("path") + " method=" + xhttpSettings.optString("uplinkHTTPMethod") + " mode=" + xhttpSettings.optString("mode") + " sessionIDTable=" + xhttpSettings.optString("sessionIDTable") + " sessionIDLength=" + xhttpSettings.optString("sessionIDLength") + " xPaddingPlacement=" + xhttpSettings.optString("xPaddingPlacement") + " xPaddingHeader=" + xhttpSettings.optString("xPaddingHeader") + " xPaddingKey=" + xhttpSettings.optString("xPaddingKey"));
        }
    }

    /**
     * Leaves key alone when it already holds a non-blank value. Otherwise it copies the first
     * alias that is present, not JSON null, and non-blank in string form. Aliases are not removed
     * here.
     */
    public static void copyFirstPresentValue(JSONObject settings, String key, String... aliases) throws JSONException {
        if (settings.has(key)) {
            String current = settings.optString(key);
            Intrinsics.checkNotNullExpressionValue(current, "optString(...)");
            if (!StringUtils.isBlank(current)) {
                return;
            }
        }
        for (String alias : aliases) {
            // isNull skips explicit JSON nulls, and toString lets numbers and booleans count as
            // present, so a numeric alias such as 16 is copied as the number itself, not as text.
            if (settings.has(alias) && !settings.isNull(alias)) {
                Object value = settings.opt(alias);
                if (value != null && !StringUtils.isBlank(value.toString())) {
                    settings.put(key, value);
                    return;
                }
            }
        }
    }

    /**
     * Reads host values that may be a string or an array: a string is trimmed and returned if
     * non-empty. For an array, the first element whose trimmed text is non-empty wins, so [' ',
     * 'a.example '] gives 'a.example'. Array elements are read with optString, so a non-string
     * element counts by its text form. Any other type gives null.
     */
    public static String firstNonBlankString(Object value) {
        if (value instanceof String) {
            String trimmed = StringUtils.trim((String) value).toString();
            if (trimmed.length() > 0) {
                return trimmed;
            }
            return null;
        }
        if (!(value instanceof JSONArray)) {
            return null;
        }
        int length = ((JSONArray) value).length();
        for (int i = 0; i < length; i++) {
            String item = ((JSONArray) value).optString(i);
            Intrinsics.checkNotNullExpressionValue(item, "optString(...)");
            String element = StringUtils.trim(item).toString();
            if (!(element.length() > 0)) {
                element = null;
            }
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Looks up the host in this order: "host" (a string, or the first non-blank array element),
     * then the headers "Host" key, then the headers "host" key, then fallback. The result
     * is lower-cased.
     */
    public static String resolveConfigHost(String fallback, JSONObject settings) {
        Object host = settings.opt("host");
        if (host instanceof String) {
            if (!StringUtils.isBlank((CharSequence) host)) {
                String hostLower = StringUtils.trim((String) host).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(hostLower, "toLowerCase(...)");
                return hostLower;
            }
        } else if (host instanceof JSONArray) {
            String firstHost = firstNonBlankString(host);
            if (firstHost != null) {
                String firstHostLower = firstHost.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(firstHostLower, "toLowerCase(...)");
                return firstHostLower;
            }
        }
        JSONObject headers = settings.optJSONObject("headers");
        // The capitalized Host header is tried before lowercase host; when both are missing or
        // blank the result becomes the empty string and the fallback is used.
        String headerHost = headers != null ? firstNonBlankString(headers.opt("Host")) : null;
        if (headerHost == null) {
            headerHost = headers != null ? firstNonBlankString(headers.opt("host")) : null;
            if (headerHost == null) {
                headerHost = "";
            }
        }
        if (!StringUtils.isBlank(headerHost)) {
            String headerHostLower = headerHost.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(headerHostLower, "toLowerCase(...)");
            return headerHostLower;
        }
        // The fallback is trimmed and lower-cased but, unlike the other sources, returned even
        // when blank, so callers get '' rather than null.
        String fallbackHost = StringUtils.trim(fallback).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(fallbackHost, "toLowerCase(...)");
        return fallbackHost;
    }

    /**
     * Trims and lower-cases, drops a ':port' only when the string has exactly one colon and does
     * not start with '[', then removes one trailing dot. 'Edge.Example:8443' gives 'edge.example'
     * and 'edge.example.:443' gives 'edge.example'. '2001:db8::1' and '[::1]:443' come back
     * lower-cased but otherwise unchanged.
     */
    public static String normalizeHost(String host) {
        String lowered = StringUtils.trim(host).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowered, "toLowerCase(...)");
        String stripped = lowered;
        // Strip a port from "host:port", but leave bracketed or bare IPv6 addresses alone
        if (!stripped.startsWith("[")) {
            int colons = 0;
            for (int i = 0; i < stripped.length(); i++) {
                if (stripped.charAt(i) == ':') {
                    colons++;
                }
            }
            if (colons == 1) {
                stripped = StringUtils.substringBefore(stripped, ':');
            }
        }
        return StringUtils.removeSuffix(stripped, ".");
    }

    /**
     * Maps a DNS address string to an IP literal by passing the host part from parseHostPort to
     * InetAddress.getByName, which performs a lookup for a host name and may block. A blank host
     * returns null, and resolveDnsServers leaves such addresses out.
     */
    public static String resolveHostAddress(String address) {
        String host = (String) parseHostPort(address).getFirst();
        if (StringUtils.isBlank(host)) {
            return null;
        }
        Object hostAddress;
        try {
            hostAddress = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable thrown) {
            // A lookup failure is handed to ErrorLogger.log; when its result is a kotlin
            // Result.Failure, the method returns null instead of an address.
            hostAddress = ErrorLogger.log(thrown);
        }
        return (String) (!(hostAddress instanceof Failure) ? hostAddress : null);
    }

    public static Pair parseHostPort(String address) {
        if (StringUtils.isBlank(address)) {
            return new Pair("", null);
        }
        // Prefixes are removed one after another in a fixed order, each at most once, so the
        // +local forms lose their scheme too; a URL path such as '/dns-query' stays attached to
        // the host.
        String hostPort = StringUtils.removeSuffix(StringUtils.removePrefix(StringUtils.trim(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(address, "tcp://"), "udp://"), "https://"), "quic://"), "tcp+local://"), "https+local://"), "quic+local://")).toString(), "["), "]");
        // A bracketed IPv6 host ends at ']'; a bare IPv6 host (several colons) has no port.
        int bracket = hostPort.indexOf(']');
        int portColon = bracket >= 0 ? bracket + 1 : StringUtils.lastIndexOf(hostPort, ':');
        if (bracket < 0 && portColon != hostPort.indexOf(':')) {
            portColon = -1;
        }
        // A colon at the very end, as in 'host:', is not taken as a separator and the whole string
        // is returned; a non-numeric port, as in 'host:abc', still splits off 'host' but gives a
        // null port.
        if (portColon > 0 && portColon != StringUtils.lastIndex(hostPort)) {
            String host = hostPort.substring(0, bracket >= 0 ? bracket : portColon);
            Integer port = StringUtils.toIntOrNull(hostPort.substring(portColon + 1));
            return new Pair(host, port);
        }
        return new Pair(hostPort, null);
    }

    /**
     * Like buildTunConfig but prepares for a tun2socks bridge instead of a native tun inbound. In
     * the isTestMode branch it adds the local SOCKS inbound and returns both TunOptions and
     * Tun2SocksOptions. With enableDnsRouting it also adds a local DNS forwarding inbound, a dns
     * outbound and a rule joining them. The non-test branch is the same shared cleanup as in
     * buildTunConfig.
     */
    public final XrayPreparedConfig buildConfig(String configJson, boolean isTestMode, XrayAndroidOptions options) {
        try {
            Intrinsics.checkNotNullParameter(configJson, "configJson");
            Intrinsics.checkNotNullParameter(options, "options");
            int localDnsPort = options.localDnsPort;
            boolean enableDnsRouting = options.enableDnsRouting;
            JSONObject config = new JSONObject(configJson);
            setLogLevel(config, options);
            normalizeOutbounds(config);
            if (!isTestMode) {
                configureDns(config, options);
                addDnsRoutingRule(this, config, null, 14);
                addIpv6Block(config, options);
                String json = config.toString();
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                return new XrayPreparedConfig(json, null, null);
            }
            removeTunInbounds(config);
            addMixedInbound(config, options);
            if (enableDnsRouting) {
                JSONArray inbounds = getOrCreateInbounds(config);
                Pair dnsHostPort = parseHostPort(options.remoteDnsAddress);
                Object host = dnsHostPort.getFirst();
                String dnsHost = (String) (StringUtils.isBlank((String) host) ? null : host);
                if (dnsHost == null) {
                    dnsHost = "1.1.1.1";
                }
                Integer port = (Integer) dnsHostPort.getSecond();
                if ((port != null ? port.intValue() : 0) <= 0) {
                    port = null;
                }
                // These settings make the dokodemo-door inbound forward what it receives on
                // localDnsPort to that resolver address over TCP and UDP.
                JSONObject dnsSettings = new JSONObject().put("address", dnsHost).put("port", port != null ? port.intValue() : 53).put("network", "tcp,udp");
                JSONObject dnsInbound = findInboundByTag("mira-dns-in", config);
                // An existing mira-dns-in inbound is reused and rewritten, with its sniffing
                // removed, so the tag stays unique and the routing rule below still matches it.
                if (dnsInbound != null) {
                    dnsInbound.put("listen", "127.0.0.1");
                    dnsInbound.put("port", localDnsPort);
                    dnsInbound.put("protocol", "dokodemo-door");
                    dnsInbound.put("settings", dnsSettings);
                    dnsInbound.remove("sniffing");
                } else {
                    inbounds.put(JsonBuilders.objectOf("tag", "mira-dns-in", "listen", "127.0.0.1").put("port", localDnsPort).put("protocol", "dokodemo-door").put("settings", dnsSettings));
                }
                JSONArray outbounds = config.optJSONArray("outbounds");
                if (outbounds == null) {
                    outbounds = new JSONArray();
                    config.put("outbounds", outbounds);
                }
                int length = outbounds.length();
                int i = 0;
                while (true) {
                    if (i >= length) {
                        outbounds.put(JsonBuilders.objectOf("tag", "mira-dns-out", "protocol", "dns").put("settings", new JSONObject()));
                        break;
                    }
                    JSONObject outbound = outbounds.optJSONObject(i);
                    // Any outbound with protocol dns, under any tag, ends the search, so a dns
                    // outbound from the input keeps mira-dns-out from being appended.
                    if (outbound != null && (Intrinsics.areEqual(outbound.optString("tag"), "mira-dns-out") || Intrinsics.areEqual(outbound.optString("protocol"), "dns"))) {
                        break;
                    }
                    i++;
                }
            }
            configureDns(config, options);
            // Mask 8 keeps both the rule and the mira-dns-in tag, so with enableDnsRouting the
            // rule is prepended unless one already links those tags; without it the rule argument
            // is null and only the routing defaults apply.
            addDnsRoutingRule(this, config, enableDnsRouting ? new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mira-dns-in")).put("outboundTag", "mira-dns-out") : null, 8);
            addIpv6Block(config, options);
            TunOptions tunOptions = new TunOptions(options.mtu, options.sessionName, resolveDnsServers(options), options.enableIpv6, options.bypassLan);
            // The DNS port is passed only when DNS routing is on, matching whether mira-dns-in was
            // set up above; mtu and mixedPort are the same values used for TunOptions and the
            // SOCKS inbound.
            Tun2SocksOptions tun2SocksOptions = new Tun2SocksOptions(options.mtu, options.mixedPort, enableDnsRouting ? Integer.valueOf(localDnsPort) : null, options.enableIpv6, 482);
            String tunJson = config.toString();
            Intrinsics.checkNotNullExpressionValue(tunJson, "toString(...)");
            return new XrayPreparedConfig(tunJson, tunOptions, tun2SocksOptions);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates the Android VPN interface from TunOptions: an IPv4 /30 address with a default route,
     * plus an IPv6 /126 address and route when enabled, optional LAN exclusions, the resolvers and
     * this app's exclusion. It throws IllegalStateException when VPN consent is missing or
     * establish returns null; the caller owns the returned descriptor and closes it to tear the
     * interface down.
     */
    public static ParcelFileDescriptor establishTunInterface(VpnService service, TunOptions tunOptions) {
        Intrinsics.checkNotNullParameter(tunOptions, "tunOptions");
        boolean enableIpv6 = tunOptions.enableIpv6;
        // VpnService.prepare returns an Intent while user consent is still required; this code
        // throws instead of launching it, so consent must be obtained before calling.
        if (VpnService.prepare(service) != null) {
            throw new IllegalStateException("android: missing vpn permission");
        }
        VpnService.Builder builder = service.new Builder().setSession(tunOptions.sessionName).setMtu(tunOptions.mtu).addAddress(tunOptions.ipv4Client, 30).addRoute("0.0.0.0", 0);
        if (enableIpv6) {
            builder.addAddress(tunOptions.ipv6Client, 126);
            builder.addRoute("::", 0);
        }
        // Route exclusion needs API 33, so on older releases bypassLan has no effect here.
        // Private, link-local and multicast IPv4 ranges are excluded, plus unique-local and
        // link-local IPv6 when enabled. A failure is logged and setup continues, possibly with
        // only some ranges excluded.
        if (tunOptions.bypassLan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                AndroidCompat.excludeVpnRoute(builder, toIpPrefix("10.0.0.0", 8));
                AndroidCompat.excludeVpnRoute(builder, toIpPrefix("172.16.0.0", 12));
                AndroidCompat.excludeVpnRoute(builder, toIpPrefix("192.168.0.0", 16));
                AndroidCompat.excludeVpnRoute(builder, toIpPrefix("169.254.0.0", 16));
                AndroidCompat.excludeVpnRoute(builder, toIpPrefix("224.0.0.0", 4));
                if (enableIpv6) {
                    AndroidCompat.excludeVpnRoute(builder, toIpPrefix("fc00::", 7));
                    AndroidCompat.excludeVpnRoute(builder, toIpPrefix("fe80::", 10));
                }
            } catch (Throwable thrown) {
                ErrorLogger.log(thrown);
            }
        }
        Intrinsics.checkNotNullExpressionValue(builder, "apply(...)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilderCompat.configure(builder);
        }
        // Keep the app's own traffic out of the tunnel
        Object result;
        try {
            result = builder.addDisallowedApplication(service.getPackageName());
        } catch (Throwable failure) {
            result = ErrorLogger.log(failure);
        }
        // When addDisallowedApplication threw, the logged error is reported as a warning and the
        // interface is still established.
        Throwable error = ResultCompat.exceptionOrNull(result);
        if (error != null) {
            Log.w("A/XrayTunSupport", "addDisallowedApplication", error);
        }
        // addDnsServer needs numeric addresses, which resolveDnsServers supplies through
        // getHostAddress results and fixed literals.
        Iterator it = tunOptions.dnsServers.iterator();
        while (it.hasNext()) {
            builder.addDnsServer((String) it.next());
        }
        // establish returns null when the app is not prepared, for example when consent was
        // revoked after the prepare check above.
        ParcelFileDescriptor tunInterface = builder.establish();
        if (tunInterface == null) {
            throw new IllegalStateException("android: failed to establish tun interface");
        }
        return tunInterface;
    }

    /**
     * Address literals like these are parsed by getByName without a network lookup; the prefix
     * object itself is built by AndroidCompat.
     */
    public static IpPrefix toIpPrefix(String address, int prefixLength) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(address);
        Intrinsics.checkNotNullExpressionValue(inetAddress, "getByName(...)");
        return AndroidCompat.newIpPrefix(inetAddress, prefixLength);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so call sites can write throw sneakyThrow(t) and
        // need no return after it; it never returns. The cast to T is erased at run time, so the
        // original throwable, checked or not, propagates unchanged.
        throw (T) thrown;
    }
}
