package app.bridge;

/**
 * Exposes the "com.syteto.vpn/groups" channel. The handler is set on attach and cleared on detach.
 */
public final class GroupsChannelPlugin implements N2.b_2 {
   public B1.g channel;

   @Override
   public final void onAttachedToEngine(N2.a_2 flutterPluginBinding) {
      o3.g.e(flutterPluginBinding, "flutterPluginBinding");
      B1.g channel = new B1.g(flutterPluginBinding.c, "com.syteto.vpn/groups");
      this.channel = channel;
      channel.Z(new j2.b_2(20));
   }

   @Override
   public final void onDetachedFromEngine(N2.a_2 binding) {
      o3.g.e(binding, "binding");
      B1.g channel = this.channel;
      // Null when attach never ran.
      if (channel != null) {
         channel.Z(null);
      }

      this.channel = null;
   }
}
