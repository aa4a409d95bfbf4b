package app.core;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

public final class ForegroundStarter {
  public static final int NOTIFICATION_ID = 1;

  /** startForeground with the given type; ServiceCompat drops the type below API 29. */
  public static void start(Service service, Notification notification, int type) {
    ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, type);
  }
}
