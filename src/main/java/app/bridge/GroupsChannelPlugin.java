/*
 * Publishes the groups event channel to Flutter while the plugin is attached to an engine. The
 * channel is kept in a field so that detaching can remove the same handler it installed.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes the "com.syteto.vpn/groups" channel. The handler is set on attach and cleared on detach.
 */
public final class GroupsChannelPlugin implements FlutterPlugin {
   public EventChannel channel;

   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
      EventChannel channel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.syteto.vpn/groups");
      this.channel = channel;
      channel.setStreamHandler(new IdleStreamHandler());
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      EventChannel channel = this.channel;
      if (channel != null) {
         // Unregisters the handler from the messenger; the field is then cleared so that a
         // repeated detach does nothing.
         channel.setStreamHandler(null);
      }

      this.channel = null;
   }
}
