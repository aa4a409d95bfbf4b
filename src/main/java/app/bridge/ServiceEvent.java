/*
 * Immutable value holding a service status, an optional alert and an optional message, which
 * StatusObserver turns into a map for Flutter. equals, hashCode and toString all use the same
 * three fields.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;
import model.ServiceAlert;
import model.ServiceStatus;

public final class ServiceEvent {
   public final ServiceStatus status;
   public final ServiceAlert alert;
   public final String message;

   public ServiceEvent(ServiceStatus status, ServiceAlert alert, String message) {
      // status must be non-null; alert and message may be null.
      Intrinsics.checkNotNullParameter(status, "status");
      this.status = status;
      this.alert = alert;
      this.message = message;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ServiceEvent)) {
         return false;
      } else {
         ServiceEvent event = (ServiceEvent)other;
         // Status and alert are compared by reference, and the message by value, with two nulls
         // counting as equal.
         if (this.status != event.status) {
            return false;
         } else if (this.alert != event.alert) {
            return false;
         } else {
            return Intrinsics.areEqual(this.message, event.message);
         }
      }
   }

   @Override
   public final int hashCode() {
      int result = this.status.hashCode() * 31;
      ServiceAlert alert = this.alert;
      // Null fields count as 0; with both alert and message null, the hash is status.hashCode()
      // times 961.
      result = (result + (alert == null ? 0 : alert.hashCode())) * 31;
      String message = this.message;
      return result + (message != null ? message.hashCode() : 0);
   }

   @Override
   public final String toString() {
      return new StringBuilder("ServiceEvent(status=").append(this.status).append(", alert=").append(this.alert)
            .append(", message=").append(this.message).append(")").toString();
   }
}
