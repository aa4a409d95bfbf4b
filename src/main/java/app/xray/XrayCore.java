/*
 * Contract a runtime backend fulfils for the VPN service, as selected by RuntimeBackend. It covers
 * binding to the service, preparing assets and configuration, calling into a native bridge by
 * method name, creating or starting a tunnel on a raw TUN descriptor number, and shutting down.
 * Several methods declare reflection, JSON and I/O checked exceptions.
 */
package app.xray;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;

public interface XrayCore {
    void attachService(XrayVpnService service);

    TunnelEngine createTunnel(String config, XrayVpnService service);

    void extractAssets(File source, File target, File workDir);

    void invokeBridge(String method, String argument) throws IllegalAccessException, InvocationTargetException, JSONException;

    void loadConfig(String config);

    void prepare();

    String queryBridge(String method, String argument);

    void setLogLevel(String level);

    void shutdown();

    Integer startTunnel(int tunFd, String config, String assetsDir, String dns) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException, JSONException;

    void writeConfig(String name, String content);
}
