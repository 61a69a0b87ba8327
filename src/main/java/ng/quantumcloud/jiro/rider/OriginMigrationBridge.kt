package ng.quantumcloud.jiro.rider

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Moves the page once from the old http origin to https, handing its
 *  localStorage across (storage belongs to the origin). */
class OriginMigrationBridge(private val context: Context, private val webView: WebView) {
    private val main = Handler(Looper.getMainLooper())

    /** Called by the page at the http origin with its storage as JSON. */
    @JavascriptInterface
    fun migrate(data: String) {
        // commit() rather than apply(): the flag must be written before the reload, because
        // startUrl reads it to choose https.
        prefs(context).edit().putString("data", data).putBoolean("done", true).commit()
        main.post { webView.loadUrl(startUrl(context)) }
    }

    /** Called by the page at the https origin: the kept data once, else "". */
    @JavascriptInterface
    fun take(): String {
        val p = prefs(context)
        // Removed on first read, so the storage is handed over once and later calls return "".
        val data = p.getString("data", null) ?: return ""
        p.edit().remove("data").commit()
        return data
    }

    companion object {
        private fun prefs(context: Context) =
            context.getSharedPreferences("jiro_migrate", Context.MODE_PRIVATE)

        fun startUrl(context: Context): String {
            // Stays on http until migrate() has run.
            val scheme = if (prefs(context).getBoolean("done", false)) "https" else "http"
            return "$scheme://appassets.androidplatform.net/assets/index.html"
        }
    }
}
