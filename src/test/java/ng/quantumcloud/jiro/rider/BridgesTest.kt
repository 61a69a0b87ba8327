/*
 * Robolectric checks for the page bridges. Each one launches MainActivity, fetches a bridge by the
 * name it is registered under in the WebView, and checks its effect through shadows of the
 * notification manager, location manager, audio manager, toasts and the WebView's last loaded URL
 * or script. idle() flushes the main looper before checking anything a bridge posts there.
 */
package ng.quantumcloud.jiro.rider

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val controller = launch()
    private val activity = controller.get()
    /**
     * Shadow of the notification manager, used to count and inspect what the bridges posted.
     */
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun migrationMovesToHttpsAndHandsTheStorageOverOnce() {
        val migrate = activity.bridge("JiroMigrate") as OriginMigrationBridge
        migrate.migrate("""{"token":"abc"}""")
        // migrate posts the reload to the main looper, so it only happens once the looper is
        // idled.
        idle()
        val https = "https://appassets.androidplatform.net/assets/index.html"
        assertEquals(https, shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(https, OriginMigrationBridge.startUrl(activity))
        // take returns the stored JSON the first time and removes it, so the second call gets the
        // empty string.
        assertEquals("""{"token":"abc"}""", migrate.take())
        assertEquals("", migrate.take())
    }

    @Test
    fun notificationShowsOnlyWhileNotInFront() {
        val notify = activity.bridge("JiroNotify") as NotifyBridge
        notify.show("Driver", "in front")
        assertEquals(0, notifications.size())
        // After the pause, the second show is expected to post, and tapping its notification
        // should open MainActivity.
        controller.pause()
        notify.show("Driver", "arrived")
        val posted = notifications.allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun rideWatchKeepsOneOngoingNotification() {
        val watch = activity.bridge("JiroRideWatch") as RideWatchBridge
        watch.update("Ride", "Driver on the way")
        // Both updates use the same id, so a single notification remains, carrying the latest
        // text.
        watch.update("Ride", "Driver arrived")
        val n = notifications.allNotifications.single()
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Driver arrived", n.extras.getString(Notification.EXTRA_TEXT))
        watch.stop()
        assertEquals(0, notifications.size())
    }

    @Test
    fun locationFixReachesThePage() {
        val location = activity.bridge("JiroLocation") as LocationBridge
        // Without the fine location permission, start returns false before it asks any provider.
        assertFalse(location.start())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(location.start())
        val lm = activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.5; longitude = 3.4; accuracy = 5f; time = 1000L
        })
        idle()
        val js = shadowOf(activity.webView()).lastEvaluatedJavascript
        // The fix reaches the page escaped inside a JavaScript string, hence the backslash-quoted
        // lat key.
        assertTrue(js, js.contains("window.onNativeLocation(") && js.contains("\\\"lat\\\":6.5"))
    }

    @Test
    fun speakerFollowsTheCall() {
        val audio = activity.bridge("JiroAudio") as CallAudioBridge
        val am = activity.getSystemService(AudioManager::class.java)
        audio.setSpeaker(true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertTrue(am.isSpeakerphoneOn)
        audio.reset()
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertFalse(am.isSpeakerphoneOn)
    }

    @Test
    fun toastShowsTheMessage() {
        (activity.bridge("AndroidInterface") as WebAppInterface).showToast("Saved")
        idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }
}
