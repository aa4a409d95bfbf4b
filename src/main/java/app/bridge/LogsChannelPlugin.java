package app.bridge;

/**
 * Registers the logs handler once per attach. The channel is not kept, so detach only checks its
 * argument.
 */
public final class LogsChannelPlugin implements N2.b_2 {
   @Override
   public final void onAttachedToEngine(N2.a_2 flutterPluginBinding) {
      o3.g.e(flutterPluginBinding, "flutterPluginBinding");
      (new B1.g(flutterPluginBinding.c, "com.syteto.vpn/service.logs")).Z(new k1.h_2());
   }

   @Override
   public final void onDetachedFromEngine(N2.a_2 binding) {
      o3.g.e(binding, "binding");
   }
}
