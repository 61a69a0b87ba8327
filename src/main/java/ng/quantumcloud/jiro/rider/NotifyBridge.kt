/*
 * Gives the page its notification permission state, a way to ask for it, and a way to post. The
 * asking itself is left to the ask callback passed in by the creator. show posts only while
 * MainActivity.inFront is false, each time under a new id, so posts pile up rather than replace
 * each other. builder is shared with RideWatchBridge, so these notifications use the one jiro
 * channel and open MainActivity when tapped.
 */
package ng.quantumcloud.jiro.rider

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Notifications for the page. The permission answer reaches the page as the
 *  `notify.permission` event. */
class NotifyBridge(private val context: Context, private val ask: () -> Unit) {
    /**
     * Starts at 100 and rises by one for each shown notification, which keeps these ids clear of
     * RideWatchBridge's fixed id 1.
     */
    private var nextId = 100

    /**
     * Below Android 13 there is no runtime permission for posting, so the answer there is always
     * "granted".
     */
    @JavascriptInterface
    fun permission(): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) "granted" else "denied"

    @JavascriptInterface
    fun request() = ask()

    /** Only while the app is not in front; in front, the page shows it itself. */
    @JavascriptInterface
    fun show(title: String, body: String) {
        if (MainActivity.inFront) return
        NotificationManagerCompat.from(context)
            .notify(nextId++, builder(context, title, body).setAutoCancel(true).build())
    }

    companion object {
        private const val CHANNEL = "jiro"

        /** A notification on the app's one channel; tapping it opens the app. */
        fun builder(context: Context, title: String, text: String): NotificationCompat.Builder {
            // Called on every build; creating the channel again with the same id does not add a
            // second channel.
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannel(CHANNEL, "Jiro Rider", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
        }
    }
}
