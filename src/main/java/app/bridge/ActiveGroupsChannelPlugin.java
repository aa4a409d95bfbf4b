package app.bridge;

/**
 * Exposes the "com.syteto.vpn/active-groups" channel. The handler is set on attach and removed on
 * detach.
 */
public final class ActiveGroupsChannelPlugin implements N2.b_2 {
   public B1.g channel;

   @Override
   public final void onAttachedToEngine(N2.a_2 flutterPluginBinding) {
      o3.g.e(flutterPluginBinding, "flutterPluginBinding");
      B1.g channel = new B1.g(flutterPluginBinding.c, "com.syteto.vpn/active-groups");
      this.channel = channel;
      channel.Z(new h2.a_2(20));
   }

   @Override
   public final void onDetachedFromEngine(N2.a_2 binding) {
      o3.g.e(binding, "binding");
      B1.g channel = this.channel;
      // Null when detach comes without attach; then nothing is unregistered.
      if (channel != null) {
         channel.Z(null);
      }

      this.channel = null;
   }
}
