// Stand-in for libv2ray's CoreController: startLoop serves the config's first inbound port as a
// direct HTTP proxy on 127.0.0.1 and reports startup to the callback; stopLoop stops it.
package libv2ray;

import nativecore.LocalProxy;

public final class CoreController {
  private final CoreCallbackHandler callback;
  private LocalProxy proxy;
  private boolean running;

  CoreController(CoreCallbackHandler callback) {
    this.callback = callback;
  }

  public void startLoop(String config, int tunFd) throws Exception {
    int port = LocalProxy.inboundPort(config);
    if (port > 0) proxy = new LocalProxy(port);
    running = true;
    callback.startup();
  }

  public void stopLoop() {
    if (proxy != null) proxy.close();
    proxy = null;
    running = false;
  }

  public boolean getIsRunning() {
    return running;
  }
}
