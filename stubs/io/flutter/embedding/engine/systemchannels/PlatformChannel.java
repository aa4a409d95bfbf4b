// Stand-in for Flutter's PlatformChannel: its DeviceOrientation values.
package io.flutter.embedding.engine.systemchannels;

public final class PlatformChannel {
  public enum DeviceOrientation {
    PORTRAIT_UP,
    PORTRAIT_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
  }
}
