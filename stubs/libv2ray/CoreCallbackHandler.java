// Stand-in for libv2ray's gomobile callback interface.
package libv2ray;

public interface CoreCallbackHandler {
  long startup();

  long shutdown();

  long onEmitStatus(long status, String message);
}
