/*
 * Supplies one of three values on demand, chosen by kind, and casts payload to the type that kind
 * expects. Kind 0 gives a provider authority string built from a package name. Kind 1 gives the
 * camera system service. Any other kind gives a configured builder for an ongoing service
 * notification.
 */
package app.provider

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

import app.core.ShareTunHelper
import Y0.c_2 as ContextHolder
import app.vpn.ServiceNotifier
import app.notification.NotificationBuilder

import com.syteto.vpn.mira_vpn.MainActivity
import com.syteto.vpn.mira_vpn.R

import app.util.Provider

/** Builds one of several lazily created values, selected by [kind]. */
class LazyProvider(
    val kind: Int,
    val payload: Any,
) : Provider {
    override fun provide(): Any {
        // A payload of the wrong type for its kind fails with ClassCastException.
        return when (kind) {
            0 -> {
                val runtime = payload as ShareTunHelper
                val context =
                    (runtime.activity as Activity?) ?: (runtime.host as Context)
                context.packageName + ".flutter.share_provider"
            }
            1 -> {
                val holder = payload as ContextHolder
                holder.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            }
            else -> {
                val notifier = payload as ServiceNotifier
                val service = notifier.service
                // The notification shows no timestamp, stays ongoing, alerts only once and uses
                // low priority.
                NotificationBuilder(service, "service").apply {
                    showWhen = false
                    setFlag(Notification.FLAG_ONGOING_EVENT)
                    title = NotificationBuilder.makeTitle("Mira VPN")
                    setFlag(Notification.FLAG_ONLY_ALERT_ONCE)
                    icon = IconCompat
                        .createWithResource(service.resources, service.packageName, R.drawable.service_logo)
                    channelId = "service"
                    // A tap brings the existing main activity to the front instead of stacking a
                    // new one; the PendingIntent is immutable with request code 0.
                    contentIntent = PendingIntent.getActivity(
                        service,
                        0,
                        Intent(service, MainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                    priority = NotificationCompat.PRIORITY_LOW
                }
            }
        }
    }
}
