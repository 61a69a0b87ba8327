package ng.quantumcloud.jiro.rider

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A page request as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

/** The object MainActivity registered under that page name. */
fun MainActivity.bridge(name: String): Any = shadowOf(webView()).getJavascriptInterface(name)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsAndServesTheEmbeddedPage() {
        val wv = launch().get().webView()
        val url = shadowOf(wv).lastLoadedUrl
        assertEquals("http://appassets.androidplatform.net/assets/index.html", url)
        for (name in listOf("AndroidInterface", "JiroLocation", "JiroAudio", "JiroNotify",
                "JiroRideWatch", "JiroMigrate", "JiroBundle")) {
            assertNotNull(name, shadowOf(wv).getJavascriptInterface(name))
        }
        val page = wv.webViewClient.shouldInterceptRequest(wv, request(url))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("JiroBundle.ready()"))
    }
}
