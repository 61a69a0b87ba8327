/*
 * Hosts the rider web app in one WebView, whose pages are served from a bundle that BundleUpdater
 * manages and that a WebViewAssetLoader intercepts. setupWebView wires up settings and JavaScript
 * bridges. It also installs a client that keeps only the asset origin inside the WebView and hands
 * other links to outside apps, plus a chrome client that turns page requests for the microphone,
 * location and files into Android prompts and activity results. A page request that needs an OS
 * prompt parks its callback in a field until the matching launcher's result answers it and clears
 * that field. Lifecycle callbacks record when the app went to the background, so onStart can apply
 * a staged bundle and reload, and they keep the static inFront flag current.
 */
package ng.quantumcloud.jiro.rider

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import java.io.File
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val TAG = "JiroWebView"

    private lateinit var webView: WebView
    /**
     * Replaced by loadBundle each time a bundle is loaded, so interception in
     * shouldInterceptRequest always reads the latest loader.
     */
    private lateinit var assets: WebViewAssetLoader
    private lateinit var bundles: BundleUpdater

    /**
     * Set by onShowFileChooser and answered exactly once, either by fileChooserLauncher or by the
     * launch-failure path, then cleared. WebView expects every chooser callback to get a value,
     * even null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Written by cameraIntent before the camera starts, read back in fileChooserLauncher, and
     * cleared together with filePathCallback.
     */
    private var pendingCameraUri: Uri? = null

    // OS-permission continuations parked while the Android prompt is up.
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    private var pendingMicRequest: PermissionRequest? = null

    /**
     * A picked item wins over a camera shot. The camera file counts only if it opens and reports
     * readable bytes, so a cancelled capture that leaves an empty file is dropped. Any result
     * other than RESULT_OK sends null, which tells the page the chooser was cancelled.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data?.data
        val cameraProduced = pendingCameraUri?.takeIf { uri ->
            runCatching {
                contentResolver.openInputStream(uri)?.use { it.available() > 0 } ?: false
            }.getOrDefault(false)
        }

        val uris = if (result.resultCode == Activity.RESULT_OK) {
            (data ?: cameraProduced)?.let { arrayOf(it) }
        } else null

        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
        pendingCameraUri = null
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* next tap uses it, or falls back to the gallery */ }

    /**
     * Answers the request parked by onPermissionRequest, granting only audio capture even if the
     * page also asked for other resources. Clearing afterwards means a later result cannot reach a
     * stale request.
     */
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingMicRequest?.let { req ->
            if (granted) req.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            else req.deny()
        }
        pendingMicRequest = null
    }

    /** POST_NOTIFICATIONS on 33+. Result goes to the page. */
    private val notifyPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        WebBridge.emit("notify.permission", JSONObject().put("state", if (granted) "granted" else "denied"))
    }

    /**
     * Either the fine or the coarse grant is enough to allow the page. The WebView callback's last
     * argument is false, so WebView does not remember the answer and prompts again next time. The
     * launch from onCreate has no parked callback, so pendingGeo is null there and only the
     * permission itself is requested.
     */
    private val fineLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = results.values.any { it }
        pendingGeo?.let { (origin, cb) -> cb.invoke(origin, granted, false) }
        pendingGeo = null
    }

    /** Requested at launch and when a page asks for the position. */
    private val locationPerms = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Returns null without a camera intent when CAMERA is not held; onShowFileChooser then offers
     * only the gallery for this tap. The file name uses the current time in milliseconds, so
     * repeated captures do not overwrite each other. The content URI comes from the FileProvider
     * whose authority is the package name plus ".fileprovider", and the grant flags let the camera
     * app write to it.
     */
    private fun cameraIntent(): Intent? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return null
        }
        val imagesDir = File(cacheDir, "images").apply { mkdirs() }
        val photoFile = File(imagesDir, "cam_${System.currentTimeMillis()}.jpg")
        val photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
        pendingCameraUri = photoUri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    /**
     * inFront is set after super.onResume and cleared before super.onPause, so it is only true
     * while the activity is fully in front.
     */
    override fun onResume() { super.onResume(); inFront = true }
    override fun onPause() { inFront = false; super.onPause() }

    /** Asks for notification permission on 33+, otherwise (or once granted)
     *  opens the app's notification settings. Runs on the main thread. */
    private fun askNotifyPermission() {
        // Posted to the UI thread so a caller on another thread, such as the NotifyBridge
        // callback, can use it. When the permission is already held, or the device is below API
        // 33, the user lands in the system notification settings for this package instead.
        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifyPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startActivity(
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
                )
            }
        }
    }

    override fun onDestroy() {
        // Undoes the WebBridge.attach from setupWebView before the activity, and its WebView, go
        // away.
        WebBridge.detach()
        super.onDestroy()
    }

    // Wall-clock stamp of the last backgrounding.
    private var backgroundAt = 0L

    override fun onStart() {
        super.onStart()
        // Returns early if setupWebView has not assigned bundles yet.
        if (!::bundles.isInitialized) return
        // backgroundAt is 0 until the first onStop, so the first start never applies a bundle.
        // Example: stopped at time T and restarted at T + BACKGROUND_APPLY_MS or later, with
        // safeToReload true and a staged bundle that applyStaged accepts, the page reloads from
        // the new bundle.
        if (backgroundAt > 0 &&
            System.currentTimeMillis() - backgroundAt >= BundleUpdater.BACKGROUND_APPLY_MS &&
            bundles.safeToReload
        ) {
            // Away for five minutes or more and safe to reload: a staged
            // bundle becomes the page.
            if (bundles.hasStaged() && bundles.applyStaged()) {
                loadBundle()
            }
        }
        // Always look for a newer bundle.
        bundles.check()
    }

    override fun onStop() {
        // Read by the next onStart to measure how long the app was away.
        backgroundAt = System.currentTimeMillis()
        super.onStop()
    }

    /**
     * Registers the same reload callback again after each load, so a later boot signal from the
     * updater also reloads.
     */
    private fun loadBundle() {
        // Rebuild the loader so interception follows the current bundle.
        assets = bundles.loader()
        webView.loadUrl(OriginMigrationBridge.startUrl(this))
        bundles.watchBoot { loadBundle() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        setupWebView()

        // Ask for location at launch if it is not granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            fineLocationLauncher.launch(locationPerms)
        }

        // Back walks the WebView history first. At the first page it moves the task to the
        // background instead of finishing, so the activity and its WebView stay alive.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) webView.goBack()
            else moveTaskToBack(true)
        }
    }

    /**
     * Order matters here: bundles is created and launched before its loader is taken and before
     * the first loadUrl. All JavaScript interfaces are added before that first load so the first
     * page can see them.
     */
    private fun setupWebView() {
        webView = findViewById(R.id.webView)
        WebView.setWebContentsDebuggingEnabled(true)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false

        // An empty origin allow-list keeps the X-Requested-With header off
        // every request.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(webView.settings, emptySet())
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
            WebSettingsCompat.setUserAgentMetadata(
                webView.settings,
                UserAgentMetadata.Builder()
                    .setBrandVersionList(
                        listOf(
                            UserAgentMetadata.BrandVersion.Builder()
                                .setBrand("Chromium")
                                .setMajorVersion("148")
                                .setFullVersion("148.0.0.0")
                                .build(),
                            UserAgentMetadata.BrandVersion.Builder()
                                .setBrand("Google Chrome")
                                .setMajorVersion("148")
                                .setFullVersion("148.0.0.0")
                                .build(),
                            UserAgentMetadata.BrandVersion.Builder()
                                .setBrand("Not/A)Brand")
                                .setMajorVersion("99")
                                .setFullVersion("99.0.0.0")
                                .build()
                        )
                    )
                    .setMobile(true)
                    .setPlatform("Android")
                    .build()
            )
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "JiroRider/0.1"
            setGeolocationEnabled(true)
            // Mixed HTTP content on HTTPS pages is blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs this view.
        cm.setAcceptThirdPartyCookies(webView, true)

        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
        webView.addJavascriptInterface(LocationBridge(this), "JiroLocation")
        webView.addJavascriptInterface(CallAudioBridge(this), "JiroAudio")
        webView.addJavascriptInterface(NotifyBridge(this, { askNotifyPermission() }), "JiroNotify")
        webView.addJavascriptInterface(RideWatchBridge(this), "JiroRideWatch")
        webView.addJavascriptInterface(OriginMigrationBridge(this, webView), "JiroMigrate")
        bundles = BundleUpdater(this, "rider").also { it.launch() }
        webView.addJavascriptInterface(bundles, "JiroBundle")
        WebBridge.attach(webView)
        assets = bundles.loader()

        webView.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // A null return lets WebView fetch the request from the network itself. Only URLs
                // that the current loader maps are answered from the bundle.
                return assets.shouldInterceptRequest(request.url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url
                // A URL with no scheme is left for WebView to load as usual.
                val scheme = url.scheme ?: return false

                if (scheme == "tel") {
                    // tel links always count as handled. A dial failure is swallowed, so the
                    // WebView never tries to load tel: as a page.
                    runCatching { startActivity(Intent(Intent.ACTION_DIAL, url)) }
                    return true
                }

                val host = url.host ?: ""
                return when (scheme) {
                    // Only the bundle's own origin loads here; other sites open outside.
                    "http", "https" -> if (host == WebViewAssetLoader.DEFAULT_DOMAIN) false else openOutside(url)
                    "mailto" -> openOutside(url, action = Intent.ACTION_SENDTO)
                    "whatsapp" -> {
                        val phone = url.getQueryParameter("phone").orEmpty()
                        val text = url.getQueryParameter("text")
                        // Web fallback for when WhatsApp is not installed.
                        val fallback = Uri.parse(
                            "https://wa.me/$phone${text?.let { "?text=${Uri.encode(it)}" } ?: ""}"
                        )
                        openOutside(url, fallback)
                    }
                    "intent" -> {
                        // Hand intent: links to the OS as browsable links, with no
                        // component or selector; if that fails, try the link's
                        // browser_fallback_url.
                        try {
                            val intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector leaves the OS to resolve the intent
                            // from its action and data alone, together with the BROWSABLE
                            // category.
                            intent.component = null
                            intent.selector = null
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            true
                        } catch (_: Throwable) {
                            // The URI is parsed again because the first parse is out of scope
                            // here. If parsing itself failed, this yields null and only the
                            // original URL is tried.
                            val fallback = runCatching {
                                Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
                                    .getStringExtra("browser_fallback_url")
                            }.getOrNull()?.let(Uri::parse)
                            openOutside(url, fallback)
                        }
                    }
                    else -> openOutside(url)
                }
            }

            /**
             * Open a link that belongs to another app, and say so when no app
             * on this phone can take it.
             */
            private fun openOutside(
                uri: Uri,
                fallback: Uri? = null,
                action: String = Intent.ACTION_VIEW,
            ): Boolean {
                // startActivity throws when no activity matches, which makes launch report false,
                // so the fallback and then the toast are tried in that order.
                fun launch(target: Uri): Boolean =
                    runCatching {
                        startActivity(Intent(action, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.isSuccess

                if (launch(uri)) return true
                if (fallback != null && launch(fallback)) return true

                Toast.makeText(
                    this@MainActivity,
                    "No app on this phone can open that",
                    Toast.LENGTH_SHORT,
                ).show()
                return true // never let the failed URL be loaded as a page
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // A broken certificate fails closed: the load is cancelled.
                handler.cancel()
                Toast.makeText(this@MainActivity, "SSL error", Toast.LENGTH_SHORT).show()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest) {
                // A request with no audio capture in it is denied outright.
                val needsAudio = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (!needsAudio) {
                    request.deny()
                    return
                }
                // Grant the microphone to the page only once the app holds RECORD_AUDIO.
                runOnUiThread {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        pendingMicRequest = request
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Only the fine permission is checked. Holding just coarse still leads to a
                // prompt, whose result then allows the page.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    callback.invoke(origin, true, false)
                    return
                }
                // Parked until fineLocationLauncher's result arrives. A second prompt before then
                // replaces this pair.
                pendingGeo = origin to callback
                fineLocationLauncher.launch(locationPerms)
            }

            override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
                if (m != null) {
                    Log.d(TAG, "[${m.sourceId()}:${m.lineNumber()}] ${m.message()}")
                }
                // Returning true marks the message as handled after it has been logged, or skipped
                // when m is null.
                return true
            }

            override fun onShowFileChooser(
                wv: WebView?,
                cb: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Cancels any chooser still open from an earlier call before taking over the new
                // callback.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = cb

                val accepts = params?.acceptTypes?.filter { it.isNotBlank() }
                val onlyImages = accepts?.all { it.startsWith("image") } == true
                val camera = cameraIntent()
                val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = if (onlyImages) "image/*" else "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_MIME_TYPES, accepts?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: arrayOf("image/*"))
                }
                // With capture requested and the camera ready, the camera opens directly.
                // Otherwise a chooser offers the gallery, with the camera as an extra entry when
                // it is available.
                val chooser = if (params?.isCaptureEnabled == true && camera != null) {
                    camera
                } else {
                    Intent.createChooser(gallery, "Add a photo").apply {
                        if (camera != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                    }
                }

                // If launching throws, the page gets null at once and the parked state is reset,
                // so the next tap starts clean.
                runCatching { fileChooserLauncher.launch(chooser) }.onFailure {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                    pendingCameraUri = null
                }
                // True tells WebView that this app owns the chooser and will answer cb.
                return true
            }
        }

        webView.loadUrl(OriginMigrationBridge.startUrl(this))
        // Load the bundle again whenever the updater's boot watcher calls back.
        bundles.watchBoot { loadBundle() }
    }

    companion object {
        /** True between onResume and onPause. */
        @Volatile var inFront = false
    }
}
