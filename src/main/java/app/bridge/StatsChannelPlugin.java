package app.bridge;

/**
 * Exposes the "com.syteto.vpn/stats" channel while attached to an engine.
 */
public final class StatsChannelPlugin implements N2.b_2 {
   public B1.g channel;

   @Override
   public final void onAttachedToEngine(N2.a_2 flutterPluginBinding) {
      o3.g.e(flutterPluginBinding, "flutterPluginBinding");
      B1.g channel = new B1.g(flutterPluginBinding.c, "com.syteto.vpn/stats", R2.k_2.a, 22);
      this.channel = channel;
      channel.Z(new k2.a_2(20));
   }

   @Override
   public final void onDetachedFromEngine(N2.a_2 binding) {
      o3.g.e(binding, "binding");
      B1.g channel = this.channel;
      // A detach without a prior attach finds no channel and only clears the field.
      if (channel != null) {
         channel.Z(null);
      }

      this.channel = null;
   }
}
