// Stand-in for libv2ray's gomobile class. A real build packs libXray's AAR or libv2ray's, never
// both, and this class fails at class init when its native library is absent. Here it loads only
// when the system property libv2ray.standin is "true"; otherwise it fails as the real one does.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.URL;

public final class Libv2ray {
  /** Read by the app to initialize the class. */
  public static int a;

  static {
    if (!Boolean.getBoolean("libv2ray.standin")) {
      throw new UnsatisfiedLinkError("no gojni in java.library.path");
    }
  }

  public static String checkVersionX() {
    return "libv2ray stand-in";
  }

  public static void initCoreEnv(String envPath, String key) {}

  public static CoreController newCoreController(CoreCallbackHandler callback) {
    return new CoreController(callback);
  }

  /** Times one GET of url, in milliseconds; the config is not used for the request. */
  public static long measureOutboundDelay(String config, String url) throws Exception {
    long started = System.nanoTime();
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
    return (System.nanoTime() - started) / 1_000_000L;
  }
}
