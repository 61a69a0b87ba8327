/*
 * Streams device location fixes to the page. start subscribes one shared listener to each
 * available provider, GPS and network. Every fix, from either provider, becomes a JSON object of
 * lat, lng, accuracy and time, handed to WebBridge.callJs as onNativeLocation. stop unsubscribes
 * that listener from all providers at once.
 */
package ng.quantumcloud.jiro.rider

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** Native location fixes pushed to the page as `onNativeLocation`. */
class LocationBridge(private val context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = LocationListener { loc ->
        WebBridge.callJs(
            "onNativeLocation",
            JSONObject()
                .put("lat", loc.latitude)
                .put("lng", loc.longitude)
                .put("accuracy", loc.accuracy.toDouble())
                .put("time", loc.time)
        )
    }

    /** False without the location permission. */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun start(): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        // Providers the device lacks are skipped. Updates use a 1000 ms interval with no minimum
        // distance and are delivered on the main looper.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (p in lm.allProviders) lm.requestLocationUpdates(p, 1000L, 0f, listener, Looper.getMainLooper())
        }
        return true
    }

    @JavascriptInterface
    fun stop() = lm.removeUpdates(listener)
}
