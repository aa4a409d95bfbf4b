/*
 * Implements XrayCore on libv2ray, reached through CoreEnvironment's holders and reflective calls
 * on the Libv2ray class. Most entry points check the backend holder and run the one-time core
 * setup. They then read an Xray config, normalize its outbounds with the current options, and
 * build either a TUN config or a delay-test config. activeConfig carries the parsed options
 * between calls. queryBridge, setLogLevel and createTunnel dereference it, so it must be set
 * before them. startTunnel replaces it with options parsed for a delay test.
 */
package app.xray;

import app.bridge.AppPrefs;
import app.core.ConfigParser;
import app.core.ErrorLogger;
import app.core.OutboundConverter;

import strings.StringUtils;
import tunnel.TunnelHandle;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import libv2ray.Libv2ray;

import org.json.JSONException;
import kotlin.io.CloseableKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Xray backend on top of libv2ray. Reload, outbound switching and URL tests are not supported.
 */
public final class Libv2rayBackend implements XrayCore {
    /**
     * Guard run before core work; a null from lazyBackend means the library cannot be used.
     */
    public static void ensureBackendAvailable() {
        if (CoreEnvironment.lazyBackend.get() == null) {
            throw new UnsupportedOperationException("libv2ray backend unavailable. Add libv2ray.aar from https://github.com/2dust/AndroidLibXrayLite/releases to android/app/libs (remove libXray AAR to avoid native symbol conflicts).");
        }
    }

    /**
     * Options from the latest queryBridge, setLogLevel or startTunnel call.
     */
    public XrayAndroidOptions activeConfig;

    @Override
    public void invokeBridge(String configPath, String backendOptionsJson) {
        ensureBackendAvailable();
        // Uses the application instance as context; initCoreEnv returns at once after a successful
        // first run.
        CoreEnvironment.initCoreEnv(Application.instance);
        if (CoreEnvironment.lazyBackend.get() != null) {
            // Tries CheckVersionX under either name and stops at the first success; a failure is
            // only logged and does not stop the build below.
            for (String method : CollectionsKt.listOf("CheckVersionX", "checkVersionX")) {
                try {
                    Libv2ray.class.getMethod(method).invoke(null);
                    break;
                } catch (Throwable error) {
                    // Non-fatal.
                    ErrorLogger.log(error);
                }
            }
        }
        String source = FilesKt.readText(new File(configPath), Charsets.UTF_8);
        String normalized = OutboundConverter.normalizeOutbounds(source, activeConfig);
        // The built config is discarded, so this call only proves the file can be read, normalized
        // and built; any failure there propagates.
        XrayConfigBuilder.INSTANCE.buildTunConfig(normalized, false, activeConfig);
    }

    @Override
    public String queryBridge(String path, String optionsJson) {
        // Re-parses the options but keeps the current session name, then returns the built TUN
        // config JSON without starting anything.
        activeConfig = ConfigParser.parseConfig(optionsJson, activeConfig.sessionName);
        String source = FilesKt.readText(new File(path), Charsets.UTF_8);
        String normalized = OutboundConverter.normalizeOutbounds(source, activeConfig);
        XrayPreparedConfig config = XrayConfigBuilder.INSTANCE.buildTunConfig(normalized, false, activeConfig);
        return config.configJson;
    }

    @Override
    public TunnelEngine createTunnel(String configContent, XrayVpnService service) {
        ensureBackendAvailable();
        // The controller is fetched only when the backend holder is non-null.
        Object controller = CoreEnvironment.lazyBackend.get() != null ? CoreEnvironment.lazyController.get() : null;
        if (controller == null) throw new IllegalStateException("libv2ray CoreController unavailable");
        String profileName = AppPrefs.getActiveProfileName();
        // Mask 2047 keeps the current ports, so the zeros are ignored. A blank active profile name
        // falls back to the current session name.
        XrayAndroidOptions options = XrayAndroidOptions.copy(activeConfig, 0, 0, StringUtils.isBlank(profileName) ? activeConfig.sessionName : profileName, 2047);
        String normalized = OutboundConverter.normalizeOutbounds(configContent, options);
        XrayPreparedConfig requested = XrayConfigBuilder.INSTANCE.buildTunConfig(normalized, true, options);
        // The controller must be a CoreReflector, or the cast throws ClassCastException; the
        // handle receives the built config and the service.
        return new TunnelHandle((CoreReflector) controller, requested, service);
    }

    /**
     * Measures the outbound delay through libv2ray; returns null when the controller is
     * unavailable or already running, or when no delay could be measured.
     */
    @Override
    public Integer startTunnel(int timeoutMs, String configPath, String optionsJson, String url) throws IOException, JSONException {
        ensureBackendAvailable();
        CoreEnvironment.initCoreEnv(Application.instance);
        CoreReflector controller = CoreEnvironment.lazyBackend.get() != null ? (CoreReflector) CoreEnvironment.lazyController.get() : null;
        // Returns null while the controller reports a running core.
        if (controller == null || controller.isRunning()) return null;

        // Replaces the shared options with ones parsed under a fixed delay-test session name.
        activeConfig = ConfigParser.parseConfig(optionsJson, "mira-delay-test");

        // Pick two free local ports.
        ServerSocket socksSocket = new ServerSocket(0);
        int socksPort;
        try {
            socksSocket.setReuseAddress(true);
            socksPort = socksSocket.getLocalPort();
        } catch (Throwable error) {
            // closeFinally closes the socket and attaches any close failure to the original error,
            // which is then rethrown.
            CloseableKt.closeFinally(socksSocket, error);
            throw error;
        }
        // Binding port 0 lets the system pick a free port; the socket is closed as soon as the
        // port is read, so the port is no longer held when the config below uses it.
        socksSocket.close();
        ServerSocket apiSocket = new ServerSocket(0);
        int apiPort;
        try {
            apiSocket.setReuseAddress(true);
            apiPort = apiSocket.getLocalPort();
        } catch (Throwable error) {
            CloseableKt.closeFinally(apiSocket, error);
            throw error;
        }
        apiSocket.close();
        // Copies the active options with the chosen SOCKS and API ports under the delay-test
        // session name.
        XrayAndroidOptions options = XrayAndroidOptions.copy(activeConfig, socksPort, apiPort, "mira-delay-test", 2023);

        String sourceConfig = FilesKt.readText(new File(configPath), Charsets.UTF_8);
        sourceConfig = OutboundConverter.normalizeOutbounds(sourceConfig, options);
        // The SOCKS port is given to the delay-test builder directly as well as inside options.
        String requested = XrayConfigBuilder.INSTANCE.buildDelayTestConfig(sourceConfig, options, socksPort);

        if (CoreEnvironment.lazyBackend.get() != null) {
            for (String method : CollectionsKt.listOf("MeasureOutboundDelay", "measureOutboundDelay")) {
                try {
                    Method measure = Libv2ray.class.getMethod(method, String.class, String.class);
                    Object result = measure.invoke(null, requested, url);
                    // A Number result is read as the delay and anything else as -1. For example,
                    // 120L returns 120, while -1 leaves the loop and ends in null.
                    long ms = result instanceof Number ? ((Number) result).longValue() : -1;
                    if (ms >= 0) return (int) ms;
                    // A negative delay ends the loop, so the second name is tried only when the
                    // first throws.
                    break;
                } catch (Throwable error) {
                    // Non-fatal; try the next method name.
                    ErrorLogger.log(error);
                }
            }
        }

        return null;
    }


    @Override
    public void setLogLevel(String optionsJson) {
        // Only re-parses options, keeping the session name; nothing reaches the core here.
        activeConfig = ConfigParser.parseConfig(optionsJson, activeConfig.sessionName);
    }

    @Override
    public void loadConfig(String configPath) {
        throw new UnsupportedOperationException("libv2ray Android url tests are not implemented yet");
    }

    @Override
    public void writeConfig(String configPath, String backendOptionsJson) {
        throw new UnsupportedOperationException("libv2ray Android outbound switching is not implemented yet");
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void prepare() {
        throw new UnsupportedOperationException("libv2ray Android reload is not implemented yet");
    }

    @Override
    public void attachService(XrayVpnService service) {
        ensureBackendAvailable();
        // The service itself serves as the ContextWrapper, and initCoreEnv takes its application
        // context.
        CoreEnvironment.initCoreEnv(service);
    }

    /**
     * Does nothing, because geo assets are copied by CoreEnvironment.initCoreEnv.
     */
    @Override
    public void extractAssets(File sourceAssets, File workingDir, File destConfig) {
    }
}
