// Stand-in for the Flutter embedding's EventChannel: sets its stream handler on the messenger.
package io.flutter.plugin.common;

/**
 * Ignores the codec and sets the stream handler itself on the messenger, where Flutter wraps it.
 */
public final class EventChannel {
  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
    this(messenger, name);
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler);
  }
}
