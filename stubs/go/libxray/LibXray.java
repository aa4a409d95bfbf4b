// Stand-in for the libXray gomobile class (go.libxray.LibXray). Requests and answers are Base64
// JSON as the real library's are. RunXrayFromJSON serves the config's first inbound port as a
// direct HTTP proxy on 127.0.0.1 (nativecore.LocalProxy); StopXray stops it; TestXray checks that
// the config file is JSON with at least one outbound.
package go.libxray;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nativecore.LocalProxy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request is decoded from Base64 JSON, and each reply is Base64 of {success, error}. At most
 * one proxy is held: runXrayFromJSON closes it before starting another, stopXray closes it, and
 * getXrayState is true while one is held. When inboundPort gives a negative port, the running
 * proxy is left as it was.
 */
public final class LibXray {
  public interface DialerController {
    boolean protectFd(long fd);
  }

  private static LocalProxy running;
  public static DialerController dialer;

  public static boolean getXrayState() {
    return running != null;
  }

  public static synchronized String runXrayFromJSON(String base64Request) {
    try {
      JSONObject request = decode(base64Request);
      int port = LocalProxy.inboundPort(request.getString("configJSON"));
      if (port < 0) return answer("no inbound with a port");
      if (running != null) running.close();
      running = new LocalProxy(port);
      return answer(null);
    } catch (Exception e) {
      return answer(e.toString());
    }
  }

  public static String testXray(String base64Request) {
    try {
      JSONObject request = decode(base64Request);
      String text = new String(Files.readAllBytes(new File(request.getString("configPath")).toPath()), StandardCharsets.UTF_8);
      JSONArray outbounds = new JSONObject(text).optJSONArray("outbounds");
      return answer(outbounds == null || outbounds.length() == 0 ? "config has no outbounds" : null);
    } catch (Exception e) {
      return answer(e.toString());
    }
  }

  public static synchronized String stopXray() {
    if (running != null) running.close();
    running = null;
    return answer(null);
  }

  public static void resetDns() {}

  public static void registerDialerController(DialerController controller) {
    dialer = controller;
  }

  public static void registerListenerController(DialerController controller) {}

  public static void initDns(DialerController controller, String server) {}

  private static JSONObject decode(String base64) throws Exception {
    return new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8));
  }

  private static String answer(String error) {
    JSONObject json = new JSONObject();
    try {
      json.put("success", error == null);
      if (error != null) json.put("error", error);
    } catch (Exception ignored) {
    }
    return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }
}
