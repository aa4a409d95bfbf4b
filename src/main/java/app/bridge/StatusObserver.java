/*
 * LiveData observer that forwards each change to a Flutter event sink as a map. The kind chosen at
 * construction selects the payload: kind 0 expects a ServiceStatus and sends only its name, while
 * any other kind expects a ServiceEvent and sends its status, alert and message.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import android.util.Log;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import model.ServiceAlert;
import model.ServiceStatus;

public final class StatusObserver implements Observer {

   public final EventChannel.EventSink sink;
   /**
    * 0 for status values; any other number treats values as ServiceEvent.
    */
   public final int kind;

   public StatusObserver(EventChannel.EventSink sink, int kind) {
      this.kind = kind;
      this.sink = sink;
   }

   @Override
   public final void onChanged(Object value) {
      switch (kind) {
         case 0 -> {
            ServiceStatus status = (ServiceStatus) value;
            // A null status makes this check throw, so a kind 0 observer must only see non-null
            // values.
            Intrinsics.checkNotNullParameter(status, "it");
            Log.d("A/EventHandler", "new status: " + status);
            String statusName = status.name();
            // Example: status Started produces the map {"status": "Started"}.
            Map event = MapsKt.toMap(CollectionsKt.listOf(new Pair<Object, Object>("status", statusName)));
            sink.success(event);
         }
         default -> {
            ServiceEvent serviceEvent = (ServiceEvent) value;
            // A null event sends nothing to the sink.
            if (serviceEvent != null) {
               Log.d("A/EventHandler", "new alert: " + serviceEvent);
               String statusName = serviceEvent.status.name();
               Pair statusPair = new Pair<Object, Object>("status", statusName);
               ServiceAlert alert = serviceEvent.alert;
               String alertName;
               if (alert != null) {
                  alertName = alert.name();
               } else {
                  alertName = null;
               }

               String message = serviceEvent.message;
               // Status and alert are sent by their name() strings; the message is sent as it is.
               Pair[] pairs = new Pair[]{statusPair, new Pair("alert", alertName), new Pair("message", message)};
               Iterable entries = ArraysKt.asList(pairs);
               ArrayList list = new ArrayList<>();

               // Entries with a null value are left out of the event.
               for (Pair pair : (Iterable<Pair>) entries) {
                  Object pairValue = pair.getSecond();
                  Pair entry;
                  if ((String) pairValue != null) {
                     Object pairKey = pair.getFirst();
                     entry = new Pair(pairKey, pairValue);
                  } else {
                     entry = null;
                  }

                  if (entry != null) {
                     list.add(entry);
                  }
               }

               // Example: an event with status Stopped, no alert and message "x" becomes
               // {"status": "Stopped", "message": "x"}.
               Map event = MapsKt.toMap(list);
               sink.success(event);
            }
         }
      }

   }
}
