/*
 * Pushes native events and calls into the page of the attached WebView, weakly held, posting each
 * script to the main thread; without one, emit and callJs do nothing.
 */
package ng.quantumcloud.jiro.rider

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import java.lang.ref.WeakReference

object WebBridge {
    private var webViewRef: WeakReference<WebView>? = null
    private val main = Handler(Looper.getMainLooper())

    fun attach(webView: WebView) { webViewRef = WeakReference(webView) }

    fun detach() { webViewRef = null }

    fun emit(type: String, payload: JSONObject) {
        val wv = webViewRef?.get() ?: return
        // Both values are quoted, so the page receives the payload as JSON text, not an object.
        val js = "if(window.onNativeEvent){window.onNativeEvent(" +
            JSONObject.quote(type) + "," +
            JSONObject.quote(payload.toString()) +
        ");}"
        // runCatching swallows any failure from evaluateJavascript.
        main.post { runCatching { wv.evaluateJavascript(js, null) } }
    }

    /** Call a named function on window with a JSON string arg. */
    fun callJs(fnName: String, payload: JSONObject) {
        val wv = webViewRef?.get() ?: return
        // fnName is inserted unquoted, so it must be a plain identifier.
        val js = "if(window.$fnName){window.$fnName(" +
            JSONObject.quote(payload.toString()) + ");}"
        main.post { runCatching { wv.evaluateJavascript(js, null) } }
    }
}
