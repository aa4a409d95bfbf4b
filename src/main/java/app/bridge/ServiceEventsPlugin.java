/*
 * Connects two Flutter event channels, one for service status and one for service alerts, both
 * using the standard method codec. Each channel gets an EventStreamHandler built with a kind
 * number and a reference back to this plugin. On detach, any observers held in the two observer
 * fields are removed from the service status LiveData and from the activity's result LiveData, and
 * both handlers are cleared.
 */
package app.bridge;

import androidx.lifecycle.MutableLiveData;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import kotlin.jvm.internal.Intrinsics;

import com.syteto.vpn.mira_vpn.MainActivity;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

public final class ServiceEventsPlugin implements FlutterPlugin {
   public EventChannel statusChannel;
   public EventChannel alertChannel;
   /**
    * Observer of the service status LiveData; detach removes it only when it is non-null.
    */
   public StatusObserver statusObserver;
   /**
    * Observer of the activity's result LiveData; likewise removed on detach only when non-null.
    */
   public StatusObserver alertObserver;

   @Override
   public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
      Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
      BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
      StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
      EventChannel statusChannel = this.statusChannel = new EventChannel(messenger, "com.syteto.vpn/service.status", codec);
      this.alertChannel = new EventChannel(messenger, "com.syteto.vpn/service.alerts", codec);
      statusChannel.setStreamHandler(new EventStreamHandler(0, this));
      EventChannel alertChannel = this.alertChannel;
      Intrinsics.checkNotNull(alertChannel);
      alertChannel.setStreamHandler(new EventStreamHandler(1, this));
   }

   @Override
   public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Intrinsics.checkNotNullParameter(binding, "binding");
      if (this.statusObserver != null) {
         MutableLiveData statusData = XrayVpnService.serviceState;
         StatusObserver observer = this.statusObserver;
         Intrinsics.checkNotNull(observer);
         // Removing the observer stops further status changes from reaching a sink whose channel
         // is being torn down.
         statusData.removeObserver(observer);
      }

      EventChannel channel = this.statusChannel;
      if (channel != null) {
         channel.setStreamHandler(null);
      }

      if (this.alertObserver != null) {
         // Reads the activity through its static instance, so that field must be non-null whenever
         // an alert observer is set.
         MutableLiveData resultData = MainActivity.instance.resultData;
         StatusObserver observer = this.alertObserver;
         Intrinsics.checkNotNull(observer);
         resultData.removeObserver(observer);
      }

      channel = this.alertChannel;
      if (channel != null) {
         channel.setStreamHandler(null);
      }

   }
}
