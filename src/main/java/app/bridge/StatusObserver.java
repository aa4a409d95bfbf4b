package app.bridge;

import A1.j6;

import android.util.Log;

import androidx.lifecycle.E_2;

import java.util.ArrayList;
import java.util.Map;

import model.ServiceAlert;
import model.ServiceStatus;

/**
 * A kind of 0 forwards ServiceStatus values. Any other kind forwards ServiceEvent values. Both are
 * sent as maps.
 */
public final class StatusObserver implements E_2 {

   public final R2.g sink;
   public final int kind;

   public StatusObserver(R2.g sink, int kind) {
      this.kind = kind;
      this.sink = sink;
   }

   @Override
   public final void a(Object value) {
      switch (kind) {
         case 0 -> {
            ServiceStatus status = (ServiceStatus) value;
            o3.g.e(status, "it");
            Log.d("A/EventHandler", "new status: " + status);
            String statusName = status.name();
            // The status event is a one-entry map keyed "status" holding the enum name.
            Map event = b3.u_2.d(j6.a(new a3.b_2("status", statusName)));
            sink.a(event);
         }
         default -> {
            ServiceEvent serviceEvent = (ServiceEvent) value;
            // A null event is ignored and nothing reaches the sink.
            if (serviceEvent != null) {
               Log.d("A/EventHandler", "new alert: " + serviceEvent);
               // Status is never null in a ServiceEvent, so "status" is always present.
               String statusName = serviceEvent.status.name();
               a3.b_2 statusPair = new a3.b_2("status", statusName);
               ServiceAlert alert = serviceEvent.alert;
               String alertName;
               if (alert != null) {
                  alertName = alert.name();
               } else {
                  alertName = null;
               }

               String message = serviceEvent.message;
               a3.b_2[] pairs = new a3.b_2[]{statusPair, new a3.b_2("alert", alertName), new a3.b_2("message", message)};
               Iterable entries = b3.k_2.c(pairs);
               ArrayList list = new ArrayList<>();

               // Entries with a null value are left out of the event.
               for (a3.b_2 pair : (Iterable<a3.b_2>) entries) {
                  Object pairValue = pair.R;
                  a3.b_2 entry;
                  if ((String) pairValue != null) {
                     Object pairKey = pair.Q;
                     entry = new a3.b_2(pairKey, pairValue);
                  } else {
                     entry = null;
                  }

                  if (entry != null) {
                     list.add(entry);
                  }
               }

               // When alert and message are both null, the map holds only "status". Listeners must
               // treat "alert" and "message" as optional keys.
               Map event = b3.u_2.d(list);
               sink.a(event);
            }
         }
      }

   }
}
