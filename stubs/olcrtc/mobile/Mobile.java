// Stand-in for olcRTC's gomobile class: no WebRTC session is made. startWithTransport serves the
// given local port as a direct HTTP proxy on 127.0.0.1 (nativecore.LocalProxy) and logs the
// session it was asked for; stop closes it.
package olcrtc.mobile;

import nativecore.LocalProxy;

public final class Mobile {
  /** Read by the app to initialize the class. */
  public static int a;

  private static SocketProtector protector;
  private static LogWriter logWriter;
  private static LocalProxy proxy;

  public static void setProviders() {}

  public static void setLink(String link) {}

  public static void setTransport(String transport) {}

  public static void setDNS(String dns) {}

  public static void setVP8Options(long fps, long batch) {}

  public static void setProtector(SocketProtector p) {
    protector = p;
  }

  public static void setLogWriter(LogWriter w) {
    logWriter = w;
  }

  public static synchronized void startWithTransport(String provider, String roomId, String clientId, String transport,
      String key, long localPort, String extra1, String extra2) throws Exception {
    proxy = new LocalProxy((int) localPort);
    if (logWriter != null) logWriter.writeLog("room " + roomId + " via " + provider + "/" + transport + " on " + localPort);
  }

  public static void waitReady(long timeoutMs) {}

  public static boolean isRunning() {
    return proxy != null;
  }

  public static synchronized void stop() {
    if (proxy != null) proxy.close();
    proxy = null;
  }
}
