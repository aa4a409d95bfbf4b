/*
 * Converts proxy share links (vless, vmess, trojan, ss, socks, http(s) and hysteria) from
 * subscription text into a JSON proxy configuration string with log, outbounds and routing
 * sections. convertSubscription filters the text down to links it can build and picks one. It
 * first matches link remarks against the active profile name, then takes the lowest network rank,
 * then the lowest port score, then list position. It hands the chosen link to a per-scheme
 * builder. The trojan, vless and vmess builders pass their query parameters to
 * applyStreamSettings, which picks the transport, fills its settings with many xhttp aliases and
 * defaults, and adds TLS or REALITY through buildTlsSettings. The other static helpers parse
 * queries, remarks, hosts and Base64 vmess bodies, and on bad data they return null, an empty
 * result or the input instead of throwing.
 */
package app.xray;

import app.core.JsonBuilders;
import kotlin.Pair;
import app.util.ListUtils;
import app.bridge.AppPrefs;
import strings.StringUtils;
import strings.TokenIterator;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

public final class ShareLinkConverter {
    /**
     * Parameter names that switch an httpupgrade link to the xhttp transport when any one of them
     * appears as a query key. Both camelCase and snake_case spellings are listed, along with the
     * three download-settings keys and xmux.
     */
    public static final Set xhttpKeys = SetsKt.setOf(new String[]{"downloadSettings", "download", "download_settings", "xmux", "xPaddingBytes", "x_padding_bytes", "xPaddingKey", "x_padding_key", "xPaddingHeader", "x_padding_header", "xPaddingMethod", "x_padding_method", "xPaddingPlacement", "x_padding_placement", "xPaddingObfsMode", "x_padding_obfs_mode", "uplinkHTTPMethod", "uplink_http_method", "sessionIDPlacement", "session_id_placement", "sessionPlacement", "session_placement", "sessionIDKey", "session_id_key", "sessionKey", "session_key", "sessionIDTable", "session_id_table", "sessionIDLength", "session_id_length", "seqPlacement", "seq_placement", "seqKey", "seq_key", "uplinkDataPlacement", "uplink_data_placement", "uplinkDataKey", "uplink_data_key", "uplinkChunkSize", "uplink_chunk_size", "serverMaxHeaderBytes", "server_max_header_bytes", "noGRPCHeader", "no_grpc_header", "noSSEHeader", "no_sse_header", "scMaxEachPostBytes", "sc_max_each_post_bytes", "scMinPostsIntervalMs", "sc_min_posts_interval_ms", "scMaxBufferedPosts", "sc_max_buffered_posts", "scStreamUpServerSecs", "sc_stream_up_server_secs"});
    /**
     * Maps each accepted query spelling of an xhttp option to the single name written into
     * xhttpSettings. Several spellings can share a target: sessionPlacement, session_placement and
     * session_id_placement all become sessionIDPlacement. The table is walked in insertion order,
     * so when two spellings of one option are both present, the later entry here overwrites the
     * earlier one.
     */
    public static final LinkedHashMap xhttpOptionNames = MapsKt.linkedMapOf(new Pair[]{new Pair("xPaddingBytes", "xPaddingBytes"), new Pair("x_padding_bytes", "xPaddingBytes"), new Pair("xPaddingKey", "xPaddingKey"), new Pair("x_padding_key", "xPaddingKey"), new Pair("xPaddingHeader", "xPaddingHeader"), new Pair("x_padding_header", "xPaddingHeader"), new Pair("xPaddingMethod", "xPaddingMethod"), new Pair("x_padding_method", "xPaddingMethod"), new Pair("xPaddingPlacement", "xPaddingPlacement"), new Pair("x_padding_placement", "xPaddingPlacement"), new Pair("xPaddingObfsMode", "xPaddingObfsMode"), new Pair("x_padding_obfs_mode", "xPaddingObfsMode"), new Pair("uplinkHTTPMethod", "uplinkHTTPMethod"), new Pair("uplink_http_method", "uplinkHTTPMethod"), new Pair("sessionIDPlacement", "sessionIDPlacement"), new Pair("session_id_placement", "sessionIDPlacement"), new Pair("sessionPlacement", "sessionIDPlacement"), new Pair("session_placement", "sessionIDPlacement"), new Pair("sessionIDKey", "sessionIDKey"), new Pair("session_id_key", "sessionIDKey"), new Pair("sessionKey", "sessionIDKey"), new Pair("session_key", "sessionIDKey"), new Pair("sessionIDTable", "sessionIDTable"), new Pair("session_id_table", "sessionIDTable"), new Pair("sessionIDLength", "sessionIDLength"), new Pair("session_id_length", "sessionIDLength"), new Pair("seqPlacement", "seqPlacement"), new Pair("seq_placement", "seqPlacement"), new Pair("seqKey", "seqKey"), new Pair("seq_key", "seqKey"), new Pair("uplinkDataPlacement", "uplinkDataPlacement"), new Pair("uplink_data_placement", "uplinkDataPlacement"), new Pair("uplinkDataKey", "uplinkDataKey"), new Pair("uplink_data_key", "uplinkDataKey"), new Pair("uplinkChunkSize", "uplinkChunkSize"), new Pair("uplink_chunk_size", "uplinkChunkSize"), new Pair("serverMaxHeaderBytes", "serverMaxHeaderBytes"), new Pair("server_max_header_bytes", "serverMaxHeaderBytes"), new Pair("noGRPCHeader", "noGRPCHeader"), new Pair("no_grpc_header", "noGRPCHeader"), new Pair("noSSEHeader", "noSSEHeader"), new Pair("no_sse_header", "noSSEHeader"), new Pair("scMaxEachPostBytes", "scMaxEachPostBytes"), new Pair("sc_max_each_post_bytes", "scMaxEachPostBytes"), new Pair("scMinPostsIntervalMs", "scMinPostsIntervalMs"), new Pair("sc_min_posts_interval_ms", "scMinPostsIntervalMs"), new Pair("scMaxBufferedPosts", "scMaxBufferedPosts"), new Pair("sc_max_buffered_posts", "scMaxBufferedPosts"), new Pair("scStreamUpServerSecs", "scStreamUpServerSecs"), new Pair("sc_stream_up_server_secs", "scStreamUpServerSecs")});
    /**
     * Same alias table as xhttpOptionNames plus mode, path, host and domainStrategy.
     * copyExtraParams uses it for JSON objects (the extra parameter and download settings), and
     * values are copied with their JSON types kept rather than converted from strings.
     */
    public static final LinkedHashMap xhttpExtraNames = MapsKt.linkedMapOf(new Pair[]{new Pair("mode", "mode"), new Pair("path", "path"), new Pair("host", "host"), new Pair("domainStrategy", "domainStrategy"), new Pair("domain_strategy", "domainStrategy"), new Pair("xPaddingBytes", "xPaddingBytes"), new Pair("x_padding_bytes", "xPaddingBytes"), new Pair("xPaddingKey", "xPaddingKey"), new Pair("x_padding_key", "xPaddingKey"), new Pair("xPaddingHeader", "xPaddingHeader"), new Pair("x_padding_header", "xPaddingHeader"), new Pair("xPaddingMethod", "xPaddingMethod"), new Pair("x_padding_method", "xPaddingMethod"), new Pair("xPaddingPlacement", "xPaddingPlacement"), new Pair("x_padding_placement", "xPaddingPlacement"), new Pair("xPaddingObfsMode", "xPaddingObfsMode"), new Pair("x_padding_obfs_mode", "xPaddingObfsMode"), new Pair("uplinkHTTPMethod", "uplinkHTTPMethod"), new Pair("uplink_http_method", "uplinkHTTPMethod"), new Pair("sessionIDPlacement", "sessionIDPlacement"), new Pair("session_id_placement", "sessionIDPlacement"), new Pair("sessionPlacement", "sessionIDPlacement"), new Pair("session_placement", "sessionIDPlacement"), new Pair("sessionIDKey", "sessionIDKey"), new Pair("session_id_key", "sessionIDKey"), new Pair("sessionKey", "sessionIDKey"), new Pair("session_key", "sessionIDKey"), new Pair("sessionIDTable", "sessionIDTable"), new Pair("session_id_table", "sessionIDTable"), new Pair("sessionIDLength", "sessionIDLength"), new Pair("session_id_length", "sessionIDLength"), new Pair("seqPlacement", "seqPlacement"), new Pair("seq_placement", "seqPlacement"), new Pair("seqKey", "seqKey"), new Pair("seq_key", "seqKey"), new Pair("uplinkDataPlacement", "uplinkDataPlacement"), new Pair("uplink_data_placement", "uplinkDataPlacement"), new Pair("uplinkDataKey", "uplinkDataKey"), new Pair("uplink_data_key", "uplinkDataKey"), new Pair("uplinkChunkSize", "uplinkChunkSize"), new Pair("uplink_chunk_size", "uplinkChunkSize"), new Pair("serverMaxHeaderBytes", "serverMaxHeaderBytes"), new Pair("server_max_header_bytes", "serverMaxHeaderBytes"), new Pair("noGRPCHeader", "noGRPCHeader"), new Pair("no_grpc_header", "noGRPCHeader"), new Pair("noSSEHeader", "noSSEHeader"), new Pair("no_sse_header", "noSSEHeader"), new Pair("scMaxEachPostBytes", "scMaxEachPostBytes"), new Pair("sc_max_each_post_bytes", "scMaxEachPostBytes"), new Pair("scMinPostsIntervalMs", "scMinPostsIntervalMs"), new Pair("sc_min_posts_interval_ms", "scMinPostsIntervalMs"), new Pair("scMaxBufferedPosts", "scMaxBufferedPosts"), new Pair("sc_max_buffered_posts", "scMaxBufferedPosts"), new Pair("scStreamUpServerSecs", "scStreamUpServerSecs"), new Pair("sc_stream_up_server_secs", "scStreamUpServerSecs")});
    /**
     * Aliases for the endpoint fields of a download-settings object: server and server_port become
     * address and port, while detour and security keep their names.
     */
    public static final LinkedHashMap downloadOptionNames = MapsKt.linkedMapOf(new Pair[]{new Pair("address", "address"), new Pair("server", "address"), new Pair("port", "port"), new Pair("server_port", "port"), new Pair("detour", "detour"), new Pair("security", "security")});

    // Scores the link's port: 80 -> 1, 443 (also the default) -> 3, anything else -> 2.
    public static final int parsePort(String uri) {
        String trimmed = StringUtils.trim(uri).toString();
        // A Base64 vmess body carries its port inside the JSON, so it is read first. When there is
        // no vmess JSON, or its port is not an integer, the port comes from URI parsing instead.
        JSONObject vmess = decodeVmessLink(trimmed);
        String portText;
        Integer parsed;
        int port;
        if (vmess != null && (portText = vmess.optString("port")) != null && (parsed = StringUtils.toIntOrNull(portText)) != null) {
            port = parsed.intValue();
        } else {
            URI link;
            try {
                link = new URI(trimmed);
            } catch (Throwable e) {
                link = null;
            }
            // getPort() is -1 when the link names no port, and an unparseable link gives null;
            // both fall back to 443. For example, a trojan link ending in host:8443 scores 2 and
            // one ending in :80 scores 1.
            if (link != null && link.getPort() > 0) {
                port = link.getPort();
            } else {
                port = 443;
            }
        }
        // convertSubscription keeps the lower score when network ranks are equal, so port 80 links
        // win over other ports and 443 links come last.
        return port != 80 ? port != 443 ? 2 : 3 : 1;
    }

    /**
     * Ranks a link by its transport: the network name is taken per scheme, then mapped to a fixed
     * number. convertSubscription prefers the smallest number, so httpupgrade (30) beats unknown
     * transports (40), kcp (45), tcp or raw (55), ws (80), grpc (85), the h2 family (95) and xhttp
     * or splithttp (100).
     */
    public static final int getNetworkRank(String uri) {
        // Everything before :// is the scheme, lowercased. A string without :// yields an empty
        // scheme and falls to the default, tcp.
        String scheme = StringUtils.substringBefore(uri, "://", "").toLowerCase(Locale.getDefault());
        String network;
        switch (scheme) {
            case "hysteria2":
            case "hysteria":
            case "hy2":
                // The name hysteria matches no case of the ranking switch below, so these links
                // always rank 40.
                network = "hysteria";
                break;
            case "trojan":
            case "vless": {
                URI link;
                try {
                    link = new URI(uri);
                } catch (Throwable e) {
                    link = null;
                }
                // The transport comes from the type query parameter; a missing, blank or
                // unparseable value means tcp.
                String type = link != null ? (String) parseQuery(link.getRawQuery()).get("type") : null;
                network = type != null && !StringUtils.isBlank(type) ? type : "tcp";
                break;
            }
            case "vmess": {
                // A Base64 vmess link names its transport in the JSON net field. Query-style vmess
                // links fall back to the type parameter, the same way vless does.
                JSONObject vmess = decodeVmessLink(uri);
                if (vmess != null) {
                    String net = vmess.optString("net");
                    network = StringUtils.isBlank(net) ? "tcp" : net;
                    break;
                }
                URI link;
                try {
                    link = new URI(uri);
                } catch (Throwable e) {
                    link = null;
                }
                String type = link != null ? (String) parseQuery(link.getRawQuery()).get("type") : null;
                network = type != null && !StringUtils.isBlank(type) ? type : "tcp";
                break;
            }
            default:
                network = "tcp";
                break;
        }
        switch (network.toLowerCase(Locale.getDefault())) {
            case "httpupgrade":
            case "http-upgrade":
                return 30;
            case "websocket":
            case "ws":
                return 80;
            case "h2":
            case "http":
            case "http2":
                return 95;
            case "gun":
            case "grpc":
                return 85;
            case "kcp":
            case "mkcp":
                return 45;
            case "raw":
            case "tcp":
                return 55;
            case "xhttp":
            case "splithttp":
                return 100;
            default:
                return 40;
        }
    }

    /**
     * Copies the recognised keys of a JSON object into xhttp settings under their canonical names,
     * skipping keys that are absent or JSON null. Because the alias table is walked in order,
     * x_padding_bytes=200 in the source overwrites xPaddingBytes=100 when both appear. headers and
     * xmux are copied as whole objects, and only when they hold at least one key. It serves both
     * the main extra object and download-settings objects.
     */
    public static void copyExtraParams(JSONObject target, JSONObject source) throws JSONException {
        for (Object element : xhttpExtraNames.entrySet()) {
            Map.Entry entry = (Map.Entry) element;
            String key = (String) entry.getKey();
            String targetKey = (String) entry.getValue();
            if (source.has(key) && !source.isNull(key)) {
                target.put(targetKey, source.opt(key));
            }
        }
        JSONObject headers = source.optJSONObject("headers");
        if (headers != null && headers.length() > 0) {
            target.put("headers", headers);
        }
        JSONObject xmux = source.optJSONObject("xmux");
        if (xmux != null && xmux.length() > 0) {
            target.put("xmux", xmux);
        }
    }

    /**
     * Builds streamSettings for a proxy outbound from share-link query parameters and writes it
     * into proxyOutbound, replacing any earlier streamSettings. address is the server address: it
     * becomes the fallback TLS server name and the last fallback host in the xhttp host checks.
     * params is only read here, so callers may pass an immutable map.
     */
    public static void applyStreamSettings(JSONObject proxyOutbound, Map params, String address) throws JSONException {
        String rawType = (String) params.get("type");
        // The type is lowercased, so TYPE=WS and type=ws both map to ws. A missing or blank type
        // means tcp.
        String type = rawType != null ? rawType.toLowerCase(Locale.ROOT) : null;
        if (type == null) {
            type = "";
        }
        if (StringUtils.isBlank(type)) {
            type = "tcp";
        }
        JSONObject stream = new JSONObject();
        // An http-upgrade link carrying xhttp-only options is treated as xhttp.
        boolean upgradeAsXhttp = false;
        if (SetsKt.setOf(new String[]{"httpupgrade", "http-upgrade"}).contains(type)) {
            // Any one of these signals is enough: a non-blank mode, an extra value that starts
            // with { after trimming, or any query key listed in xhttpKeys. For example,
            // type=httpupgrade&mode=auto produces an xhttp stream instead of httpupgrade settings.
            String mode = (String) params.get("mode");
            if (!StringUtils.isBlank(mode == null ? "" : mode)) {
                upgradeAsXhttp = true;
            } else {
                String extraRaw = (String) params.get("extra");
                if (StringUtils.startsWith(StringUtils.trim(extraRaw == null ? "" : extraRaw).toString(), "{")) {
                    upgradeAsXhttp = true;
                } else {
                    for (Object key : params.keySet()) {
                        if (xhttpKeys.contains(key)) {
                            upgradeAsXhttp = true;
                            break;
                        }
                    }
                    if (!upgradeAsXhttp) {
                        for (Object key : params.keySet()) {
                            if (SetsKt.setOf(new String[]{"downloadSettings", "download", "download_settings"}).contains(key)) {
                                upgradeAsXhttp = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        String network;
        if (upgradeAsXhttp) {
            network = "xhttp";
        } else {
            // h2, http and http2 are served by the xhttp transport, and the xhttp branch below
            // forces their mode to stream-one. Any unrecognised type becomes tcp.
            switch (type) {
                case "httpupgrade":
                case "http-upgrade":
                    network = "httpupgrade";
                    break;
                case "websocket":
                case "ws":
                    network = "ws";
                    break;
                case "h2":
                case "http":
                case "http2":
                case "xhttp":
                case "splithttp":
                    network = "xhttp";
                    break;
                case "gun":
                case "grpc":
                    network = "grpc";
                    break;
                case "kcp":
                case "mkcp":
                    network = "kcp";
                    break;
                default:
                    network = "tcp";
                    break;
            }
        }
        stream.put("network", network);
        switch (network) {
            case "httpupgrade": {
                JSONObject hu = new JSONObject();
                // path defaults to / when absent or blank, and host is written only when
                // non-blank.
                String path = (String) params.get("path");
                if (path != null && !StringUtils.isBlank(path)) {
                    hu.put("path", path);
                } else {
                    hu.put("path", "/");
                }
                String host = (String) params.get("host");
                if (host != null && !StringUtils.isBlank(host)) {
                    hu.put("host", host);
                }
                stream.put("httpupgradeSettings", hu);
                break;
            }
            case "ws": {
                JSONObject ws = new JSONObject();
                String path = (String) params.get("path");
                if (path != null && !StringUtils.isBlank(path)) {
                    ws.put("path", path);
                } else {
                    ws.put("path", "/");
                }
                String host = (String) params.get("host");
                if (host != null && !StringUtils.isBlank(host)) {
                    // WebSocket receives the host as a Host request header rather than as a host
                    // field.
                    ws.put("headers", new JSONObject().put("Host", host));
                }
                stream.put("wsSettings", ws);
                break;
            }
            case "kcp":
                // kcp gets an empty settings object; the link supplies no kcp options here.
                stream.put("kcpSettings", new JSONObject());
                break;
            case "tcp": {
                JSONObject tcp = new JSONObject().put("header", new JSONObject().put("type", "none"));
                // Without headerType=http, the tcp header type stays none. With it, an http
                // request header is built: host=a.com, b.com, becomes Host ["a.com","b.com"] after
                // trimming and dropping empty pieces, and a non-blank path is wrapped in a
                // one-element array.
                if (Objects.equals(params.get("headerType"), "http")) {
                    JSONObject http = new JSONObject();
                    JSONObject headers = new JSONObject();
                    String hostList = (String) params.get("host");
                    if (hostList != null) {
                        List parts = StringUtils.split(hostList, new String[]{","});
                        ArrayList trimmed = new ArrayList<>(ListUtils.newListCapacity(parts));
                        for (Object part : parts) {
                            trimmed.add(StringUtils.trim((String) part).toString());
                        }
                        ArrayList hosts = new ArrayList<>();
                        for (Object item : trimmed) {
                            if (((String) item).length() > 0) {
                                hosts.add(item);
                            }
                        }
                        headers.put("Host", new JSONArray(hosts));
                    }
                    // The headers object is written even when the link has no host parameter, in
                    // which case it stays empty.
                    http.put("headers", headers);
                    String path = (String) params.get("path");
                    if (path != null && !StringUtils.isBlank(path)) {
                        http.put("path", new JSONArray().put(path));
                    }
                    tcp.put("header", new JSONObject().put("type", "http").put("request", http));
                }
                stream.put("tcpSettings", tcp);
                break;
            }
            case "grpc": {
                JSONObject grpc = new JSONObject();
                String serviceName = (String) params.get("serviceName");
                if (serviceName != null && !StringUtils.isBlank(serviceName)) {
                    grpc.put("serviceName", serviceName);
                }
                String authority = (String) params.get("authority");
                if (authority != null && !StringUtils.isBlank(authority)) {
                    grpc.put("authority", authority);
                }
                // Only the exact lowercase value multi turns on multiMode; any other mode leaves
                // it unset.
                if (Objects.equals(params.get("mode"), "multi")) {
                    grpc.put("multiMode", true);
                }
                stream.put("grpcSettings", grpc);
                break;
            }
            case "xhttp": {
                JSONObject xSet = new JSONObject();
                // This tests the normalized type, not the network, so only the h2 family gets the
                // fixed stream-one mode. Other types copy a non-blank mode as given.
                if (type.equals("h2") || type.equals("http") || type.equals("http2")) {
                    xSet.put("mode", "stream-one");
                } else {
                    String mode = (String) params.get("mode");
                    if (mode != null && !StringUtils.isBlank(mode)) {
                        xSet.put("mode", mode);
                    }
                }
                String path = (String) params.get("path");
                if (path != null && !StringUtils.isBlank(path)) {
                    xSet.put("path", path);
                } else {
                    xSet.put("path", "/");
                }
                String host = (String) params.get("host");
                if (host != null && !StringUtils.isBlank(host)) {
                    xSet.put("host", host);
                }
                // Query values become booleans or integers where they parse as such.
                for (Object element : xhttpOptionNames.entrySet()) {
                    Map.Entry entry = (Map.Entry) element;
                    String key = (String) entry.getKey();
                    String target = (String) entry.getValue();
                    String value = (String) params.get(key);
                    if (value != null && !StringUtils.isBlank(value)) {
                        String lower = value.toLowerCase(Locale.ROOT);
                        Object converted = value;
                        // Conversion order matters. true or false in any letter case become
                        // booleans, then whole integers become Integer, and everything else stays
                        // text. So 1000 is stored as a number while a range such as 100-1000 stays
                        // a string.
                        if (lower.equals("true")) {
                            converted = Boolean.TRUE;
                        } else if (lower.equals("false")) {
                            converted = Boolean.FALSE;
                        } else {
                            Integer number = StringUtils.toIntOrNull(value);
                            if (number != null) {
                                converted = number;
                            }
                        }
                        xSet.put(target, converted);
                    }
                }
                // Values from the extra JSON are applied after the query options, so they replace
                // any query value that has the same canonical name.
                JSONObject extra = parseJsonObject((String) params.get("extra"));
                if (extra != null) {
                    copyExtraParams(xSet, extra);
                    // The download object is looked up under three spellings in a fixed order, and
                    // the first one that is a JSON object wins.
                    JSONObject download = extra.optJSONObject("downloadSettings");
                    if (download == null) {
                        download = extra.optJSONObject("download");
                    }
                    if (download == null) {
                        download = extra.optJSONObject("download_settings");
                    }
                    if (download != null) {
                        putDownloadSettings(xSet, download);
                    }
                }
                // A download-settings object can also arrive as a JSON string in the query, and
                // the first of the three keys whose value parses is used. It is applied after the
                // one from extra and so replaces it, unless it yields no settings at all.
                Iterator keys = ArraysKt.asList(new String[]{"downloadSettings", "download", "download_settings"}).iterator();
                JSONObject queryDownload = null;
                while (keys.hasNext()) {
                    String value = (String) params.get((String) keys.next());
                    queryDownload = value != null ? parseJsonObject(value) : null;
                    if (queryDownload != null) {
                        break;
                    }
                }
                if (queryDownload != null) {
                    putDownloadSettings(xSet, queryDownload);
                }
                // The host used to detect the special CDN domain comes from the xhttp host field,
                // then its headers, then the server address. The port and a trailing dot are
                // stripped before the comparison.
                String firstHost = normalizeHost(resolveHost(address, xSet));
                boolean isLegacyCdn = firstHost.equals("cdn.twcstorage.ru") || firstHost.endsWith(".cdn.twcstorage.ru");
                // sessionIDTable defaults to Base62 when absent or blank. sessionIDLength defaults
                // to 16-32, or to 8-15 when the host is the special CDN domain or one of its
                // subdomains.
                if (xSet.has("sessionIDTable")) {
                    if (StringUtils.isBlank(xSet.optString("sessionIDTable"))) {
                        xSet.put("sessionIDTable", "Base62");
                    }
                } else {
                    xSet.put("sessionIDTable", "Base62");
                }
                if (xSet.has("sessionIDLength")) {
                    if (StringUtils.isBlank(xSet.optString("sessionIDLength"))) {
                        xSet.put("sessionIDLength", isLegacyCdn ? "8-15" : "16-32");
                    }
                } else {
                    xSet.put("sessionIDLength", isLegacyCdn ? "8-15" : "16-32");
                }
                // For that CDN domain, the normalized host and a fixed set of uplink-method,
                // session-length and padding options are written last. They override whatever the
                // link or the extra JSON supplied.
                String resolvedHost = resolveHost(address, xSet);
                String normalizedHost = normalizeHost(resolvedHost);
                if (normalizedHost.equals("cdn.twcstorage.ru") || normalizedHost.endsWith(".cdn.twcstorage.ru")) {
                    xSet.put("host", normalizeHost(resolvedHost));
                    xSet.put("uplinkHTTPMethod", "OPTIONS");
                    xSet.put("sessionIDLength", "8-15");
                    xSet.put("xPaddingObfsMode", true);
                    xSet.put("xPaddingPlacement", "header");
                    xSet.put("xPaddingHeader", "X-Request-ID");
                    xSet.put("xPaddingKey", "X-Request-ID");
                    xSet.put("xPaddingMethod", "tokenish");
                }
                stream.put("xhttpSettings", xSet);
                break;
            }
            default:
                break;
        }
        // security is compared in lowercase. Anything other than tls or reality, including
        // absence, yields security none and no TLS object.
        String security = (String) params.get("security");
        String sec = security != null ? security.toLowerCase(Locale.ROOT) : null;
        if (sec == null) {
            sec = "";
        }
        if (sec.equals("tls")) {
            stream.put("security", "tls");
            stream.put("tlsSettings", buildTlsSettings(address, params));
        } else if (sec.equals("reality")) {
            stream.put("security", "reality");
            // REALITY reuses the TLS builder for server name, insecure flag, fingerprint and ALPN,
            // then adds pbk, sid and spx as publicKey, shortId and spiderX when they are
            // non-blank.
            JSONObject realitySettings = buildTlsSettings(address, params);
            String publicKey = (String) params.get("pbk");
            if (publicKey != null && !StringUtils.isBlank(publicKey)) {
                realitySettings.put("publicKey", publicKey);
            }
            String shortId = (String) params.get("sid");
            if (shortId != null && !StringUtils.isBlank(shortId)) {
                realitySettings.put("shortId", shortId);
            }
            String spiderX = (String) params.get("spx");
            if (spiderX != null && !StringUtils.isBlank(spiderX)) {
                realitySettings.put("spiderX", spiderX);
            }
            stream.put("realitySettings", realitySettings);
        } else {
            stream.put("security", "none");
        }
        proxyOutbound.put("streamSettings", stream);
    }

    /**
     * Builds TLS settings, or the base of REALITY settings, from the sni, insecure, allowInsecure,
     * fp and alpn parameters. Each call returns a new object that callers may extend.
     */
    public static JSONObject buildTlsSettings(String address, Map params) throws JSONException {
        JSONObject tls = new JSONObject();
        String raw = (String) params.get("sni");
        String sniCandidate;
        if (raw != null && !StringUtils.isBlank(raw)) {
            sniCandidate = raw;
        } else if (StringUtils.indexOf(address, ':', 2) < 0) {
            // IPv4 literals get no server name.
            Pattern ipv4Pattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
            sniCandidate = ipv4Pattern.matcher(address).matches() ? null : address;
        } else {
            sniCandidate = null;
        }
        if (sniCandidate != null && !StringUtils.isBlank(sniCandidate)) {
            tls.put("serverName", sniCandidate);
        }
        // Either flag must be exactly 1 to enable allowInsecure; values such as true or 0 leave it
        // off.
        if (Objects.equals(params.get("insecure"), "1") || Objects.equals(params.get("allowInsecure"), "1")) {
            tls.put("allowInsecure", true);
        }
        String fingerprint = (String) params.get("fp");
        // An absent or blank fp falls back to the chrome fingerprint, so fingerprint is always
        // present in the result.
        if (fingerprint == null || StringUtils.isBlank(fingerprint)) {
            fingerprint = "chrome";
        }
        tls.put("fingerprint", fingerprint);
        String alpnRaw = (String) params.get("alpn");
        if (alpnRaw != null && !StringUtils.isBlank(alpnRaw)) {
            // alpn=h2, http/1.1 becomes ["h2","http/1.1"]. Pieces are trimmed and empty ones
            // dropped, so a value made only of commas writes no alpn at all.
            List parts = StringUtils.split(alpnRaw, new String[]{","});
            ArrayList trimmed = new ArrayList<>(ListUtils.newListCapacity(parts));
            for (Object part : parts) {
                trimmed.add(StringUtils.trim((String) part).toString());
            }
            ArrayList alpnList = new ArrayList<>();
            for (Object item : trimmed) {
                if (((String) item).length() > 0) {
                    alpnList.add(item);
                }
            }
            if (alpnList.size() == 1) {
                tls.put("alpn", new JSONArray().put(alpnList.get(0)));
                return tls;
            }
            if (alpnList.size() > 1) {
                JSONArray alpn = new JSONArray();
                for (Object item : alpnList) {
                    alpn.put((String) item);
                }
                tls.put("alpn", alpn);
            }
        }
        return tls;
    }

    /**
     * Returns the display name of a link: the URL-decoded text after the last #, so #My%20Node
     * gives My Node. A # at the very end, or none at all, falls back to the ps field of a Base64
     * vmess body and then to an empty string. urlDecode turns + into a space, so a remark written
     * as A+B reads as A B.
     */
    public static String getRemark(String uri) {
        String trimmed = StringUtils.trim(uri).toString();
        int hashIndex = StringUtils.lastIndexOf(trimmed, '#');
        if (hashIndex >= 0 && hashIndex < trimmed.length() - 1) {
            return urlDecode(trimmed.substring(hashIndex + 1));
        }
        JSONObject vmess = decodeVmessLink(trimmed);
        if (vmess != null) {
            String ps = vmess.optString("ps");
            if (ps != null && !StringUtils.isBlank(ps)) {
                return ps;
            }
        }
        return "";
    }

    /**
     * Accepts a string or a JSON array and returns the first entry that is non-empty after
     * trimming, already trimmed. Array elements that are not strings are read through optString.
     * Any other type, or no usable entry, gives null. resolveHost uses it for host fields and Host
     * headers that may hold one value or a list.
     */
    public static String firstNonEmptyString(Object value) {
        if (value instanceof String) {
            String text = StringUtils.trim((String) value).toString();
            if (text.length() > 0) {
                return text;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String text = StringUtils.trim(array.optString(i)).toString();
                if (text.length() > 0) {
                    return text;
                }
            }
        }
        return null;
    }

    public static boolean isHostOnlyUri(String uri) {
        URI link;
        try {
            link = new URI(uri);
        } catch (Throwable e) {
            link = null;
        }
        if (link == null) {
            return false;
        }
        String host = link.getHost();
        if (host != null && !StringUtils.isBlank(host) && link.getPort() > 0) {
            Set pathValues = SetsKt.setOf(new String[]{"", "/"});
            String rawPath = link.getRawPath();
            return pathValues.contains(rawPath != null ? rawPath : "");
        }
        return false;
    }

    /**
     * Flags remarks that contain tg, telegram, yt or youtube as a separate token, after
     * normalizeRemark has removed symbols and lowercased the text. A token must start the text or
     * follow a space, underscore or hyphen. It must end the text or be followed by one of those or
     * a digit. So TG-2 and yt_fast match, while stg does not. Two further fixed substrings,
     * written as Unicode escapes, also match anywhere in the text. An empty normalized remark
     * never matches.
     */
    public static boolean isTelegramOrYouTube(String remark) {
        String normalized = normalizeRemark(remark);
        if (normalized.length() == 0) {
            return false;
        }
        return Pattern.compile("(^|[\\s_-])(tg|telegram|yt|youtube)([\\s_-]|$|\\d)").matcher(normalized).find() || StringUtils.contains(normalized, "\u0442\u0435\u043b\u0435\u0433\u0440\u0430\u043c", false) || StringUtils.contains(normalized, "\u044e\u0442\u0443\u0431", false);
    }

    /**
     * Canonicalizes a host for comparison: it is trimmed, lowercased, stripped of a port and of
     * one trailing dot. CDN.Host.:443 becomes cdn.host. An unbracketed IPv6 address has several
     * colons and is kept whole, and a bracketed address keeps any port it carries.
     */
    public static String normalizeHost(String host) {
        String result = StringUtils.trim(host).toString().toLowerCase(Locale.ROOT);
        if (!result.startsWith("[")) {
            int count = 0;
            for (int i = 0; i < result.length(); i++) {
                if (result.charAt(i) == ':') {
                    count++;
                }
            }
            // A single colon outside brackets separates a port.
            if (count == 1) {
                result = StringUtils.substringBefore(result, ':');
            }
        }
        return StringUtils.removeSuffix(result, ".");
    }

    /**
     * Removes characters in the Unicode categories So, Sk and Cs, such as emoji and other symbols.
     * It then collapses whitespace runs to one space, trims, and lowercases with the default
     * locale. The result is used for substring matching between remarks and the active profile
     * name, and it is empty if the remark held only symbols and spaces.
     */
    public static String normalizeRemark(String remark) {
        String withoutSymbols = Pattern.compile("[\\p{So}\\p{Sk}\\p{Cs}]").matcher(remark).replaceAll("");
        String collapsed = Pattern.compile("\\s+").matcher(withoutSymbols).replaceAll(" ");
        return StringUtils.trim(collapsed).toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Parses text as a JSON object only when, after trimming, it starts with {. Null input, any
     * other first character and invalid JSON all return null rather than throwing. It is used for
     * the extra and download-settings query values.
     */
    public static JSONObject parseJsonObject(String raw) {
        if (raw == null) {
            return null;
        }
        String text = StringUtils.trim(raw).toString();
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Splits a raw query on & and each pair at =, URL-decoding both sides, into an
     * insertion-ordered map in which a repeated key keeps its last value. Blank pairs and pairs
     * whose = is missing or comes first are skipped, so a=1&&=2&b gives only a. A null or blank
     * query returns Kotlin's empty map, which cannot be modified, so callers that add keys copy it
     * first.
     */
    public static Map parseQuery(String query) {
        if (query != null && !StringUtils.isBlank(query)) {
            Map result = new LinkedHashMap<>();
            for (Object element : StringUtils.split(query, new String[]{"&"})) {
                String pair = (String) element;
                if (StringUtils.isBlank(pair)) {
                    continue;
                }
                int index = StringUtils.indexOf(pair, '=', 6);
                if (index <= 0) {
                    continue;
                }
                String key = urlDecode(pair.substring(0, index));
                result.put(key, urlDecode(pair.substring(index + 1)));
            }
            return result;
        }
        return MapsKt.emptyMap();
    }

    /**
     * Splits URL-encoded user info into a (user, password) pair at the colon. For example,
     * user:p%40ss yields (user, p@ss). Without a colon, the whole text is the user and the
     * password is empty, and null or blank input gives null.
     */
    public static Pair parseUserPass(String raw) {
        if (raw == null || StringUtils.isBlank(raw)) {
            return null;
        }
        // Only percent escapes are decoded here; a '+' stays a plus sign.
        String decoded = urlDecode(raw.replace("+", "%2B"));
        if (decoded == null) {
            return null;
        }
        int index = StringUtils.indexOf(decoded, ':', 6);
        if (index < 0) {
            return new Pair(decoded, "");
        }
        return new Pair(decoded.substring(0, index), decoded.substring(index + 1));
    }

    public static JSONObject decodeVmessLink(String link) {
        if (StringUtils.regionMatches(0, 0, 8, link, "vmess://", true)) {
            String withoutScheme = StringUtils.removePrefix(StringUtils.removePrefix(StringUtils.trim(link).toString(), "vmess://"), "Vmess://");
            String beforeQuery = StringUtils.substringBefore(withoutScheme, "?", withoutScheme);
            String part = StringUtils.substringBefore(beforeQuery, "#", beforeQuery);
            if (!StringUtils.isBlank(part)) {
                // The padding count is (4 - length % 4) % 4: a 10-character body gets 2 padding
                // characters, and a 12-character body gets none.
                String padded = part.concat(StringUtils.padding((4 - part.length() % 4) % 4));
                String json;
                try {
                    json = new String(Base64.decode(padded, 0), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    json = null;
                }
                if (json != null) {
                    try {
                        return new JSONObject(json);
                    } catch (Throwable e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the downloadSettings object from a download JSON. It copies xhttp options through
     * copyExtraParams, then address, port, detour and security under their aliases
     * (server_port=8443 becomes port 8443), then a non-empty tls object. The result replaces any
     * downloadSettings already in the target, but only when it has at least one key.
     */
    public static void putDownloadSettings(JSONObject stream, JSONObject download) throws JSONException {
        JSONObject settings = new JSONObject();
        copyExtraParams(settings, download);
        for (Object element : downloadOptionNames.entrySet()) {
            Map.Entry entry = (Map.Entry) element;
            String key = (String) entry.getKey();
            String target = (String) entry.getValue();
            if (download.has(key) && !download.isNull(key)) {
                settings.put(target, download.opt(key));
            }
        }
        JSONObject tls = download.optJSONObject("tls");
        if (tls != null && tls.length() > 0) {
            settings.put("tls", tls);
        }
        if (settings.length() > 0) {
            stream.put("downloadSettings", settings);
        }
    }

    /**
     * Turns subscription text into one JSON configuration string, or returns null when nothing
     * usable is found. Text starting with { or [ returns null. Entries are trimmed, and empty ones
     * or ones starting with # are dropped. Entries with a known proxy scheme are narrowed to those
     * a builder here handles; http and https are kept only when isHostOnlyUri holds. One entry is
     * chosen and built, and any exception, including the checked JSONException, is rethrown
     * unchecked.
     */
    public static String convertSubscription(String raw) {
        try {
            String text = StringUtils.trim(raw).toString();
            if (StringUtils.startsWith(text, "{") || text.startsWith("[")) {
                return null;
            }
            TokenIterator lineIterator = new TokenIterator(text);
            Iterable allLines;
            if (!lineIterator.hasNext()) {
                allLines = CollectionsKt.emptyList();
            } else {
                Object firstLine = lineIterator.next();
                if (!lineIterator.hasNext()) {
                    allLines = CollectionsKt.listOf(firstLine);
                } else {
                    ArrayList collected = new ArrayList<>();
                    collected.add(firstLine);
                    while (lineIterator.hasNext()) {
                        collected.add(lineIterator.next());
                    }
                    allLines = collected;
                }
            }
            // Entries produced by TokenIterator keep their order; each is trimmed before
            // filtering.
            ArrayList lines = new ArrayList<>(ListUtils.newListCapacity(allLines));
            for (Object line : allLines) {
                lines.add(StringUtils.trim((String) line).toString());
            }
            ArrayList nonComments = new ArrayList<>();
            for (Object element : lines) {
                String line = (String) element;
                if (line.length() > 0 && !line.startsWith("#")) {
                    nonComments.add(element);
                }
            }
            if (nonComments.isEmpty()) {
                return null;
            }
            ArrayList protocolCandidates = new ArrayList<>();
            for (Object element : nonComments) {
                String proto = StringUtils.substringBefore((String) element, "://", "").toLowerCase(Locale.ROOT);
                // This wider set includes schemes such as ssr, tuic, wireguard, naive and ssh. The
                // next filter drops them, because no builder below handles them.
                if (SetsKt.setOf(new String[]{"vless", "vmess", "trojan", "ss", "ssr", "socks", "socks5", "http", "https", "hysteria2", "hy2", "hysteria", "tuic", "wireguard", "wg", "naive", "shadowtls", "ssh"}).contains(proto)) {
                    protocolCandidates.add(element);
                }
            }
            if (protocolCandidates.isEmpty()) {
                return null;
            }
            ArrayList expandedCandidates = new ArrayList<>();
            for (Object element : protocolCandidates) {
                String candidate = (String) element;
                String proto = StringUtils.substringBefore(candidate, "://", "").toLowerCase(Locale.ROOT);
                // http and https pass only as host-only URIs; every other scheme passes when it is
                // in the set of built schemes.
                if (!proto.equals("http") && !proto.equals("https") ? SetsKt.setOf(new String[]{"vless", "vmess", "trojan", "ss", "socks", "socks5", "hysteria2", "hy2", "hysteria"}).contains(proto) : isHostOnlyUri(candidate)) {
                    expandedCandidates.add(element);
                }
            }
            if (expandedCandidates.isEmpty()) {
                return null;
            }
            String chosen;
            // With a single candidate, no remark matching or ranking takes place.
            if (expandedCandidates.size() == 1) {
                chosen = (String) CollectionsKt.first(expandedCandidates);
            } else {
                String activeName = StringUtils.trim(AppPrefs.getActiveProfileName()).toString();
                ArrayList working;
                if (activeName.length() > 0) {
                    // Prefer links whose remark matches the active profile name.
                    working = new ArrayList<>();
                    for (Object element : expandedCandidates) {
                        String remark = getRemark((String) element);
                        if (StringUtils.isBlank(remark)) {
                            continue;
                        }
                        String normalizedRemark = normalizeRemark(remark);
                        String key = normalizeRemark(activeName);
                        // A link matches when its normalized remark contains the normalized
                        // profile name, or the reverse. A profile named Germany matches the remark
                        // "🇩🇪 Germany 1", which normalizes to germany 1. Blank remarks never
                        // match, and a profile name that normalizes to nothing matches no link.
                        if (key.length() == 0 || !StringUtils.contains(normalizedRemark, key, false) && !StringUtils.contains(key, normalizedRemark, false)) {
                            continue;
                        }
                        working.add(element);
                    }
                    // When no remark matches and the profile name itself is not tg- or yt-like,
                    // links whose remarks look like tg or yt are removed. If that removes
                    // everything, all candidates come back.
                    if (working.isEmpty()) {
                        if (!isTelegramOrYouTube(activeName)) {
                            working = new ArrayList<>();
                            for (Object element : expandedCandidates) {
                                if (!isTelegramOrYouTube(getRemark((String) element))) {
                                    working.add(element);
                                }
                            }
                            if (working.isEmpty()) {
                                working = expandedCandidates;
                            }
                        } else {
                            working = expandedCandidates;
                        }
                    }
                } else {
                    working = expandedCandidates;
                }
                // The loop keeps the smallest getNetworkRank. On equal rank it keeps the smaller
                // parsePort score, and on a full tie the candidate later in expandedCandidates
                // replaces the current one. For example, a ws link (80) loses to an httpupgrade
                // link (30), and of two tcp links on ports 80 and 443, the port 80 one wins (score
                // 1 against 3).
                Iterator iterator = working.iterator();
                Object best;
                if (!iterator.hasNext()) {
                    best = null;
                } else {
                    best = iterator.next();
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        String nextUri = (String) next;
                        String bestUri = (String) best;
                        int result = ComparisonsKt.compareValues(Integer.valueOf(getNetworkRank(nextUri)), Integer.valueOf(getNetworkRank(bestUri)));
                        if (result == 0) {
                            result = ComparisonsKt.compareValues(Integer.valueOf(parsePort(nextUri)), Integer.valueOf(parsePort(bestUri)));
                        }
                        if (result == 0) {
                            result = ComparisonsKt.compareValues(Integer.valueOf(expandedCandidates.indexOf(bestUri)), Integer.valueOf(expandedCandidates.indexOf(nextUri)));
                        }
                        if (result < 0) {
                            best = next;
                        }
                    }
                }
                chosen = (String) best;
                if (chosen == null) {
                    chosen = (String) CollectionsKt.first(expandedCandidates);
                }
            }
            // Each builder below leaves buildOutbound null on any missing or invalid field, which
            // makes the method return null.
            String scheme = StringUtils.substringBefore(chosen, "://", "").toLowerCase(Locale.ROOT);
            JSONObject buildOutbound = null;
            switch (scheme) {
                case "trojan": {
                    URI link;
                    try {
                        link = new URI(chosen);
                    } catch (Throwable e) {
                        link = null;
                    }
                    if (link == null) {
                        break;
                    }
                    // getUserInfo returns the percent-decoded user part, which becomes the trojan
                    // password. A missing or blank password, a blank host or no explicit port
                    // rejects the link.
                    String secret = link.getUserInfo();
                    String password = secret != null ? StringUtils.trim(secret).toString() : null;
                    if (password == null) {
                        password = "";
                    }
                    if (StringUtils.isBlank(password)) {
                        break;
                    }
                    String remoteHost = link.getHost();
                    String address = remoteHost != null ? StringUtils.trim(remoteHost).toString() : null;
                    if (address == null) {
                        address = "";
                    }
                    if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                        break;
                    }
                    int port = link.getPort();
                    Map query = parseQuery(link.getRawQuery());
                    // The query map is copied because parseQuery may return an immutable empty map
                    // and security is added here. Trojan defaults to TLS when the link names no
                    // security.
                    LinkedHashMap mutable = new LinkedHashMap<>(query);
                    CharSequence security = (CharSequence) mutable.get("security");
                    if (security == null || StringUtils.isBlank(security)) {
                        mutable.put("security", "tls");
                    }
                    JSONObject server = new JSONObject().put("address", address).put("port", port).put("password", password);
                    String flow = (String) mutable.get("flow");
                    if (flow != null && !StringUtils.isBlank(flow)) {
                        server.put("flow", flow);
                    }
                    JSONObject settings = new JSONObject().put("servers", new JSONArray().put(server));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "trojan").put("settings", settings);
                    applyStreamSettings(buildOutbound, mutable, address);
                    break;
                }
                case "ss": {
                    // The fragment (remark) is removed before parsing. Only the @ form also cuts
                    // its host part at ? and /.
                    String afterScheme = StringUtils.substringAfter(chosen, "ss://");
                    String body = StringUtils.substringBefore(afterScheme, "#", afterScheme);
                    String method;
                    String password;
                    String address;
                    int port;
                    if (StringUtils.contains(body, "@", false)) {
                        // Base64 "method:password" before '@', plain host:port after it.
                        String userInfo = StringUtils.substringBefore(body, "@", body);
                        // A path or plugin query after the port is not part of host:port.
                        String hostPort = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substringAfter(body, "@"), '?'), '/');
                        String padded = userInfo.concat(StringUtils.padding((4 - userInfo.length() % 4) % 4));
                        String creds;
                        try {
                            // The user part is Base64-decoded and then split at a colon. A decode
                            // failure, or a colon that is missing or at the start, rejects the
                            // link.
                            creds = new String(Base64.decode(padded, 10), StandardCharsets.UTF_8);
                        } catch (Throwable e) {
                            creds = null;
                        }
                        Pair parts;
                        int index;
                        if (creds != null && (index = StringUtils.indexOf(creds, ':', 6)) > 0) {
                            parts = new Pair(creds.substring(0, index), creds.substring(index + 1));
                        } else {
                            parts = null;
                        }
                        if (parts == null) {
                            break;
                        }
                        method = (String) parts.getFirst();
                        password = (String) parts.getSecond();
                        // The port is taken after the last colon and the address before it, with
                        // surrounding brackets removed. So [::1]:8388 gives address ::1 and port
                        // 8388, and a non-numeric port rejects the link.
                        address = StringUtils.removeSurroundingChars(StringUtils.substringBeforeLast(hostPort, ":"), '[', ']');
                        Integer parsedPort = StringUtils.toIntOrNull(StringUtils.substringAfterLast(hostPort, ":"));
                        if (parsedPort == null) {
                            break;
                        }
                        port = parsedPort;
                    } else {
                        // The whole "method:password@host:port" is Base64.
                        String padded = body.concat(StringUtils.padding((4 - body.length() % 4) % 4));
                        String decodedLink;
                        try {
                            decodedLink = new String(Base64.decode(padded, 0), StandardCharsets.UTF_8);
                        } catch (Throwable e) {
                            decodedLink = null;
                        }
                        if (decodedLink == null || !StringUtils.contains(decodedLink, "@", false)) {
                            break;
                        }
                        // The decoded text is split at its last @, so a password containing @
                        // stays intact. The credentials are then split at a colon into method and
                        // password.
                        String credentials = StringUtils.substringBeforeLast(decodedLink, "@");
                        String hostPort = StringUtils.substringAfterLast(decodedLink, "@");
                        int index = StringUtils.indexOf(credentials, ':', 6);
                        if (index <= 0) {
                            break;
                        }
                        method = credentials.substring(0, index);
                        password = credentials.substring(index + 1);
                        address = StringUtils.removeSurroundingChars(StringUtils.substringBeforeLast(hostPort, ":"), '[', ']');
                        Integer parsedPort = StringUtils.toIntOrNull(StringUtils.substringAfterLast(hostPort, ":"));
                        if (parsedPort == null) {
                            break;
                        }
                        port = parsedPort;
                    }
                    // Shadowsocks outbounds carry only the server entry and no streamSettings.
                    JSONObject server = new JSONObject().put("address", address).put("port", port).put("method", method).put("password", password);
                    JSONObject settings = new JSONObject().put("servers", new JSONArray().put(server));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "shadowsocks").put("settings", settings);
                    break;
                }
                case "http":
                case "https": {
                    // Only URIs with a host, an explicit port and an empty or / path are built
                    // into HTTP proxy outbounds.
                    if (!isHostOnlyUri(chosen)) {
                        break;
                    }
                    URI link;
                    try {
                        link = new URI(chosen);
                    } catch (Throwable e) {
                        link = null;
                    }
                    if (link == null) {
                        break;
                    }
                    String host = link.getHost();
                    String address = host != null ? StringUtils.trim(host).toString() : null;
                    if (address == null) {
                        address = "";
                    }
                    if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                        break;
                    }
                    int port = link.getPort();
                    JSONObject server = new JSONObject().put("address", address).put("port", port);
                    // The raw user info is passed so that parseUserPass can protect + before
                    // decoding. A link without user info gets no users array.
                    Pair userPass = parseUserPass(link.getRawUserInfo());
                    if (userPass != null) {
                        server.put("users", new JSONArray().put(new JSONObject().put("user", userPass.getFirst()).put("pass", userPass.getSecond())));
                    }
                    JSONObject settings = new JSONObject().put("servers", new JSONArray().put(server));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "http").put("settings", settings);
                    break;
                }
                case "socks":
                case "socks5": {
                    URI link;
                    try {
                        link = new URI(chosen);
                    } catch (Throwable e) {
                        link = null;
                    }
                    if (link == null) {
                        break;
                    }
                    String host = link.getHost();
                    String address = host != null ? StringUtils.trim(host).toString() : null;
                    if (address == null) {
                        address = "";
                    }
                    if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                        break;
                    }
                    int port = link.getPort();
                    // Same shape as the http builder but without the host-only requirement, so any
                    // path on a socks link is ignored.
                    JSONObject server = new JSONObject().put("address", address).put("port", port);
                    Pair userPass = parseUserPass(link.getRawUserInfo());
                    if (userPass != null) {
                        server.put("users", new JSONArray().put(new JSONObject().put("user", userPass.getFirst()).put("pass", userPass.getSecond())));
                    }
                    JSONObject settings = new JSONObject().put("servers", new JSONArray().put(server));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "socks").put("settings", settings);
                    break;
                }
                case "hysteria2":
                case "hysteria":
                case "hy2": {
                    URI link;
                    try {
                        link = new URI(chosen);
                    } catch (Throwable e) {
                        link = null;
                    }
                    if (link == null) {
                        break;
                    }
                    // All three scheme spellings produce a version 2 hysteria outbound. A
                    // non-blank user part becomes the auth string, and an empty one is allowed.
                    String user = link.getUserInfo();
                    String auth = user != null ? StringUtils.trim(user).toString() : null;
                    if (auth == null) {
                        auth = "";
                    }
                    String host = link.getHost();
                    String address = host != null ? StringUtils.trim(host).toString() : null;
                    if (address == null) {
                        address = "";
                    }
                    if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                        break;
                    }
                    int port = link.getPort();
                    Map qMap = parseQuery(link.getRawQuery());
                    JSONObject settings = new JSONObject().put("address", address).put("port", port).put("version", 2);
                    JSONObject hyst = new JSONObject().put("version", 2);
                    if (!StringUtils.isBlank(auth)) {
                        hyst.put("auth", auth);
                    }
                    JSONObject streamSettings = new JSONObject().put("network", "hysteria").put("hysteriaSettings", hyst);
                    // TLS is always enabled here, and buildTlsSettings handles the query's sni,
                    // insecure, fp and alpn.
                    streamSettings.put("security", "tls");
                    streamSettings.put("tlsSettings", buildTlsSettings(address, qMap));
                    String obfsPassword = (String) qMap.get("obfs-password");
                    if (obfsPassword == null || StringUtils.isBlank(obfsPassword)) {
                        obfsPassword = null;
                    }
                    if (Objects.equals(qMap.get("obfs"), "salamander") && obfsPassword != null && !StringUtils.isBlank(obfsPassword)) {
                        JSONObject mask = new JSONObject().put("type", "salamander").put("settings", new JSONObject().put("password", obfsPassword));
                        streamSettings.put("finalmask", new JSONObject().put("udp", new JSONArray().put(mask)));
                    }
                    // This builder writes streamSettings itself instead of calling
                    // applyStreamSettings, so the query's type and security parameters are not
                    // consulted.
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "hysteria").put("settings", settings).put("streamSettings", streamSettings);
                    break;
                }
                case "vless": {
                    URI link;
                    try {
                        link = new URI(chosen);
                    } catch (Throwable e) {
                        link = null;
                    }
                    if (link == null) {
                        break;
                    }
                    // The id is the decoded user part. encryption defaults to none, and a
                    // non-blank flow is added to the same user object.
                    String userInfo = link.getUserInfo();
                    String id = userInfo != null ? StringUtils.trim(userInfo).toString() : null;
                    if (id == null) {
                        id = "";
                    }
                    if (StringUtils.isBlank(id)) {
                        break;
                    }
                    String host = link.getHost();
                    String address = host != null ? StringUtils.trim(host).toString() : null;
                    if (address == null) {
                        address = "";
                    }
                    if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                        break;
                    }
                    int port = link.getPort();
                    Map params = parseQuery(link.getRawQuery());
                    JSONObject user = new JSONObject().put("id", id);
                    String encryption = (String) params.get("encryption");
                    if (encryption == null || StringUtils.isBlank(encryption)) {
                        encryption = "none";
                    }
                    // JSONObject.put returns the same object, so user and userWithEncryption refer
                    // to one JSON object.
                    JSONObject userWithEncryption = user.put("encryption", encryption);
                    String flow = (String) params.get("flow");
                    if (flow != null && !StringUtils.isBlank(flow)) {
                        userWithEncryption.put("flow", flow);
                    }
                    JSONObject settings = new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", address).put("port", port).put("users", new JSONArray().put(userWithEncryption))));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "vless").put("settings", settings);
                    applyStreamSettings(buildOutbound, params, address);
                    break;
                }
                case "vmess": {
                    // A vmess link containing both ? and & is read as a URI whose query holds id,
                    // alterId, encryption and the stream parameters. Any other vmess link is
                    // decoded as a Base64 JSON body.
                    if (StringUtils.contains(chosen, "?", false) && StringUtils.contains(chosen, "&", false)) {
                        // Query-style vmess link.
                        URI link;
                        try {
                            link = new URI(chosen);
                        } catch (Throwable e) {
                            link = null;
                        }
                        if (link == null) {
                            break;
                        }
                        String host = link.getHost();
                        String address = host != null ? StringUtils.trim(host).toString() : null;
                        if (address == null) {
                            address = "";
                        }
                        if (StringUtils.isBlank(address) || link.getPort() <= 0) {
                            break;
                        }
                        int port = link.getPort();
                        Map params = parseQuery(link.getRawQuery());
                        String id = (String) params.get("id");
                        if (id == null || StringUtils.isBlank(id)) {
                            break;
                        }
                        JSONObject user = new JSONObject().put("id", id);
                        String alterIdText = (String) params.get("alterId");
                        Integer parsedAlterId;
                        int alterId;
                        // alterId defaults to 0 when missing or not an integer. The encryption
                        // parameter becomes the user's security, defaulting to auto.
                        if (alterIdText != null && (parsedAlterId = StringUtils.toIntOrNull(alterIdText)) != null) {
                            alterId = parsedAlterId;
                        } else {
                            alterId = 0;
                        }
                        JSONObject userWithAlterId = user.put("alterId", alterId);
                        String security = (String) params.get("encryption");
                        if (security == null || StringUtils.isBlank(security)) {
                            security = "auto";
                        }
                        JSONObject userWithSecurity = userWithAlterId.put("security", security);
                        JSONObject settings = new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", address).put("port", port).put("users", new JSONArray().put(userWithSecurity))));
                        buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "vmess").put("settings", settings);
                        applyStreamSettings(buildOutbound, params, address);
                        break;
                    }
                    // Base64 JSON vmess link.
                    String afterScheme = StringUtils.substringAfter(chosen, "vmess://");
                    String beforeQuery = StringUtils.substringBefore(afterScheme, "?", afterScheme);
                    String body = StringUtils.substringBefore(beforeQuery, "#", beforeQuery);
                    String padded = body.concat(StringUtils.padding((4 - body.length() % 4) % 4));
                    String decoded;
                    try {
                        decoded = new String(Base64.decode(padded, 0), StandardCharsets.UTF_8);
                    } catch (Throwable e) {
                        decoded = null;
                    }
                    if (decoded == null) {
                        break;
                    }
                    JSONObject root;
                    try {
                        root = new JSONObject(decoded);
                    } catch (Throwable e) {
                        root = null;
                    }
                    if (root == null) {
                        break;
                    }
                    // add, port and id are required. optString gives an empty string for missing
                    // fields, which the blank checks reject, and a non-integer port also rejects
                    // the link.
                    String address = root.optString("add");
                    if (StringUtils.isBlank(address)) {
                        break;
                    }
                    Integer parsedPort = StringUtils.toIntOrNull(root.optString("port"));
                    if (parsedPort == null) {
                        break;
                    }
                    int port = parsedPort;
                    String uuid = root.optString("id");
                    if (StringUtils.isBlank(uuid)) {
                        break;
                    }
                    String net = root.optString("net");
                    String netType = StringUtils.isBlank(net) ? "tcp" : net;
                    // aid is preferred, then alterId, then 0; scy becomes the user's security,
                    // defaulting to auto.
                    JSONObject user = new JSONObject().put("id", uuid).put("alterId", root.optInt("aid", root.optInt("alterId", 0)));
                    String scy = root.optString("scy");
                    JSONObject userWithSecurity = user.put("security", StringUtils.isBlank(scy) ? "auto" : scy);
                    JSONObject settings = new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", address).put("port", port).put("users", new JSONArray().put(userWithSecurity))));
                    buildOutbound = JsonBuilders.jsonObjectOf("tag", "proxy", "protocol", "vmess").put("settings", settings);
                    // Translate the JSON fields into share-link query parameters.
                    Map params = new LinkedHashMap<>();
                    params.put("type", netType);
                    // For grpc, the JSON type becomes mode, path becomes serviceName and host
                    // becomes authority. For kcp, type and path become headerType and seed. Other
                    // networks use type as headerType and copy host and path. Empty strings from
                    // missing fields do no harm, because applyStreamSettings treats blank values
                    // as absent.
                    if (netType.equals("grpc")) {
                        params.put("mode", root.optString("type"));
                        params.put("serviceName", root.optString("path"));
                        params.put("authority", root.optString("host"));
                    } else if (netType.equals("kcp")) {
                        params.put("headerType", root.optString("type"));
                        params.put("seed", root.optString("path"));
                    } else {
                        params.put("headerType", root.optString("type"));
                        params.put("host", root.optString("host"));
                        params.put("path", root.optString("path"));
                    }
                    String tls = root.optString("tls");
                    // A tls value of tls in any letter case, or 1, enables TLS. Any other value
                    // leaves security unset, which applyStreamSettings turns into none.
                    if (StringUtils.equalsIgnoreCase(tls, "tls") || Objects.equals(tls, "1")) {
                        params.put("security", "tls");
                    }
                    params.put("sni", root.optString("sni"));
                    params.put("fp", root.optString("fp"));
                    params.put("alpn", root.optString("alpn"));
                    String insecure = root.optString("insecure");
                    if (Objects.equals(insecure, "1")) {
                        params.put("insecure", "1");
                    } else if (Objects.equals(insecure, "0")) {
                        params.put("insecure", "0");
                    }
                    applyStreamSettings(buildOutbound, params, address);
                    break;
                }
                default:
                    break;
            }
            if (buildOutbound == null) {
                return null;
            }
            // The output holds a warning log level, the single outbound tagged proxy, and AsIs as
            // the routing domain strategy.
            JSONArray outbounds = new JSONArray().put(buildOutbound);
            return new JSONObject().put("log", new JSONObject().put("loglevel", "warning")).put("outbounds", outbounds).put("routing", new JSONObject().put("domainStrategy", "AsIs")).toString();
        } catch (Throwable thrown) {
            // Exceptions from JSON building, including the checked JSONException, reach the caller
            // as the same exception object.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes percent escapes as UTF-8 and turns + into a space. On any failure, such as a
     * malformed %zz escape, the input is returned unchanged, and null input comes back as null.
     */
    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Throwable e) {
            return value;
        }
    }

    /**
     * Chooses the host an xhttp stream presents, lowercased. It takes a non-blank host string
     * (trimmed), else the first non-empty entry of a host array, else the Host header and then the
     * host header, else the trimmed server address. For example, a host array [" ", "Front.Host"]
     * gives front.host.
     */
    public static String resolveHost(String address, JSONObject stream) {
        Object host = stream.opt("host");
        if (host instanceof String) {
            if (!StringUtils.isBlank((CharSequence) host)) {
                return StringUtils.trim((String) host).toString().toLowerCase(Locale.ROOT);
            }
        } else if (host instanceof JSONArray) {
            String fromArray = firstNonEmptyString(host);
            if (fromArray != null) {
                return fromArray.toLowerCase(Locale.ROOT);
            }
        }
        JSONObject headers = stream.optJSONObject("headers");
        String headerHost;
        if (headers != null) {
            headerHost = firstNonEmptyString(headers.opt("Host"));
            if (headerHost == null) {
                headerHost = firstNonEmptyString(headers.opt("host"));
            }
        } else {
            headerHost = null;
        }
        if (headerHost == null) {
            headerHost = "";
        }
        if (!StringUtils.isBlank(headerHost)) {
            return headerHost.toLowerCase(Locale.ROOT);
        }
        return StringUtils.trim(address).toString().toLowerCase(Locale.ROOT);
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the caller needs no throws
        // clause. The cast is unchecked and has no effect at runtime, so the original exception
        // object is thrown as it is.
        throw (T) thrown;
    }
}
