// Stand-in for a Flutter plugin interface merged into ShareTunHelper, under the name the code uses: cancel and attach calls.
package R2;

import io.flutter.plugin.common.EventChannel;

public interface h_2 {
  void onCancel();

  void s(EventChannel.EventSink sink);
}
