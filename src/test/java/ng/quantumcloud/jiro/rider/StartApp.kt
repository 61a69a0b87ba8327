package ng.quantumcloud.jiro.rider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app on Robolectric, its host here, and prints what it shows:
 *  `mvn -B test -Dtest=StartApp`. Not part of the default test run. */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Sends Android log output to the console.
        ShadowLog.stream = System.out
        val wv = launch().get().webView()
        val url = shadowOf(wv).lastLoadedUrl
        val page = wv.webViewClient.shouldInterceptRequest(wv, request(url))!!
        println("loaded: $url")
        println("served: ${page.statusCode} ${page.mimeType}")
        // Prints only the first 300 characters of the page.
        println(page.data.reader().readText().take(300))
    }
}
