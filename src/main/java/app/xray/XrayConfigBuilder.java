package app.xray;

import app.core.ErrorLogger;
import app.core.JsonBuilders;
import app.provider.AndroidCompat;
import app.provider.VpnBuilderCompat;
import app.bridge.AppPrefs;
import kotlin.Result.Failure;
import app.result.HostPort;
import app.result.ResultCompat;
import collections.CollectionUtils;
import app.util.SetUtils;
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

/**
 * Static helpers that rewrite an Xray JSON config in place for the TUN, tun2socks and delay-test
 * modes. Every method mutates the JSONObject it is given, and callers serialize it afterwards.
 */
public final class XrayConfigBuilder {
    /**
     * These are the protocol names that count as a usable proxy when normalizeOutbounds picks the
     * first outbound. Values are compared after lower-casing with Locale.ROOT.
     */
    public static final Set<String> PROTOCOLS = SetUtils.setOf(new String[]{"vless", "vmess", "trojan", "shadowsocks", "socks", "http",
            "hysteria", "wireguard"});
    public static final XrayConfigBuilder INSTANCE = new XrayConfigBuilder();

    /**
     * Builds the config for the native TUN inbound. When isTestMode is false, only DNS, routing
     * and the IPv6 block are applied, and no TunOptions are returned. When it is true,
     * tun-protocol inbounds are replaced, a loopback SOCKS inbound is added, and DNS-routing
     * outbounds and rules are stripped. Any exception, checked or not, leaves through sneakyThrow
     * unchanged.
     */
    public final XrayPreparedConfig buildTunConfig(String configJson, boolean isTestMode, XrayAndroidOptions options) {
        try {
            Intrinsics.checkNotNullParameter(configJson, "configJson");
            Intrinsics.checkNotNullParameter(options, "options");
            JSONObject jSONObject = new JSONObject(configJson);
            setLogLevel(jSONObject, options);
            // This runs before any inbound or DNS step, so an xhttp(h1) outbound aborts the build
            // before anything else is changed.
            normalizeOutbounds(jSONObject);
            if (!isTestMode) {
                configureDns(jSONObject, options);
                // Mask 14 sets bits 2 and 4, so only the routing defaults are ensured and no rule
                // is inserted.
                addDnsRoutingRule(this, jSONObject, null, 14);
                addIpv6Block(jSONObject, options);
                String string = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return new XrayPreparedConfig(string, null, null);
            }
            removeTunInbounds(jSONObject);
            addMixedInbound(jSONObject, options);
            configureDns(jSONObject, options);
            // Outbounds tagged mira-dns-out are removed here. Entries that are not objects are
            // kept as they are.
            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("outbounds");
            if (jSONArrayOptJSONArray != null) {
                JSONArray jSONArray = new JSONArray();
                int length = jSONArrayOptJSONArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                    if (jSONObjectOptJSONObject == null || !Intrinsics.areEqual(jSONObjectOptJSONObject.optString("tag"), "mira-dns-out")) {
                        jSONArray.put(jSONArrayOptJSONArray.opt(i));
                    }
                }
                jSONObject.put("outbounds", jSONArray);
            }
            // Rules pointing at mira-dns-out are removed as well, so no rule is left naming a
            // removed outbound.
            JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject("routing");
            if (jSONObjectOptJSONObject2 != null) {
                JSONArray jSONArrayOptJSONArray2 = jSONObjectOptJSONObject2.optJSONArray("rules");
                if (jSONArrayOptJSONArray2 != null) {
                    JSONArray jSONArray2 = new JSONArray();
                    int length2 = jSONArrayOptJSONArray2.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        JSONObject jSONObjectOptJSONObject3 = jSONArrayOptJSONArray2.optJSONObject(i2);
                        if (jSONObjectOptJSONObject3 == null || !Intrinsics.areEqual(jSONObjectOptJSONObject3.optString("outboundTag"), "mira-dns-out")) {
                            jSONArray2.put(jSONArrayOptJSONArray2.opt(i2));
                        }
                    }
                    jSONObjectOptJSONObject2.put("rules", jSONArray2);
                }
            }
            addDnsRoutingRule(this, jSONObject, null, 14);
            // The IPv6 block rule, when not already present, is prepended ahead of all existing
            // rules.
            addIpv6Block(jSONObject, options);
            JSONArray orCreateInbounds = getOrCreateInbounds(jSONObject);
            // An inbound already tagged "tun" is left untouched, including its MTU.
            if (findInboundByTag("tun", jSONObject) == null) {
                JSONObject jSONObjectPut = new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls"));
                JSONObject jSONObjectPut2 = new JSONObject().put("name", "xray0").put("MTU", options.mtu).put("userLevel", 8);
                JSONObject jSONObjectPut3 = JsonBuilders.objectOf("tag", "tun", "protocol", "tun").put("settings", jSONObjectPut2).put("sniffing", jSONObjectPut);
                orCreateInbounds.put(jSONObjectPut3);
            }
            // The DNS servers are resolved here, which may block on name lookups when host names
            // are configured.
            TunOptions tunOptions = new TunOptions(options.mtu, options.sessionName, resolveDnsServers(options), options.enableIpv6, options.bypassLan);
            String string2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
            return new XrayPreparedConfig(string2, tunOptions, null);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds a config that exposes the chain through a local HTTP proxy on testProxyPort for delay
     * checks. TUN inbounds are removed and no SOCKS inbound is added.
     */
    public final String buildDelayTestConfig(String configJson, XrayAndroidOptions backendOptions, int testProxyPort) throws JSONException {
        Intrinsics.checkNotNullParameter(configJson, "configJson");
        JSONObject jSONObject = new JSONObject(configJson);
        setLogLevel(jSONObject, backendOptions);
        normalizeOutbounds(jSONObject);
        removeTunInbounds(jSONObject);
        JSONArray orCreateInbounds = getOrCreateInbounds(jSONObject);
        JSONObject inboundByTag = findInboundByTag("mira-delay-test-http-in", jSONObject);
        // An inbound with this tag is reused, but its listen address, port, protocol and settings
        // are overwritten, so it always listens on loopback only.
        if (inboundByTag != null) {
            inboundByTag.put("listen", "127.0.0.1");
            inboundByTag.put("port", testProxyPort);
            inboundByTag.put("protocol", "http");
            inboundByTag.put("settings", new JSONObject());
        } else {
            JSONObject jSONObjectPut = JsonBuilders.objectOf("tag", "mira-delay-test-http-in", "listen", "127.0.0.1").put("port", testProxyPort).put("protocol", "http").put("settings", new JSONObject());
            orCreateInbounds.put(jSONObjectPut);
        }
        configureDns(jSONObject, backendOptions);
        addDnsRoutingRule(this, jSONObject, null, 14);
        addIpv6Block(jSONObject, backendOptions);
        String string = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Writes "loglevel" from backendOptions.logLevel. Recognized levels are stored lower-cased,
     * and any other value, blank included, becomes "warning".
     */
    public static void setLogLevel(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        JSONObject jSONObjectOptJSONObject = config.optJSONObject("log");
        if (jSONObjectOptJSONObject == null) {
            jSONObjectOptJSONObject = new JSONObject();
            config.put("log", jSONObjectOptJSONObject);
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
        jSONObjectOptJSONObject.put("loglevel", level);
    }

    /**
     * Rewrites "outbounds" into a new array. Non-object entries and outbounds repeating an earlier
     * non-blank tag are dropped, and mux is removed. http/h2 and tagged httpupgrade transports are
     * turned into xhttp, and xhttp settings get compat defaults. An xhttp outbound with mode "h1"
     * throws UnsupportedOperationException and aborts the whole build.
     */
    public static void normalizeOutbounds(JSONObject config) throws JSONException {
        JSONArray jSONArrayOptJSONArray = config.optJSONArray("outbounds");
        if (jSONArrayOptJSONArray == null) {
            return;
        }
        JSONArray jSONArray = new JSONArray();
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        int length = jSONArrayOptJSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null) {
                String strOptString = jSONObjectOptJSONObject.optString("tag");
                Intrinsics.checkNotNull(strOptString);
                // Outbounds with a repeated non-blank tag are dropped
                if (StringUtils.isBlank(strOptString) || linkedHashSet.add(strOptString)) {
                    if (jSONObjectOptJSONObject.has("mux")) {
                        jSONObjectOptJSONObject.remove("mux");
                    }
                    JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("streamSettings");
                    if (jSONObjectOptJSONObject2 != null) {
                        String strOptString2 = jSONObjectOptJSONObject2.optString("network");
                        Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
                        String lowerCase = strOptString2.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        // http and h2 transports become xhttp in mode stream-one. Only a non-blank
                        // path (default "/"), a non-blank string or non-empty array host, and
                        // non-empty headers are carried over. Other httpSettings keys are not
                        // kept.
                        if (lowerCase.equals("http") || lowerCase.equals("h2")) {
                            JSONObject jSONObjectOptJSONObject3 = jSONObjectOptJSONObject2.optJSONObject("httpSettings");
                            if (jSONObjectOptJSONObject3 == null) {
                                jSONObjectOptJSONObject3 = new JSONObject();
                            }
                            JSONObject jSONObjectPut = new JSONObject().put("mode", "stream-one");
                            String strOptString3 = jSONObjectOptJSONObject3.optString("path");
                            Intrinsics.checkNotNull(strOptString3);
                            if (StringUtils.isBlank(strOptString3)) {
                                strOptString3 = null;
                            }
                            if (strOptString3 == null || jSONObjectPut.put("path", strOptString3) == null) {
                                jSONObjectPut.put("path", "/");
                            }
                            Object objOpt = jSONObjectOptJSONObject3.opt("host");
                            if (objOpt instanceof String) {
                                if (!StringUtils.isBlank((CharSequence) objOpt)) {
                                    jSONObjectPut.put("host", objOpt);
                                }
                            } else if (objOpt instanceof JSONArray) {
                                if (((JSONArray) objOpt).length() > 0) {
                                    jSONObjectPut.put("host", objOpt);
                                }
                            }
                            JSONObject jSONObjectOptJSONObject4 = jSONObjectOptJSONObject3.optJSONObject("headers");
                            if (jSONObjectOptJSONObject4 != null) {
                                if (jSONObjectOptJSONObject4.length() <= 0) {
                                    jSONObjectOptJSONObject4 = null;
                                }
                                if (jSONObjectOptJSONObject4 != null) {
                                    jSONObjectPut.put("headers", jSONObjectOptJSONObject4);
                                }
                            }
                            jSONObjectOptJSONObject2.remove("httpSettings");
                            jSONObjectOptJSONObject2.put("network", "xhttp");
                            Intrinsics.checkNotNull(jSONObjectPut);
                            // With a blank server host, compat here sees only the settings' own
                            // host. The xhttp pass below reruns it with the server address.
                            applyXhttpCompat("", jSONObjectPut);
                            jSONObjectOptJSONObject2.put("xhttpSettings", jSONObjectPut);
                        }
                    }
                    // Each pass re-reads streamSettings because the previous pass may have changed
                    // "network".
                    JSONObject jSONObjectOptJSONObject5 = jSONObjectOptJSONObject.optJSONObject("streamSettings");
                    if (jSONObjectOptJSONObject5 != null) {
                        String strOptString4 = jSONObjectOptJSONObject5.optString("network");
                        Intrinsics.checkNotNullExpressionValue(strOptString4, "optString(...)");
                        String lowerCase2 = strOptString4.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                        if (lowerCase2.equals("httpupgrade") || lowerCase2.equals("http-upgrade")) {
                            String strOptString5 = jSONObjectOptJSONObject.optString("tag");
                            Intrinsics.checkNotNullExpressionValue(strOptString5, "optString(...)");
                            String lowerCase3 = strOptString5.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                            // httpupgrade outbounds whose tag hints at xhttp are converted to xhttp
                            if (!StringUtils.isBlank(lowerCase3) && (StringUtils.contains(lowerCase3, "xhttp", false) || StringUtils.contains(lowerCase3, "splithttp", false) || StringUtils.contains(lowerCase3, "split-http", false) || StringUtils.contains(lowerCase3, " dl=h", false))) {
                                JSONObject jSONObjectOptJSONObject6 = jSONObjectOptJSONObject5.optJSONObject("httpupgradeSettings");
                                if (jSONObjectOptJSONObject6 == null) {
                                    jSONObjectOptJSONObject6 = new JSONObject();
                                }
                                JSONObject jSONObject = new JSONObject();
                                String strOptString6 = jSONObjectOptJSONObject6.optString("path");
                                Intrinsics.checkNotNull(strOptString6);
                                if (StringUtils.isBlank(strOptString6)) {
                                    strOptString6 = null;
                                }
                                if (strOptString6 == null || jSONObject.put("path", strOptString6) == null) {
                                    jSONObject.put("path", "/");
                                }
                                // Only a string host is carried over here, and an array host is
                                // not copied.
                                String strOptString7 = jSONObjectOptJSONObject6.optString("host");
                                Intrinsics.checkNotNull(strOptString7);
                                if (StringUtils.isBlank(strOptString7)) {
                                    strOptString7 = null;
                                }
                                if (strOptString7 != null) {
                                    jSONObject.put("host", strOptString7);
                                }
                                JSONObject jSONObjectOptJSONObject7 = jSONObjectOptJSONObject6.optJSONObject("headers");
                                if (jSONObjectOptJSONObject7 != null) {
                                    if (jSONObjectOptJSONObject7.length() <= 0) {
                                        jSONObjectOptJSONObject7 = null;
                                    }
                                    if (jSONObjectOptJSONObject7 != null) {
                                        jSONObject.put("headers", jSONObjectOptJSONObject7);
                                    }
                                }
                                jSONObjectOptJSONObject5.remove("httpupgradeSettings");
                                jSONObjectOptJSONObject5.put("network", "xhttp");
                                applyXhttpCompat("", jSONObject);
                                jSONObjectOptJSONObject5.put("xhttpSettings", jSONObject);
                            }
                        }
                    }
                    JSONObject jSONObjectOptJSONObject8 = jSONObjectOptJSONObject.optJSONObject("streamSettings");
                    // The server address used for compat host matching is vnext[0].address when
                    // non-blank, otherwise servers[0].address, otherwise "".
                    String strResolveConfigHost = "";
                    if (jSONObjectOptJSONObject8 != null) {
                        String strOptString8 = jSONObjectOptJSONObject8.optString("network");
                        Intrinsics.checkNotNullExpressionValue(strOptString8, "optString(...)");
                        String lowerCase4 = strOptString8.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase4, "toLowerCase(...)");
                        if (lowerCase4.equals("xhttp")) {
                            JSONObject jSONObjectOptJSONObject9 = jSONObjectOptJSONObject8.optJSONObject("xhttpSettings");
                            if (jSONObjectOptJSONObject9 == null) {
                                jSONObjectOptJSONObject9 = new JSONObject();
                                jSONObjectOptJSONObject8.put("xhttpSettings", jSONObjectOptJSONObject9);
                            }
                            JSONObject jSONObjectOptJSONObject10 = jSONObjectOptJSONObject.optJSONObject("settings");
                            if (jSONObjectOptJSONObject10 != null) {
                                JSONArray jSONArrayOptJSONArray2 = jSONObjectOptJSONObject10.optJSONArray("vnext");
                                if (jSONArrayOptJSONArray2 != null && jSONArrayOptJSONArray2.length() > 0) {
                                    JSONObject jSONObjectOptJSONObject12 = jSONArrayOptJSONArray2.optJSONObject(0);
                                    String strOptString10 = jSONObjectOptJSONObject12 != null ? jSONObjectOptJSONObject12.optString("address") : null;
                                    if (strOptString10 == null) {
                                        strOptString10 = "";
                                    }
                                    if (!StringUtils.isBlank(strOptString10)) {
                                        strResolveConfigHost = strOptString10;
                                    }
                                }
                                // Fall back to "servers" when "vnext" gives no address
                                if (StringUtils.isBlank(strResolveConfigHost)) {
                                    JSONArray jSONArrayOptJSONArray3 = jSONObjectOptJSONObject10.optJSONArray("servers");
                                    if (jSONArrayOptJSONArray3 != null && jSONArrayOptJSONArray3.length() > 0) {
                                        JSONObject jSONObjectOptJSONObject11 = jSONArrayOptJSONArray3.optJSONObject(0);
                                        String strOptString9 = jSONObjectOptJSONObject11 != null ? jSONObjectOptJSONObject11.optString("address") : null;
                                        if (strOptString9 != null) {
                                            strResolveConfigHost = strOptString9;
                                        }
                                    }
                                }
                            }
                            applyXhttpCompat(strResolveConfigHost, jSONObjectOptJSONObject9);
                        }
                    }
                    // This applies to any outbound still carrying httpupgradeSettings. Only the
                    // "Host" header key is read for the fallback, but both "Host" and "host" keys
                    // are removed afterwards, and an emptied headers object is dropped.
                    JSONObject jSONObjectOptJSONObject13 = jSONObjectOptJSONObject.optJSONObject("streamSettings");
                    if (jSONObjectOptJSONObject13 != null) {
                        JSONObject jSONObjectOptJSONObject14 = jSONObjectOptJSONObject13.optJSONObject("httpupgradeSettings");
                        if (jSONObjectOptJSONObject14 != null) {
                            String strOptString11 = jSONObjectOptJSONObject14.optString("host");
                            Intrinsics.checkNotNull(strOptString11);
                            if (StringUtils.isBlank(strOptString11)) {
                                strOptString11 = null;
                            }
                            // Move a Host header into the "host" field
                            if (strOptString11 == null) {
                                JSONObject jSONObjectOptJSONObject15 = jSONObjectOptJSONObject14.optJSONObject("headers");
                                if (jSONObjectOptJSONObject15 != null) {
                                    String headerHost = jSONObjectOptJSONObject15.optString("Host");
                                    if (headerHost != null) {
                                        if (StringUtils.isBlank(headerHost)) {
                                            headerHost = null;
                                        }
                                        if (headerHost != null) {
                                            jSONObjectOptJSONObject14.put("host", headerHost);
                                        }
                                    }
                                }
                            }
                            JSONObject jSONObjectOptJSONObject16 = jSONObjectOptJSONObject14.optJSONObject("headers");
                            if (jSONObjectOptJSONObject16 != null) {
                                jSONObjectOptJSONObject16.remove("Host");
                                jSONObjectOptJSONObject16.remove("host");
                                if (jSONObjectOptJSONObject16.length() == 0) {
                                    jSONObjectOptJSONObject14.remove("headers");
                                }
                            }
                        }
                    }
                    // mode is compared case-insensitively, and the throw aborts the whole build,
                    // not just this outbound.
                    JSONObject jSONObjectOptJSONObject17 = jSONObjectOptJSONObject.optJSONObject("streamSettings");
                    if (jSONObjectOptJSONObject17 != null) {
                        String strOptString12 = jSONObjectOptJSONObject17.optString("network");
                        Intrinsics.checkNotNullExpressionValue(strOptString12, "optString(...)");
                        String lowerCase5 = strOptString12.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase5, "toLowerCase(...)");
                        if (lowerCase5.equals("xhttp")) {
                            JSONObject jSONObjectOptJSONObject18 = jSONObjectOptJSONObject17.optJSONObject("xhttpSettings");
                            if (jSONObjectOptJSONObject18 != null) {
                                String strOptString13 = jSONObjectOptJSONObject18.optString("mode");
                                Intrinsics.checkNotNullExpressionValue(strOptString13, "optString(...)");
                                String lowerCase6 = strOptString13.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(lowerCase6, "toLowerCase(...)");
                                if (lowerCase6.equals("h1")) {
                                    throw new UnsupportedOperationException("Transport \"xhttp(h1)\" is not supported by Android Xray backend");
                                }
                            }
                        }
                    }
                    jSONArray.put(jSONObjectOptJSONObject);
                }
            }
        }
        // The filtered array replaces the original. Reordering below needs at least two outbounds.
        config.put("outbounds", jSONArray);
        JSONArray jSONArrayOptJSONArray4 = config.optJSONArray("outbounds");
        if (jSONArrayOptJSONArray4 == null || jSONArrayOptJSONArray4.length() < 2) {
            return;
        }
        JSONObject jSONObjectOptJSONObject19 = jSONArrayOptJSONArray4.optJSONObject(0);
        if (jSONObjectOptJSONObject19 == null) {
            return;
        }
        String strOptString14 = jSONObjectOptJSONObject19.optString("protocol");
        Intrinsics.checkNotNullExpressionValue(strOptString14, "optString(...)");
        String lowerCase7 = strOptString14.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase7, "toLowerCase(...)");
        // Move the first usable proxy outbound to the front
        if (!PROTOCOLS.contains(lowerCase7) || isBypassedOutbound(jSONObjectOptJSONObject19)) {
            int iLastIndex = jSONArrayOptJSONArray4.length() - 1;
            boolean z = false;
            if (1 <= iLastIndex) {
                int i = 1;
                while (true) {
                    JSONObject jSONObjectOptJSONObject20 = jSONArrayOptJSONArray4.optJSONObject(i);
                    if (jSONObjectOptJSONObject20 != null) {
                        String strOptString15 = jSONObjectOptJSONObject20.optString("protocol");
                        Intrinsics.checkNotNullExpressionValue(strOptString15, "optString(...)");
                        String lowerCase8 = strOptString15.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase8, "toLowerCase(...)");
                        if (PROTOCOLS.contains(lowerCase8) && !isBypassedOutbound(jSONObjectOptJSONObject20)) {
                            z = true;
                            break;
                        }
                    }
                    if (i == iLastIndex) {
                        break;
                    } else {
                        i++;
                    }
                }
                if (z) {
                    JSONArray jSONArray2 = new JSONArray();
                    jSONArray2.put(jSONArrayOptJSONArray4.get(i));
                    int length2 = jSONArrayOptJSONArray4.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        if (i2 != i) {
                            jSONArray2.put(jSONArrayOptJSONArray4.get(i2));
                        }
                    }
                    config.put("outbounds", jSONArray2);
                }
            }
        }
    }

    /**
     * Creates "dns" if missing and adds a single remote server only when "servers" is absent. An
     * existing array, even an empty one, is kept. queryStrategy is always overwritten.
     */
    public static void configureDns(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        String str;
        String remoteDnsAddress;
        JSONObject jSONObjectOptJSONObject = config.optJSONObject("dns");
        if (jSONObjectOptJSONObject == null) {
            jSONObjectOptJSONObject = new JSONObject();
            config.put("dns", jSONObjectOptJSONObject);
        }
        if (jSONObjectOptJSONObject.optJSONArray("servers") == null) {
            JSONArray jSONArray = new JSONArray();
            if (StringUtils.isBlank(backendOptions.remoteDnsAddress)) {
                str = "tcp+local://1.1.1.1:53";
            } else {
                String remoteDnsAddress2 = backendOptions.remoteDnsAddress;
                if (remoteDnsAddress2.startsWith("tcp+local://") || remoteDnsAddress2.startsWith("https+local://") || remoteDnsAddress2.startsWith("quic+local://")) {
                    remoteDnsAddress = remoteDnsAddress2;
                } else if (remoteDnsAddress2.startsWith("tcp://")) {
                    remoteDnsAddress = "tcp+local://" + StringUtils.removePrefix(remoteDnsAddress2, "tcp://");
                } else if (remoteDnsAddress2.startsWith("udp://")) {
                    remoteDnsAddress = StringUtils.removePrefix(remoteDnsAddress2, "udp://");
                } else if (remoteDnsAddress2.startsWith("https://") || !remoteDnsAddress2.startsWith("quic://")) {
                    remoteDnsAddress = remoteDnsAddress2;
                } else {
                    remoteDnsAddress = "quic+local://" + StringUtils.removePrefix(remoteDnsAddress2, "quic://");
                }
                str = remoteDnsAddress;
            }
            Intrinsics.checkNotNull(jSONArray.put(str));
            jSONObjectOptJSONObject.put("servers", jSONArray);
        }
        jSONObjectOptJSONObject.put("queryStrategy", backendOptions.enableIpv6 ? "UseIP" : "UseIPv4");
    }

    /**
     * Returns numeric resolver addresses for the VPN interface in insertion order without
     * duplicates, remote first and direct second. Blank or unresolvable addresses are skipped, and
     * a fixed IPv4 address is used when none remain.
     */
    public static List<String> resolveDnsServers(XrayAndroidOptions backendOptions) {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        String strResolveHostAddress = resolveHostAddress(backendOptions.remoteDnsAddress);
        if (strResolveHostAddress != null) {
            linkedHashSet.add(strResolveHostAddress);
        }
        String strResolveHostAddress2 = resolveHostAddress(backendOptions.directDnsAddress);
        if (strResolveHostAddress2 != null) {
            linkedHashSet.add(strResolveHostAddress2);
        }
        if (linkedHashSet.isEmpty()) {
            linkedHashSet.add("1.1.1.1");
        }
        // With IPv6 enabled, make sure at least one IPv6 resolver is present
        if (backendOptions.enableIpv6) {
            if (!(linkedHashSet.isEmpty())) {
                Iterator it = linkedHashSet.iterator();
                while (it.hasNext()) {
                    String server = (String) it.next();
                    Intrinsics.checkNotNullParameter(server, "<this>");
                    // An entry counts as IPv6 when it contains a colon. The fixed IPv6 address is
                    // appended only when no entry does.
                    if (StringUtils.indexOf(server, ':', 2) >= 0) {
                        return CollectionUtils.toList(linkedHashSet);
                    }
                }
            }
            linkedHashSet.add("2606:4700:4700::1111");
        }
        return CollectionUtils.toList(linkedHashSet);
    }

    /**
     * Adds a loopback-only SOCKS inbound on mixedPort with no auth, UDP and sniffing. An inbound
     * already tagged mira-mixed-in is left as it is, whatever its port.
     */
    public static void addMixedInbound(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        JSONArray orCreateInbounds = getOrCreateInbounds(config);
        if (findInboundByTag("mira-mixed-in", config) != null) {
            return;
        }
        JSONObject jSONObjectPut = new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls"));
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");
        JSONObject jSONObjectPut2 = new JSONObject().put("auth", "noauth").put("udp", true).put("ip", "127.0.0.1");
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut2, "put(...)");
        JSONObject jSONObjectPut3 = JsonBuilders.objectOf("tag", "mira-mixed-in", "listen", "127.0.0.1").put("port", backendOptions.mixedPort).put("protocol", "socks");
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut3, "put(...)");
        JSONObject jSONObjectPut4 = jSONObjectPut3.put("settings", jSONObjectPut2);
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut4, "put(...)");
        JSONObject jSONObjectPut5 = jSONObjectPut4.put("sniffing", jSONObjectPut);
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut5, "put(...)");
        orCreateInbounds.put(jSONObjectPut5);
    }

    /**
     * Rebuilds "inbounds" without protocol "tun" entries. Non-object entries are dropped too.
     */
    public static void removeTunInbounds(JSONObject config) throws JSONException {
        JSONArray jSONArrayOptJSONArray = config.optJSONArray("inbounds");
        if (jSONArrayOptJSONArray == null) {
            return;
        }
        JSONArray jSONArray = new JSONArray();
        int length = jSONArrayOptJSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null && !Intrinsics.areEqual(jSONObjectOptJSONObject.optString("protocol"), "tun")) {
                Intrinsics.checkNotNull(jSONArray.put(jSONObjectOptJSONObject));
            }
        }
        config.put("inbounds", jSONArray);
    }

    // Mask bit 2 drops the rule, bit 4 drops the DNS inbound tag
    public static void addDnsRoutingRule(XrayConfigBuilder builder, JSONObject config, JSONObject jSONObjectPut, int i) throws JSONException {
        // With mask 14 nothing is inserted. With mask 8, the given rule and the mira-dns-in tag
        // are used.
        JSONObject jSONObject = (i & 2) != 0 ? null : jSONObjectPut;
        String str = (i & 4) != 0 ? null : "mira-dns-in";
        JSONObject jSONObjectOptJSONObject = config.optJSONObject("routing");
        if (jSONObjectOptJSONObject == null) {
            jSONObjectOptJSONObject = new JSONObject();
            config.put("routing", jSONObjectOptJSONObject);
        }
        // A blank or missing domainStrategy becomes "AsIs", and an existing value is kept.
        String strOptString = jSONObjectOptJSONObject.optString("domainStrategy");
        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
        if (StringUtils.isBlank(strOptString)) {
            Intrinsics.checkNotNull(jSONObjectOptJSONObject.put("domainStrategy", "AsIs"));
        }
        JSONArray jSONArrayOptJSONArray = jSONObjectOptJSONObject.optJSONArray("rules");
        if (jSONArrayOptJSONArray == null) {
            jSONArrayOptJSONArray = new JSONArray();
            jSONObjectOptJSONObject.put("rules", jSONArrayOptJSONArray);
        }
        // Nothing is inserted when a rule already routes mira-dns-in to mira-dns-out, so repeated
        // calls add the rule only once.
        if (jSONObject != null && str != null) {
            int length2 = jSONArrayOptJSONArray.length();
            for (int i2 = 0; i2 < length2; i2++) {
                JSONObject jSONObjectOptJSONObject2 = jSONArrayOptJSONArray.optJSONObject(i2);
                if (jSONObjectOptJSONObject2 != null && Intrinsics.areEqual(jSONObjectOptJSONObject2.optString("outboundTag"), "mira-dns-out") && hasStringOrArrayValue(jSONObjectOptJSONObject2, "inboundTag", str)) {
                    return;
                }
            }
            // Prepend the rule so it takes priority
            JSONArray jSONArrayPut = new JSONArray().put(jSONObject);
            int length3 = jSONArrayOptJSONArray.length();
            for (int i3 = 0; i3 < length3; i3++) {
                jSONArrayPut.put(jSONArrayOptJSONArray.opt(i3));
            }
            // Writes back into the same rules array by index instead of replacing it, so the array
            // already stored under "routing" keeps holding the rules. A put past the end extends
            // the array.
            int length4 = jSONArrayPut.length();
            for (int i4 = 0; i4 < length4; i4++) {
                jSONArrayOptJSONArray.put(i4, jSONArrayPut.opt(i4));
            }
        }
    }

    /**
     * Runs only when IPv6 is disabled. It ensures a blackhole outbound tagged mira-ipv6-block and
     * a first rule sending "::/0" to it. An existing outbound with that tag is forced to blackhole
     * with empty settings.
     */
    public static void addIpv6Block(JSONObject config, XrayAndroidOptions backendOptions) throws JSONException {
        if (backendOptions.enableIpv6) {
            return;
        }
        String str = "mira-ipv6-block";
        JSONArray jSONArrayOptJSONArray = config.optJSONArray("outbounds");
        if (jSONArrayOptJSONArray == null) {
            jSONArrayOptJSONArray = new JSONArray();
            config.put("outbounds", jSONArrayOptJSONArray);
        }
        int length = jSONArrayOptJSONArray.length();
        int i = 0;
        while (true) {
            if (i >= length) {
                jSONArrayOptJSONArray.put(JsonBuilders.objectOf("tag", "mira-ipv6-block", "protocol", "blackhole").put("settings", new JSONObject()));
                break;
            }
            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null && Intrinsics.areEqual(jSONObjectOptJSONObject.optString("tag"), str)) {
                jSONObjectOptJSONObject.put("protocol", "blackhole");
                jSONObjectOptJSONObject.put("settings", new JSONObject());
                break;
            }
            i++;
        }
        JSONObject jSONObjectOptJSONObject2 = config.optJSONObject("routing");
        if (jSONObjectOptJSONObject2 == null) {
            jSONObjectOptJSONObject2 = new JSONObject();
            config.put("routing", jSONObjectOptJSONObject2);
        }
        JSONArray jSONArrayOptJSONArray2 = jSONObjectOptJSONObject2.optJSONArray("rules");
        if (jSONArrayOptJSONArray2 == null) {
            jSONArrayOptJSONArray2 = new JSONArray();
            jSONObjectOptJSONObject2.put("rules", jSONArrayOptJSONArray2);
        }
        int length2 = jSONArrayOptJSONArray2.length();
        for (int i2 = 0; i2 < length2; i2++) {
            JSONObject jSONObjectOptJSONObject3 = jSONArrayOptJSONArray2.optJSONObject(i2);
            // The match uses hasStringOrArrayValue, so both "ip": "::/0" and an "ip" array
            // containing "::/0" count.
            if (jSONObjectOptJSONObject3 != null && Intrinsics.areEqual(jSONObjectOptJSONObject3.optString("outboundTag"), str) && hasStringOrArrayValue(jSONObjectOptJSONObject3, "ip", "::/0")) {
                return;
            }
        }
        // Prepend the IPv6 block rule so it takes priority
        JSONObject jSONObjectPut = new JSONObject().put("type", "field").put("ip", new JSONArray().put("::/0")).put("outboundTag", "mira-ipv6-block");
        Intrinsics.checkNotNull(jSONObjectPut);
        // This uses the same in-place rewrite as addDnsRoutingRule. In buildConfig it runs after
        // the DNS rule, so the IPv6 rule ends up first and the DNS rule second.
        JSONArray jSONArrayPut = new JSONArray().put(jSONObjectPut);
        int length3 = jSONArrayOptJSONArray2.length();
        for (int i3 = 0; i3 < length3; i3++) {
            jSONArrayPut.put(jSONArrayOptJSONArray2.opt(i3));
        }
        int length4 = jSONArrayPut.length();
        int i4 = 0;
        while (i4 < length4) {
            Object objOpt2 = jSONArrayPut.opt(i4);
            if (jSONArrayOptJSONArray2.put(i4, objOpt2) != null) {
                i4++;
            } else {
                return;
            }
        }
    }

    public static JSONArray getOrCreateInbounds(JSONObject config) throws JSONException {
        JSONArray jSONArrayOptJSONArray = config.optJSONArray("inbounds");
        if (jSONArrayOptJSONArray != null) {
            return jSONArrayOptJSONArray;
        }
        JSONArray jSONArray = new JSONArray();
        config.put("inbounds", jSONArray);
        return jSONArray;
    }

    /**
     * Returns the first object inbound whose tag equals tag exactly. Returns null when there is no
     * match or no inbounds array.
     */
    public static JSONObject findInboundByTag(String tag, JSONObject config) {
        JSONArray jSONArrayOptJSONArray = config.optJSONArray("inbounds");
        if (jSONArrayOptJSONArray == null) {
            return null;
        }
        int length = jSONArrayOptJSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
            if (jSONObjectOptJSONObject != null && Intrinsics.areEqual(jSONObjectOptJSONObject.optString("tag"), tag)) {
                return jSONObjectOptJSONObject;
            }
        }
        return null;
    }

    /**
     * Returns true when json[key] is the string value, or an array with an element whose string
     * form equals value.
     */
    public static boolean hasStringOrArrayValue(JSONObject json, String key, String value) {
        if (!Intrinsics.areEqual(json.optString(key), value)) {
            JSONArray jSONArrayOptJSONArray = json.optJSONArray(key);
            if (jSONArrayOptJSONArray == null) {
                return false;
            }
            int length = jSONArrayOptJSONArray.length();
            for (int i = 0; i < length; i++) {
                if (Intrinsics.areEqual(jSONArrayOptJSONArray.optString(i), value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An outbound is bypassed only when three things hold: the active profile name is non-blank,
     * the profile name does not match the keyword pattern, and the outbound tag does match it.
     * With a matching or blank profile name, nothing is bypassed.
     */
    public static boolean isBypassedOutbound(JSONObject outbound) {
        String profileName = StringUtils.trim(AppPrefs.getActiveProfileName()).toString();
        if (!StringUtils.isBlank(profileName) && !isTelegramOrYouTube(profileName)) {
            String strOptString = outbound.optString("tag");
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            return isTelegramOrYouTube(strOptString);
        }
        return false;
    }

    /**
     * Strips symbol and surrogate characters such as emoji, collapses whitespace and lower-cases
     * before matching. A keyword must start the text or follow a space, "_" or "-". It must end
     * the text or be followed by one of those or a digit. For example, "srv-tg2" matches and "stg"
     * does not. The patterns are compiled on every call.
     */
    public static boolean isTelegramOrYouTube(String str) {
        Pattern symbols = Pattern.compile("[\\p{So}\\p{Sk}\\p{Cs}]");
        Intrinsics.checkNotNullParameter(str, "input");
        String withoutSymbols = symbols.matcher(str).replaceAll("");
        Pattern whitespace = Pattern.compile("\\s+");
        String collapsed = whitespace.matcher(withoutSymbols).replaceAll(" ");
        String lowerCase = StringUtils.trim(collapsed).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (!StringUtils.isBlank(lowerCase)) {
            Pattern keywords = Pattern.compile("(^|[\\s_-])(tg|telegram|yt|youtube)([\\s_-]|$|\\d)");
            if (keywords.matcher(lowerCase).find() || StringUtils.contains(lowerCase, "телеграм", false) || StringUtils.contains(lowerCase, "ютуб", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves alias spellings of xhttp session keys to their canonical names, removes the aliases,
     * and fills sessionIDTable and sessionIDLength when they are missing or blank. str is the
     * server address used when the settings name no host.
     */
    public static void applyXhttpCompat(String str, JSONObject jSONObject) throws JSONException {
        copyFirstPresentValue(jSONObject, "uplinkHTTPMethod", "uplink_http_method");
        copyFirstPresentValue(jSONObject, "sessionIDPlacement", "sessionIdPlacement", "session_id_placement");
        copyFirstPresentValue(jSONObject, "sessionIDKey", "sessionIdKey", "session_id_key");
        copyFirstPresentValue(jSONObject, "sessionIDTable", "SessionIDTable", "sessionIdTable", "session_id_table");
        copyFirstPresentValue(jSONObject, "sessionIDLength", "SessionIDLength", "sessionIdLength", "session_id_length");
        jSONObject.remove("uplink_http_method");
        jSONObject.remove("sessionIdPlacement");
        jSONObject.remove("session_id_placement");
        jSONObject.remove("sessionIdKey");
        jSONObject.remove("session_id_key");
        jSONObject.remove("SessionIDTable");
        jSONObject.remove("sessionIdTable");
        jSONObject.remove("session_id_table");
        jSONObject.remove("SessionIDLength");
        jSONObject.remove("sessionIdLength");
        jSONObject.remove("session_id_length");
        // "sessionIdFormat" is removed without being copied.
        jSONObject.remove("sessionIdFormat");
        String configHost = normalizeHost(resolveConfigHost(str, jSONObject));
        // The host matches exactly or as a subdomain after normalizeHost, so a port or trailing
        // dot does not prevent the match.
        boolean z = configHost.equals("cdn.twcstorage.ru") || configHost.endsWith(".cdn.twcstorage.ru");
        if (jSONObject.has("sessionIDTable")) {
            String strOptString = jSONObject.optString("sessionIDTable");
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            if (StringUtils.isBlank(strOptString)) {
                jSONObject.put("sessionIDTable", "Base62");
            }
        } else {
            jSONObject.put("sessionIDTable", "Base62");
        }
        if (jSONObject.has("sessionIDLength")) {
            String strOptString2 = jSONObject.optString("sessionIDLength");
            Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
            if (StringUtils.isBlank(strOptString2)) {
                // The default length range depends on the host match: "8-15" for the matching
                // host, "16-32" otherwise.
                jSONObject.put("sessionIDLength", z ? "8-15" : "16-32");
            }
        } else {
            jSONObject.put("sessionIDLength", z ? "8-15" : "16-32");
        }
        // Hosts on the Timeweb storage CDN get a fixed set of xhttp options
        String strResolveConfigHost = resolveConfigHost(str, jSONObject);
        // The host is resolved again after the defaults are set. These values override user
        // settings, including sessionIDLength, and the host is written back normalized, without
        // port or trailing dot.
        if (normalizeHost(strResolveConfigHost).equals("cdn.twcstorage.ru") || normalizeHost(strResolveConfigHost).endsWith(".cdn.twcstorage.ru")) {
            jSONObject.put("host", normalizeHost(strResolveConfigHost));
            jSONObject.put("uplinkHTTPMethod", "OPTIONS");
            jSONObject.put("sessionIDLength", "8-15");
            jSONObject.put("xPaddingObfsMode", true);
            jSONObject.put("xPaddingPlacement", "header");
            jSONObject.put("xPaddingHeader", "X-Request-ID");
            jSONObject.put("xPaddingKey", "X-Request-ID");
            jSONObject.put("xPaddingMethod", "tokenish");
            Log.i("A/XrayTunSupport", "timeweb xhttp compat host=" + strResolveConfigHost + " path=" + jSONObject.optString("path") + " method=" + jSONObject.optString("uplinkHTTPMethod") + " mode=" + jSONObject.optString("mode") + " sessionIDTable=" + jSONObject.optString("sessionIDTable") + " sessionIDLength=" + jSONObject.optString("sessionIDLength") + " xPaddingPlacement=" + jSONObject.optString("xPaddingPlacement") + " xPaddingHeader=" + jSONObject.optString("xPaddingHeader") + " xPaddingKey=" + jSONObject.optString("xPaddingKey"));
        }
    }

    /**
     * Leaves str alone when it already holds a non-blank value. Otherwise it copies the first
     * alias that is present, not JSON null, and non-blank in string form. Aliases are not removed
     * here.
     */
    public static void copyFirstPresentValue(JSONObject jSONObject, String str, String... strArr) throws JSONException {
        if (jSONObject.has(str)) {
            String strOptString = jSONObject.optString(str);
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            if (!StringUtils.isBlank(strOptString)) {
                return;
            }
        }
        for (String str2 : strArr) {
            if (jSONObject.has(str2) && !jSONObject.isNull(str2)) {
                Object objOpt = jSONObject.opt(str2);
                if (objOpt != null && !StringUtils.isBlank(objOpt.toString())) {
                    jSONObject.put(str, objOpt);
                    return;
                }
            }
        }
    }

    /**
     * Returns a trimmed non-empty string from a String, or the first such element of a JSONArray.
     * Anything else gives null.
     */
    public static String firstNonBlankString(Object value) {
        if (value instanceof String) {
            String string = StringUtils.trim((String) value).toString();
            if (string.length() > 0) {
                return string;
            }
            return null;
        }
        if (!(value instanceof JSONArray)) {
            return null;
        }
        int length = ((JSONArray) value).length();
        for (int i = 0; i < length; i++) {
            String strOptString = ((JSONArray) value).optString(i);
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            String string2 = StringUtils.trim(strOptString).toString();
            if (!(string2.length() > 0)) {
                string2 = null;
            }
            if (string2 != null) {
                return string2;
            }
        }
        return null;
    }

    /**
     * Looks up the host in this order: "host" (a string, or the first non-blank array element),
     * then the headers "Host" key, then the headers "host" key, then the fallback str. The result
     * is lower-cased.
     */
    public static String resolveConfigHost(String str, JSONObject jSONObject) {
        Object objOpt = jSONObject.opt("host");
        if (objOpt instanceof String) {
            if (!StringUtils.isBlank((CharSequence) objOpt)) {
                String lowerCase = StringUtils.trim((String) objOpt).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            }
        } else if (objOpt instanceof JSONArray) {
            String strFirstNonBlankString = firstNonBlankString(objOpt);
            if (strFirstNonBlankString != null) {
                String lowerCase2 = strFirstNonBlankString.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return lowerCase2;
            }
        }
        JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("headers");
        String headerHost = jSONObjectOptJSONObject != null ? firstNonBlankString(jSONObjectOptJSONObject.opt("Host")) : null;
        if (headerHost == null) {
            headerHost = jSONObjectOptJSONObject != null ? firstNonBlankString(jSONObjectOptJSONObject.opt("host")) : null;
            if (headerHost == null) {
                headerHost = "";
            }
        }
        if (!StringUtils.isBlank(headerHost)) {
            String lowerCase3 = headerHost.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
            return lowerCase3;
        }
        String lowerCase4 = StringUtils.trim(str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase4, "toLowerCase(...)");
        return lowerCase4;
    }

    /**
     * For example, " Example.COM. " gives "example.com" and "example.com:443" gives "example.com".
     * "2001:db8::1" stays as it is because it has several colons.
     */
    public static String normalizeHost(String str) {
        String lowerCase = StringUtils.trim(str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String removeSuffix = lowerCase;
        // Strip a port from "host:port", but leave bracketed or bare IPv6 addresses alone
        if (!removeSuffix.startsWith("[")) {
            int colons = 0;
            for (int i = 0; i < removeSuffix.length(); i++) {
                if (removeSuffix.charAt(i) == ':') {
                    colons++;
                }
            }
            if (colons == 1) {
                removeSuffix = StringUtils.substringBefore(removeSuffix, ':');
            }
        }
        return StringUtils.removeSuffix(removeSuffix, ".");
    }

    /**
     * Resolves the host part of a DNS address to a numeric string. For a host name this is a
     * blocking lookup. A blank host or a Failure result gives null.
     */
    public static String resolveHostAddress(String str) {
        String host = (String) parseHostPort(str).first;
        if (StringUtils.isBlank(host)) {
            return null;
        }
        Object hostAddress;
        try {
            hostAddress = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable th) {
            hostAddress = ErrorLogger.log(th);
        }
        return (String) (!(hostAddress instanceof Failure) ? hostAddress : null);
    }

    public static HostPort parseHostPort(String str) {
        if (StringUtils.isBlank(str)) {
            return new HostPort("", null);
        }
        String strRemoveSuffix = StringUtils.removeSuffix(StringUtils.removePrefix(StringUtils.trim(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.removePrefix(str, "tcp://"), "udp://"), "https://"), "quic://"), "tcp+local://"), "https+local://"), "quic+local://")).toString(), "["), "]");
        // A bracketed IPv6 host ends at ']'; a bare IPv6 host (several colons) has no port.
        int bracket = strRemoveSuffix.indexOf(']');
        int iLastIndexOf = bracket >= 0 ? bracket + 1 : StringUtils.lastIndexOf(strRemoveSuffix, ':');
        if (bracket < 0 && iLastIndexOf != strRemoveSuffix.indexOf(':')) {
            iLastIndexOf = -1;
        }
        if (iLastIndexOf > 0 && iLastIndexOf != StringUtils.lastIndex(strRemoveSuffix)) {
            String host = strRemoveSuffix.substring(0, bracket >= 0 ? bracket : iLastIndexOf);
            Integer intOrNull = StringUtils.toIntOrNull(strRemoveSuffix.substring(iLastIndexOf + 1));
            return new HostPort(host, intOrNull);
        }
        return new HostPort(strRemoveSuffix, null);
    }

    /**
     * Builds the tun2socks variant. As in buildTunConfig, isTestMode false returns only the config
     * text. Otherwise a SOCKS inbound on mixedPort is added. With enableDnsRouting, a
     * dokodemo-door DNS inbound on localDnsPort is also added, forwarding to the remote DNS host.
     */
    public final XrayPreparedConfig buildConfig(String configJson, boolean isTestMode, XrayAndroidOptions options) {
        try {
            Intrinsics.checkNotNullParameter(configJson, "configJson");
            Intrinsics.checkNotNullParameter(options, "options");
            int localDnsPort = options.localDnsPort;
            boolean enableDnsRouting = options.enableDnsRouting;
            JSONObject jSONObject = new JSONObject(configJson);
            setLogLevel(jSONObject, options);
            normalizeOutbounds(jSONObject);
            if (!isTestMode) {
                configureDns(jSONObject, options);
                addDnsRoutingRule(this, jSONObject, null, 14);
                addIpv6Block(jSONObject, options);
                String string = jSONObject.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return new XrayPreparedConfig(string, null, null);
            }
            removeTunInbounds(jSONObject);
            addMixedInbound(jSONObject, options);
            if (enableDnsRouting) {
                JSONArray orCreateInbounds = getOrCreateInbounds(jSONObject);
                HostPort hostPortParseHostPort = parseHostPort(options.remoteDnsAddress);
                Object host = hostPortParseHostPort.first;
                String str = (String) (StringUtils.isBlank((String) host) ? null : host);
                if (str == null) {
                    str = "1.1.1.1";
                }
                Integer port = (Integer) hostPortParseHostPort.second;
                if ((port != null ? port.intValue() : 0) <= 0) {
                    port = null;
                }
                JSONObject dnsSettings = new JSONObject().put("address", str).put("port", port != null ? port.intValue() : 53).put("network", "tcp,udp");
                JSONObject jSONObjectFindInboundByTag = findInboundByTag("mira-dns-in", jSONObject);
                // An existing mira-dns-in inbound is reused, with its listen address, port,
                // protocol and settings overwritten and sniffing removed.
                if (jSONObjectFindInboundByTag != null) {
                    jSONObjectFindInboundByTag.put("listen", "127.0.0.1");
                    jSONObjectFindInboundByTag.put("port", localDnsPort);
                    jSONObjectFindInboundByTag.put("protocol", "dokodemo-door");
                    jSONObjectFindInboundByTag.put("settings", dnsSettings);
                    jSONObjectFindInboundByTag.remove("sniffing");
                } else {
                    orCreateInbounds.put(JsonBuilders.objectOf("tag", "mira-dns-in", "listen", "127.0.0.1").put("port", localDnsPort).put("protocol", "dokodemo-door").put("settings", dnsSettings));
                }
                JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("outbounds");
                if (jSONArrayOptJSONArray == null) {
                    jSONArrayOptJSONArray = new JSONArray();
                    jSONObject.put("outbounds", jSONArrayOptJSONArray);
                }
                int length = jSONArrayOptJSONArray.length();
                int i = 0;
                while (true) {
                    if (i >= length) {
                        jSONArrayOptJSONArray.put(JsonBuilders.objectOf("tag", "mira-dns-out", "protocol", "dns").put("settings", new JSONObject()));
                        break;
                    }
                    JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                    // Any outbound with protocol "dns" stops the append, whatever its tag.
                    if (jSONObjectOptJSONObject != null && (Intrinsics.areEqual(jSONObjectOptJSONObject.optString("tag"), "mira-dns-out") || Intrinsics.areEqual(jSONObjectOptJSONObject.optString("protocol"), "dns"))) {
                        break;
                    }
                    i++;
                }
            }
            configureDns(jSONObject, options);
            // Mask 8 leaves bits 2 and 4 clear, so the given rule and the mira-dns-in tag are
            // used. When DNS routing is off, the rule is null and only routing defaults are set.
            addDnsRoutingRule(this, jSONObject, enableDnsRouting ? new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("mira-dns-in")).put("outboundTag", "mira-dns-out") : null, 8);
            addIpv6Block(jSONObject, options);
            TunOptions tunOptions = new TunOptions(options.mtu, options.sessionName, resolveDnsServers(options), options.enableIpv6, options.bypassLan);
            // The local DNS port is passed only when DNS routing is on.
            Tun2SocksOptions tun2SocksOptions = new Tun2SocksOptions(options.mtu, options.mixedPort, enableDnsRouting ? Integer.valueOf(localDnsPort) : null, options.enableIpv6, 482);
            String string2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
            return new XrayPreparedConfig(string2, tunOptions, tun2SocksOptions);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds and establishes the VPN interface. Throws IllegalStateException when VPN consent is
     * missing or establish returns null.
     */
    public static ParcelFileDescriptor establishTunInterface(VpnService service, TunOptions tunOptions) {
        Intrinsics.checkNotNullParameter(tunOptions, "tunOptions");
        boolean enableIpv6 = tunOptions.enableIpv6;
        // A non-null intent from prepare means the user has not granted VPN consent yet.
        if (VpnService.prepare(service) != null) {
            throw new IllegalStateException("android: missing vpn permission");
        }
        // All IPv4 traffic is routed into the tunnel. IPv6 is routed only when enabled, and
        // otherwise IPv6 traffic stays outside the tunnel.
        VpnService.Builder builderAddRoute = service.new Builder().setSession(tunOptions.sessionName).setMtu(tunOptions.mtu).addAddress(tunOptions.ipv4Client, 30).addRoute("0.0.0.0", 0);
        if (enableIpv6) {
            builderAddRoute.addAddress(tunOptions.ipv6Client, 126);
            builderAddRoute.addRoute("::", 0);
        }
        // Route exclusion needs API 33, so on older versions LAN ranges stay inside the tunnel.
        // One try covers all exclusions, so a failure skips the remaining ones and is only logged.
        if (tunOptions.bypassLan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("10.0.0.0", 8));
                AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("172.16.0.0", 12));
                AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("192.168.0.0", 16));
                AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("169.254.0.0", 16));
                AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("224.0.0.0", 4));
                if (enableIpv6) {
                    AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("fc00::", 7));
                    AndroidCompat.excludeVpnRoute(builderAddRoute, toIpPrefix("fe80::", 10));
                }
            } catch (Throwable th) {
                ErrorLogger.log(th);
            }
        }
        Intrinsics.checkNotNullExpressionValue(builderAddRoute, "apply(...)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnBuilderCompat.configure(builderAddRoute);
        }
        // Keep the app's own traffic out of the tunnel
        Object result;
        try {
            result = builderAddRoute.addDisallowedApplication(service.getPackageName());
        } catch (Throwable th2) {
            result = ErrorLogger.log(th2);
        }
        // A failure to exclude the app is logged, and the interface is still established.
        Throwable error = ResultCompat.exceptionOrNull(result);
        if (error != null) {
            Log.w("A/XrayTunSupport", "addDisallowedApplication", error);
        }
        // addDnsServer throws IllegalArgumentException for an entry that is not a valid numeric
        // address.
        Iterator it = tunOptions.dnsServers.iterator();
        while (it.hasNext()) {
            builderAddRoute.addDnsServer((String) it.next());
        }
        ParcelFileDescriptor parcelFileDescriptorEstablish = builderAddRoute.establish();
        if (parcelFileDescriptorEstablish == null) {
            throw new IllegalStateException("android: failed to establish tun interface");
        }
        return parcelFileDescriptorEstablish;
    }

    /**
     * getByName parses the literal addresses passed here without a network lookup.
     */
    public static IpPrefix toIpPrefix(String str, int i) throws UnknownHostException {
        InetAddress byName = InetAddress.getByName(str);
        Intrinsics.checkNotNullExpressionValue(byName, "getByName(...)");
        return AndroidCompat.newIpPrefix(byName, i);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
