/*
 * Keeps one ride-status notification current. Every update reposts under the fixed ID 1, which
 * replaces the previous one, marks it ongoing and alerts only the first time. stop cancels it.
 */
package ng.quantumcloud.jiro.rider

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat

/** While a ride is on, one ongoing notification shows its status. */
class RideWatchBridge(private val context: Context) {

    @JavascriptInterface
    fun update(title: String, text: String) {
        NotificationManagerCompat.from(context).notify(
            ID, NotifyBridge.builder(context, title, text).setOngoing(true).setOnlyAlertOnce(true).build()
        )
    }

    @JavascriptInterface
    fun stop() = NotificationManagerCompat.from(context).cancel(ID)

    companion object {
        private const val ID = 1
    }
}
