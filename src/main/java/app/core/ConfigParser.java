/*
 * Builds XrayAndroidOptions from an optional JSON config string, giving each missing or blank text
 * field a default, turning booleans and numbers into options, and clamping ports and MTU into
 * fixed ranges. A null or blank config yields the fallback options made from sessionName and 2047.
 * A Throwable while parsing goes to ErrorLogger.log, and when ResultCompat finds an exception in
 * that result the same fallback is returned.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import app.xray.XrayAndroidOptions;

import app.result.ResultCompat;
import strings.StringUtils;

import org.json.JSONObject;
import kotlin.ranges.RangesKt;

public abstract class ConfigParser {

    public static XrayAndroidOptions parseConfig(String config, String sessionName) {
        Intrinsics.checkNotNullParameter(sessionName, "sessionName");
        if (config == null || StringUtils.isBlank(config)) {
            return new XrayAndroidOptions(sessionName, 2047);
        }
        Object parsedConfig;
        try {
            JSONObject json = new JSONObject(config);
            // optString gives an empty string for a missing key, so the isBlank check covers both
            // missing and blank values.
            String logLevelValue = json.optString("log-level");
            if (StringUtils.isBlank(logLevelValue)) {
                logLevelValue = "warning";
            }
            String logLevel = logLevelValue;

            String remoteDnsValue = json.optString("remote-dns-address");
            if (StringUtils.isBlank(remoteDnsValue)) {
                remoteDnsValue = "tcp://1.1.1.1";
            }
            String remoteDns = remoteDnsValue;

            String directDnsValue = json.optString("direct-dns-address");
            if (StringUtils.isBlank(directDnsValue)) {
                directDnsValue = "1.1.1.1";
            }
            String directDns = directDnsValue;

            // optBoolean falls back when the key is missing or not a boolean: fake DNS then stays
            // off and DNS routing on.
            boolean enableFakeDns = json.optBoolean("enable-fake-dns", false);
            boolean enableDnsRouting = json.optBoolean("enable-dns-routing", true);

            // Out-of-range numbers are clamped, not rejected: a mixed-port of 70000 becomes 65535
            // and an mtu of 1000 becomes 1280. IPv6 stays enabled unless ipv6-mode is exactly
            // ipv4_only.
            return new XrayAndroidOptions(
                    logLevel,
                    remoteDns,
                    directDns,
                    RangesKt.coerceIn(json.optInt("mixed-port", 2334), 1, 65535),
                    RangesKt.coerceIn(json.optInt("local-dns-port", 6450), 1, 65535),
                    RangesKt.coerceIn(json.optInt("mtu", 1500), 1280, 9000),
                    json.optBoolean("strict-route", true),
                    json.optBoolean("bypass-lan", false),
                    enableDnsRouting,
                    enableFakeDns,
                    !Intrinsics.areEqual(json.optString("ipv6-mode"), "ipv4_only"),
                    sessionName
            );
        } catch (Throwable error) {
            parsedConfig = ErrorLogger.log(error);
        }
        // Reached only after the catch block, because the try block returns directly on success.
        Throwable exception = ResultCompat.exceptionOrNull(parsedConfig);
        return exception == null ? (XrayAndroidOptions)parsedConfig : new XrayAndroidOptions(sessionName, 2047);
    }

}
