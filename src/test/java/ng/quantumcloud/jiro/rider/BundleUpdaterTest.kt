/*
 * Checks the bundle updater through app launches and the JiroBundle bridge by writing its state
 * directly: unzipped bundles under files/bundles/<version>, and jiro_bundle preference keys such
 * as staged, active, prev, bad and checkedAt. Each check stages versions, launches MainActivity
 * and compares what the WebView client serves for the start URL with the embedded page or a staged
 * bundle's text. The shadow clock and main looper move time, and background work is awaited
 * through the updater's io executor.
 */
package ng.quantumcloud.jiro.rider

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ng.quantumcloud.jiro.rider"])
class BundleUpdaterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("jiro_bundle", Context.MODE_PRIVATE)

    /** What a verified download leaves: the unzipped bundle and `staged`. */
    private fun stage(version: Long, withIndex: Boolean = true) {
        // A staged bundle here is just a directory with index.html plus the staged key. withIndex
        // = false leaves the directory empty, to model an incomplete bundle.
        val dir = File(context.filesDir, "bundles/$version").apply { mkdirs() }
        if (withIndex) File(dir, "index.html").writeText("bundle $version")
        prefs.edit().putLong("staged", version).commit()
    }

    /** The page the app's WebView is served for its start URL. */
    private fun served(activity: MainActivity): String {
        val wv = activity.webView()
        // Has the WebView client serve the last loaded URL, and reads the body as text.
        return wv.webViewClient.shouldInterceptRequest(wv, request(shadowOf(wv).lastLoadedUrl))!!
            .data.reader().readText()
    }

    /**
     * Marker text found only in the embedded page.
     */
    private val apkPage = "JiroBundle.ready()"

    private fun BundleUpdater.drain() {
        // io is private, so it is reached by reflection. Waiting up to 10 seconds for an empty
        // task submitted to it is how these checks wait for the updater's background jobs.
        val io = BundleUpdater::class.java.getDeclaredField("io").apply { isAccessible = true }
        (io.get(this) as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun bootServesTheNewestValidBundle() {
        stage(1) // not newer than the embedded bundle
        assertTrue(served(launch().get()).contains(apkPage))
        // 6 has no index.html, so even though it is the newest, the embedded page is served
        // instead.
        stage(6, withIndex = false)
        assertTrue(served(launch().get()).contains(apkPage))
        stage(5)
        assertEquals("bundle 5", served(launch().get()))
    }

    @Test
    fun readyKeepsABundleAndSilenceRollsItBack() {
        val main = shadowOf(Looper.getMainLooper())
        stage(5)
        val first = launch().get()
        (first.bridge("JiroBundle") as BundleUpdater).ready()
        // Once ready has been called, 30 s of idling leaves bundle 5 in place.
        main.idleFor(Duration.ofSeconds(30))
        assertEquals("bundle 5", served(first))

        // Never ready within 25 s: back to the last good bundle, and reloaded.
        stage(7)
        val second = launch().get()
        assertEquals("bundle 7", served(second))
        // With no ready call, 25 s of idling takes the WebView back to bundle 5 and adds "7" to
        // the bad set.
        main.idleFor(Duration.ofSeconds(25))
        assertEquals("bundle 5", served(second))
        assertTrue(prefs.getStringSet("bad", emptySet())!!.contains("7"))

        // Three boots without ready: the third one rolls back.
        stage(8)
        // Each launch without ready counts as a boot: the first two still serve 8, and the third
        // serves 5.
        assertEquals("bundle 8", served(launch().get()))
        assertEquals("bundle 8", served(launch().get()))
        assertEquals("bundle 5", served(launch().get()))
    }

    @Test
    fun checkAsksTheServerAndIgnoresABadSignature() {
        val asked = mutableListOf<String>()
        var status = 500
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ota/") { ex ->
            synchronized(asked) { asked += ex.requestURI.path }
            // Manifest paths get a JSON manifest claiming version 9; every other path gets a
            // signature body the updater is expected to reject.
            val body = if (ex.requestURI.path.endsWith(".json")) {
                """{"app":"rider","version":9,"file":"b.zip","sha256":"00","size":1}"""
            } else "MEUCIQDbadsignature"
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val updater = BundleUpdater(context, "rider", "http://127.0.0.1:${server.address.port}/ota/")
            // With status 500, only the manifest is asked for.
            updater.checkNow() // server error: logged, not stuck
            updater.drain()
            assertEquals(listOf("/ota/rider/manifest.json"), asked)

            status = 200
            updater.checkNow()
            updater.drain()
            // With 200, the manifest and then the signature are fetched. The rejected signature
            // leaves nothing staged and checkedAt unset.
            assertEquals("/ota/rider/manifest.sig", asked.last())
            assertEquals(0L, prefs.getLong("staged", 0L))
            assertEquals(0L, prefs.getLong("checkedAt", 0L))

            // Checked under 30 min ago: nothing is asked.
            prefs.edit().putLong("checkedAt", System.currentTimeMillis()).commit()
            ShadowSystemClock.advanceBy(Duration.ofMinutes(29))
            updater.check()
            updater.drain()
            // With checkedAt 29 minutes old, check skips the server, so asked stays at the three
            // earlier requests.
            assertEquals(3, asked.size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun stagedBundleWaitsForTimeAwayAndASafePage() {
        val controller = launch()
        val activity = controller.get()
        val bundles = activity.bridge("JiroBundle") as BundleUpdater
        stage(5)
        fun away(minutes: Long) {
            activity.webView().loadUrl("about:blank")
            controller.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
            controller.restart().resume()
        }
        // Five minutes away before setSafe(true) leaves the blank page loaded.
        away(5) // the page has not said it is safe
        assertEquals("about:blank", shadowOf(activity.webView()).lastLoadedUrl)
        bundles.setSafe(true)
        // Safe now, but 4 minutes away is too short; the next 5 minutes swap in bundle 5.
        away(4)
        assertEquals("about:blank", shadowOf(activity.webView()).lastLoadedUrl)
        away(5)
        assertEquals("bundle 5", served(activity))
    }

    @Test
    fun infoReportsAndCleanupKeepsOnlyCurrentAndPrevious() {
        for (v in listOf(2L, 3L, 4L)) stage(v)
        File(context.filesDir, "bundles/9.tmp").mkdirs()
        prefs.edit().putLong("active", 4).putBoolean("activeOk", true).putLong("prev", 3)
            .putLong("checkedAt", System.currentTimeMillis()).commit() // no check to wait for
        stage(5)
        // With active 4 marked ok, prev 3 and a fresh checkedAt, launch leaves only 4 and 5:
        // versions 2 and 3 and the 9.tmp folder are removed.
        val bundles = launch().get().bridge("JiroBundle") as BundleUpdater
        bundles.drain()
        assertEquals(listOf("4", "5"), File(context.filesDir, "bundles").list()!!.sorted())
        val info = JSONObject(bundles.info())
        // After applying 5: shell and embedded report 1, current is 5, staged is cleared to 0, and
        // prev becomes 4.
        assertEquals(1L, info.getLong("shell"))
        assertEquals(1L, info.getLong("embedded"))
        assertEquals(5L, info.getLong("current"))
        assertEquals(0L, info.getLong("staged"))
        assertEquals(4L, info.getLong("prev"))
    }
}
