/*
 * Installs a LogsStreamHandler on the service-logs event channel when attached to an engine. The
 * channel is not stored, and detaching only checks its argument, so the handler stays registered
 * on that messenger.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import kotlin.jvm.internal.Intrinsics;

public final class LogsChannelPlugin implements FlutterPlugin {
   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
      (new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.syteto.vpn/service.logs")).setStreamHandler(new LogsStreamHandler());
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
   }
}
