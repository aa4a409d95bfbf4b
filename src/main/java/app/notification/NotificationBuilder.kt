/*
 * Holds notification settings that callers can change between posts. Each build() copies them into
 * a new NotificationCompat.Builder, so one instance can be rebuilt with new text, as the traffic
 * tick does every second.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat

/** The service notification's settings; build() makes it through NotificationCompat.Builder. */
class NotificationBuilder(private val context: Context, var channelId: String) {
    var showWhen = true
    var flags = 0
    @JvmField
    var title: CharSequence? = null
    @JvmField
    var text: CharSequence? = null
    var icon: IconCompat? = null
    var contentIntent: PendingIntent? = null
    var priority = NotificationCompat.PRIORITY_DEFAULT

    /**
     * Flags accumulate by OR. build reads only FLAG_ONGOING_EVENT and FLAG_ONLY_ALERT_ONCE from
     * them.
     */
    fun setFlag(flag: Int) {
        flags = flags or flag
    }

    fun build(): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
            .setShowWhen(showWhen)
            .setOngoing(flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setOnlyAlertOnce(flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setPriority(priority)
        // The small icon is set only when one was given.
        icon?.let { builder.setSmallIcon(it) }
        return builder.build()
    }

    companion object {
        /**
         * makeTitle applies the same 5120-character cut as styled.
         */
        @JvmStatic
        fun makeTitle(title: String): CharSequence = styled(title)

        /** Notification texts are cut at 5120 characters, as NotificationCompat does. */
        @JvmStatic
        fun styled(text: String): CharSequence = text.take(5120)
    }
}
