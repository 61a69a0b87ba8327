/*
 * Shows the page's message as a short toast; JavaScript interface calls arrive off the main
 * thread, so the toast is posted to the main looper.
 */
package ng.quantumcloud.jiro.rider

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

/** `AndroidInterface` on the page. */
class WebAppInterface(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun showToast(message: String) {
        main.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
