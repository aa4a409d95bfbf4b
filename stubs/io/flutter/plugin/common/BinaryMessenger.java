// Stand-in for the Flutter embedding's BinaryMessenger: routes a channel name to the handler set
// on it, in process and without a codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  public interface TaskQueue {}

  private final Map<String, Object> handlers = new HashMap<>();

  public TaskQueue makeBackgroundTaskQueue() {
    return new TaskQueue() {};
  }

  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** The Dart side's view: the handler the platform side set on the channel, or null. */
  public Object getMessageHandler(String channel) {
    return handlers.get(channel);
  }
}
