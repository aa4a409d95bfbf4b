/*
 * Publishes the stats event channel to Flutter while the plugin is attached to an engine. It uses
 * the standard method codec, which is also EventChannel's default encoding. The channel is kept in
 * a field so that detach can remove the handler it set.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes the "com.syteto.vpn/stats" channel while attached to an engine.
 */
public final class StatsChannelPlugin implements FlutterPlugin {
   public EventChannel channel;

   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
      EventChannel channel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.syteto.vpn/stats", StandardMethodCodec.INSTANCE);
      this.channel = channel;
      channel.setStreamHandler(new IdleStreamHandler());
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      EventChannel channel = this.channel;
      if (channel != null) {
         // Unregisters the handler; clearing the field afterwards makes a second detach a no-op.
         channel.setStreamHandler(null);
      }

      this.channel = null;
   }
}
