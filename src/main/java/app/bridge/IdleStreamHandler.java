package app.bridge;

import io.flutter.plugin.common.EventChannel;

/** Stream handler of the groups, active-groups and stats channels: no backend reports them. */
public final class IdleStreamHandler implements EventChannel.StreamHandler {
   @Override
   public final void onListen(Object arguments, EventChannel.EventSink events) {}

   @Override
   public final void onCancel(Object arguments) {}
}
