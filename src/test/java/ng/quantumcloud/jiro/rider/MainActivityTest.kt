/*
 * Robolectric checks for MainActivity's WebView wiring, plus helpers shared with the other test
 * classes. request builds a main-frame GET the way the WebView hands it over, launch creates a
 * fully set-up activity, and webView and bridge reach the view and its registered JavaScript
 * objects. Each check drives the WebChromeClient or WebViewClient directly. Permission prompts are
 * answered through answer, which delivers the result the way the system would, so the activity's
 * own result handling runs.
 */
package ng.quantumcloud.jiro.rider

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A page request as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    // Only the URL varies; every request claims the main frame, a user gesture, GET and no
    // headers.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * setup takes the activity through create, start and resume until it is visible.
 */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

/** The object MainActivity registered under that page name. */
fun MainActivity.bridge(name: String): Any = shadowOf(webView()).getJavascriptInterface(name)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // JUnit makes a new instance for each test method, so each one gets a freshly launched
    // activity.
    private val activity = launch().get()
    private val wv = activity.webView()
    private val chrome = wv.webChromeClient!!

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** The system's answer to the last permission prompt, as the system delivers it. */
    private fun answer(granted: Boolean) {
        // Answers whatever the activity last asked for, with the same request code and one result
        // per requested permission.
        val asked = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { result })
        // This target string routes the result to the activity's permission handling rather than
        // to an ordinary activity result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    private fun overrides(url: String) = wv.webViewClient.shouldOverrideUrlLoading(wv, request(url))

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    // A page permission request from the app's https origin; it records the single granted
    // resource, or "denied".
    private class PageRequest(private val res: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = arrayOf(res)
        override fun grant(resources: Array<String>) { answer = resources.single() }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun launchLoadsAndServesTheEmbeddedPage() {
        val url = shadowOf(wv).lastLoadedUrl
        // On a first launch, with no migration done, the http origin is loaded, and mixed content
        // is never allowed.
        assertEquals("http://appassets.androidplatform.net/assets/index.html", url)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        for (name in listOf("AndroidInterface", "JiroLocation", "JiroAudio", "JiroNotify",
                "JiroRideWatch", "JiroMigrate", "JiroBundle")) {
            assertNotNull(name, shadowOf(wv).getJavascriptInterface(name))
        }
        val page = wv.webViewClient.shouldInterceptRequest(wv, request(url))!!
        assertEquals("text/html", page.mimeType)
        // The client serves the embedded page itself, and it can be recognised by its
        // JiroBundle.ready() call.
        assertTrue(page.data.reader().readText().contains("JiroBundle.ready()"))
    }

    @Test
    fun locationIsAskedAtLaunchAndPassedToThePage() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine and coarse location are both requested at launch, in this order.
        assertArrayEquals(perms, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        chrome.onGeolocationPermissionsShowPrompt("https://a", callback)
        answer(false)
        chrome.onGeolocationPermissionsShowPrompt("https://a", callback)
        answer(true)
        grant(*perms)
        chrome.onGeolocationPermissionsShowPrompt("https://a", callback)
        // The page prompt follows the system: a denial gives false, a grant gives true, and once
        // the permission is held the page gets true with no new prompt.
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun microphoneIsGrantedOnlyWithRecordAudio() {
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        // A video capture request is denied.
        assertEquals("denied", video.answer)
        val refused = PageRequest(audio).also { chrome.onPermissionRequest(it) }
        // Without RECORD_AUDIO, an audio request triggers a system prompt, and the page's answer
        // follows the user's choice.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answer(false)
        assertEquals("denied", refused.answer)
        val allowed = PageRequest(audio).also { chrome.onPermissionRequest(it) }
        answer(true)
        assertEquals(audio, allowed.answer)
        grant(Manifest.permission.RECORD_AUDIO)
        // Once RECORD_AUDIO is held, audio is granted straight away.
        assertEquals(audio, PageRequest(audio).also { chrome.onPermissionRequest(it) }.answer)
    }

    @Test
    fun photoComesFromTheGalleryOrTheCamera() {
        val picked = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Without CAMERA: gallery only, and the camera permission is asked for.
        chrome.onShowFileChooser(wv, callback, params)
        // Without CAMERA, only the gallery picker starts, with no extra initial intents, and
        // CAMERA is requested for the next time.
        val galleryOnly = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(galleryOnly.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val photo = Uri.parse("content://media/external/images/1")
        // The picked Uri comes back to the callback as a one-element list.
        shadowOf(activity).receiveResult(galleryOnly, Activity.RESULT_OK, Intent().setData(photo))

        grant(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(wv, callback, params)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // With CAMERA, a camera capture intent is offered alongside the gallery. It writes to a
        // content Uri from the app's file provider.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ng.quantumcloud.jiro.rider.fileprovider", output.authority)
        activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(10)) }
        // The provider's Uri maps to a file under cache/images, which is where the written bytes
        // land.
        assertEquals(10L, activity.cacheDir.resolve("images").listFiles()!!.single().length())
        // The camera result carries no data, so the page receives the output Uri instead.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)

        chrome.onShowFileChooser(wv, callback, params)
        // Cancelling the picker hands null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), listOf(output), null), picked)
    }

    @Test
    fun linksAreRoutedInsideOrOutside() {
        // The app's own asset origin stays in the WebView. Every other link here is handed to
        // another app and reported as overridden.
        assertFalse(overrides("https://appassets.androidplatform.net/assets/index.html"))
        assertTrue(overrides("https://jiro.ng/ride"))
        assertEquals("https://jiro.ng/ride", started().dataString)
        assertTrue(overrides("intent:#Intent;component=ng.quantumcloud.jiro.rider/.MainActivity;" +
            "SEL;component=ng.quantumcloud.jiro.rider/.MainActivity;end"))
        val intent = started()
        // An intent: link loses its explicit component and selector and is marked browsable, so
        // the started intent names no component.
        assertNull(intent.component)
        assertNull(intent.selector)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(overrides("tel:+2348000000000"))
        // tel: opens the dialer rather than placing a call; mailto: uses SENDTO.
        assertEquals(Intent.ACTION_DIAL, started().action)
        assertTrue(overrides("https://wa.me/2348000000000"))
        assertEquals("https://wa.me/2348000000000", started().dataString)
        assertTrue(overrides("mailto:help@jiro.ng"))
        assertEquals(Intent.ACTION_SENDTO, started().action)

        // Only a browser is installed.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("com.browser", "com.browser.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertTrue(overrides("whatsapp://send?phone=2348000000000&text=Hi there"))
        // A whatsapp send link with no handler is rewritten to the wa.me web form, with its text
        // percent-encoded.
        assertEquals("https://wa.me/2348000000000?text=Hi%20there", started().dataString)
        assertTrue(overrides("intent://scan/#Intent;scheme=zxing;package=com.scan;" +
            "S.browser_fallback_url=https%3A%2F%2Fjiro.ng%2Fscan;end"))
        // An intent whose target package is absent falls back to its decoded browser_fallback_url.
        assertEquals("https://jiro.ng/scan", started().dataString)
        assertTrue(overrides("geo:6.5,3.4"))
        // A geo link that nothing can handle ends in a toast.
        assertEquals("No app on this phone can open that", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), "https://jiro.ng")
        wv.webViewClient.onReceivedSslError(wv, handler, error)
        // An SSL error cancels the load and tells the user with a toast.
        assertTrue(cancelled)
        assertEquals("SSL error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInThePageElseToTheBackground() {
        shadowOf(wv).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back goes back in the WebView and the task stays in front; with no
        // history, the task moves to the background.
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(wv).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun notificationPermissionAnswerReachesThePage() {
        val notify = activity.bridge("JiroNotify") as NotifyBridge
        notify.request()
        // The first request shows the system prompt for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answer(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The answer reaches the page through onNativeEvent, with the event name and a JSON string
        // holding the state.
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("window.onNativeEvent(\"notify.permission\",\"{\\\"state\\\":\\\"granted\\\"}\")"))
        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", notify.permission())
        notify.request()
        val settings = started()
        // Once the permission is granted, asking again opens the app's notification settings
        // instead of a prompt.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
