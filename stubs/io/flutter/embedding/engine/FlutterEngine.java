// Stand-in for the Flutter embedding's FlutterEngine: a messenger and a plugin registry that
// attaches each added plugin and detaches them all on destroy. No Dart VM runs.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final Plugins plugins = new Plugins();

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
  }

  public BinaryMessenger getDartExecutor() {
    return messenger;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins.added) plugin.onDetachedFromEngine(binding);
    plugins.added.clear();
  }

  public final class Plugins {
    final List<FlutterPlugin> added = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
      added.add(plugin);
      plugin.onAttachedToEngine(binding);
    }
  }
}
