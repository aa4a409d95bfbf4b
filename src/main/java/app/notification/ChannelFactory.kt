/*
 * Supplies the low-importance "service" channel, named from a string resource, for the API levels
 * that have notification channels.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.annotation.RequiresApi
import com.syteto.vpn.mira_vpn.Application
import com.syteto.vpn.mira_vpn.R

/** The "service" notification channel. */
object ChannelFactory {
    /** Nothing to set up before create(). */
    @JvmStatic
    fun init() {}

    /**
     * NotificationChannel exists only from API 26, so callers must check the version before
     * calling this.
     */
    @RequiresApi(26)
    @JvmStatic
    fun create(): NotificationChannel = NotificationChannel(
        "service",
        Application.instance.getString(R.string.notification_channel_name),
        NotificationManager.IMPORTANCE_LOW,
    )
}
