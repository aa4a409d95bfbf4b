/*
 * Holds the state behind the VPN's foreground notification: the profile name, a running flag, a
 * main-thread Handler with its periodic updateTask, and fields for earlier traffic totals.
 * updateNotification creates the channel on Android O and later, fills the builder's title and
 * text, and puts the service into the foreground. The foreground service type depends on the SDK
 * level. The stop jobs clear running, remove updateTask from the handler and end the foreground
 * state.
 */
package app.vpn;

import app.core.ForegroundStarter;
import app.core.UpdateTask;
import app.notification.ChannelFactory;
import app.notification.NotificationBuilder;
import app.provider.LazyProvider;
import app.util.BackendHolder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import strings.StringUtils;

// Builds the foreground notification of the VPN service.
public final class ServiceNotifier {
  public final XrayVpnService service;
  public final MutableLiveData status;

  /**
   * Wraps a LazyProvider built with this, so the NotificationBuilder is obtained through get() on
   * each update.
   */
  public final BackendHolder builder;

  /**
   * Set to false by the stop jobs before they remove the update task.
   */
  public boolean running;

  /**
   * Bound to the main looper, so anything posted through it, such as updateTask, runs on the main
   * thread.
   */
  public final Handler handler;

  /**
   * Empty until the first updateNotification call stores a name.
   */
  public String profileName;

  public long lastTime;
  public long lastUpTotal;
  public long lastDownTotal;

  /**
   * The stop jobs pass this same instance to removeCallbacks, so it must stay the object that was
   * posted.
   */
  public final UpdateTask updateTask;

  public ServiceNotifier(MutableLiveData status, XrayVpnService service) {
    this.service = service;
    Intrinsics.checkNotNullParameter((Object)status, "status");
    this.status = status;
    this.builder = new BackendHolder(new LazyProvider(2, this));
    Handler handler = new Handler(Looper.getMainLooper());
    this.handler = handler;
    this.profileName = "";
    this.updateTask = new UpdateTask(19,this);
  }

  /**
   * Divides by 1024 until the value is below 1024 or the unit is GB/s. For example, 1536 gives 1.5
   * and "1.5 KB/s", 1000 stays "1000 B/s", and a negative rate skips the loop, giving "-5 B/s" for
   * -5.
   */
  public static String formatSpeed(long byteRate) {
    String[] units = new String[]{"B/s", "KB/s", "MB/s", "GB/s"};
    double rate = byteRate;
    int unitIndex = 0;

    // The unitIndex < 3 bound stops at GB/s, so very large rates show as large GB/s numbers, such
    // as "5120.0 GB/s".
    for (; rate >= 1024.0 && unitIndex < 3; ++unitIndex) {
      rate /= 1024.0;
    }

    if (unitIndex == 0) {
      // Byte rates below 1024 come from a whole long, so they are printed without decimals.
      return ((long) rate + " " + units[unitIndex]);
    } else {
      // Locale.US keeps a dot as the decimal separator on every device locale.
      return  String.format(Locale.US, "%.1f %s", new Object[]{rate, units[unitIndex]});
    }
  }

  /**
   * contentText is a string resource id, resolved through the service's getString.
   */
  public final void updateNotification(String profileName, int contentText) {
    Intrinsics.checkNotNullParameter(profileName, "profileName");
    this.profileName = profileName;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created on every call; creating an existing channel again is allowed and
      // does not duplicate it.
      NotificationManager manager = (NotificationManager)Application.serviceProvider.provide();
      ChannelFactory.init();
      NotificationChannel channel = ChannelFactory.create();
      manager.createNotificationChannel(channel);
    }

    NotificationBuilder notificationBuilder = (NotificationBuilder)this.builder.get();
    String name = profileName;
    // A blank or whitespace-only name becomes null, so the fixed fallback title is used instead.
    if (StringUtils.isBlank(name)) {
      name = null;
    }
    String title = name == null ? "Example Tunnel" : name;

    notificationBuilder.getClass();
    notificationBuilder.title = NotificationBuilder.styled(title);
    XrayVpnService service = this.service;
    notificationBuilder.text = NotificationBuilder.styled(service.getString(contentText));
    Notification notification = notificationBuilder.build();
    Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
    // Below Android 14 the service is started in the foreground with type 0. From 14 on,
    // systemExempted is tried first, and specialUse is used if that throws any Exception.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ForegroundStarter.start(service, notification, 0);
    } else {
      try {
        ForegroundStarter.start(service, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
      } catch (Exception e) {
        Log.w("ServiceNotification","systemExempted FGS rejected ("+e.getClass().getSimpleName()+"), falling back to specialUse");
        // If this fallback also throws, the exception leaves updateNotification.
        ForegroundStarter.start(service, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      }
    }

  }
}
