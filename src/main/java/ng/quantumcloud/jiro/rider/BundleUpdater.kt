package ng.quantumcloud.jiro.rider

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.content.pm.PackageInfoCompat
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream

import org.json.JSONObject

/**
 * Over-the-air updates of the web bundle (JS/HTML/CSS) served to the WebView.
 *
 * Trust model: manifest.json is only accepted when manifest.sig verifies against the
 * P-256 public key compiled into the APK; the zip it names must then match the
 * manifest's size and sha256.
 *
 * Layout:  filesDir/bundles/{version}/  — the unzipped web root, served under
 *          /assets/ by [loader].  SharedPreferences ("jiro_bundle"): active / prev /
 *          staged / activeOk / tries / bad / checkedAt.
 */
class BundleUpdater(
  private val context: Context,
  private val app: String,
  /** Where manifest.json, manifest.sig and the zips are served. */
  private val otaBase: String = OTA_BASE,
) {
  private val prefs = context.getSharedPreferences("jiro_bundle", Context.MODE_PRIVATE)
  private val root = File(context.filesDir, "bundles")
  private val io = Executors.newSingleThreadExecutor()
  private val checking = AtomicBoolean(false)
  private val main = Handler(Looper.getMainLooper())

  /** The APK's build (versionCode). A bundle whose manifest `minShell` is higher
   *  than this is never staged. */
  val shellVersion: Long =
    try {
      PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    } catch (_: Throwable) {
      // Matches the minShell default of 1, so manifests without minShell still pass.
      1L
    }

  /** Version of the bundle baked into the APK — the floor we never serve below. */
  val embedded: Long =
    try {
      // Without bundle.json this is 0, so any downloaded version above 0 qualifies.
      JSONObject(context.assets.open("bundle.json").bufferedReader().use { it.readText() }).optLong("version", 0L)
    } catch (_: Throwable) {
      0L
    }

  @Volatile var current: Long = 0L
    private set

  /** Set by the page through [setSafe]: whether a reload is safe right now. */
  @Volatile var safeToReload = false
    private set

  private fun dir(v: Long) = File(root, v.toString())

  private fun valid(v: Long) = v > 0 && File(dir(v), "index.html").isFile

  private fun bad(): Set<String> = prefs.getStringSet("bad", emptySet()) ?: emptySet()

  // ---- boot: pick what to serve, and never get stuck -----------------------------

  fun launch() {
    promoteStaged()
    var active = prefs.getLong("active", 0L)
    if (active > 0 && !prefs.getBoolean("activeOk", false)) {
      // Never reported ready: count this boot attempt.
      val tries = prefs.getInt("tries", 0) + 1
      prefs.edit().putInt("tries", tries).commit()
      if (tries > 2) {
        markBad(active) // repeatedly failed to report ready ⇒ roll back
        active = prefs.getLong("active", 0L)
      }
    }
    // Anything at or below embedded, or missing index.html, falls back to the APK's assets.
    if (active <= embedded || !valid(active)) {
      prefs.edit().remove("active").commit()
      active = 0L
    }
    current = active
    Log.i(TAG, "shell=$shellVersion embedded=$embedded serving=${if (current > 0) current else "apk"}")
    io.execute { cleanup() }
  }

  /** Promote a valid staged bundle to active. Returns true iff a NEW bundle was made
   *  active (and not yet proven). */
  private fun promoteStaged(): Boolean {
    val staged = prefs.getLong("staged", 0L)
    if (staged <= 0) return false
    // Cleared before the checks, so a stale or invalid staged value is consumed once rather than
    // retried on every boot.
    prefs.edit().remove("staged").commit()
    val old = prefs.getLong("active", 0L)
    if (!valid(staged) || staged <= maxOf(embedded, old)) return false
    // Prev only becomes the old active if that one reported ready; otherwise the earlier proven
    // prev is kept, so rollback never lands on an unproven bundle.
    val prev = if (old > 0 && prefs.getBoolean("activeOk", false)) old else prefs.getLong("prev", 0L)
    prefs.edit().putLong("active", staged).putBoolean("activeOk", false).putInt("tries", 0).putLong("prev", prev).commit()
    return true
  }

  /** True when a newer, already-downloaded bundle is waiting to be applied. */
  fun hasStaged(): Boolean {
    val s = prefs.getLong("staged", 0L)
    return s > maxOf(embedded, current) && valid(s)
  }

  /** Apply the staged bundle now, so the loader picks the new version up on the
   *  next load. */
  fun applyStaged(): Boolean {
    if (!promoteStaged()) return false
    // Updated so the next loader() serves the new dir.
    current = prefs.getLong("active", 0L)
    return true
  }

  // ---- serving and boot watch ----------------------------------------------------

  fun loader(): WebViewAssetLoader {
    val handler =
      if (current > 0) WebViewAssetLoader.InternalStoragePathHandler(context, dir(current))
      else WebViewAssetLoader.AssetsPathHandler(context)
    return WebViewAssetLoader.Builder().setHttpAllowed(true).addPathHandler("/assets/", handler).build()
  }

  /** Rolls the current bundle back and reloads if it hasn't reported ready within
   *  [READY_TIMEOUT_MS]. */
  fun watchBoot(reload: () -> Unit) {
    val v = current
    if (v <= 0 || prefs.getBoolean("activeOk", false)) return
    main.postDelayed({
      // If current changed meanwhile (applyStaged or another rollback), this timer is stale and
      // does nothing.
      if (current == v && !prefs.getBoolean("activeOk", false)) {
        Log.w(TAG, "bundle $v never became ready — rolling back")
        markBad(v)
        current = prefs.getLong("active", 0L)
        reload()
      }
    }, READY_TIMEOUT_MS)
  }

  /** Roll a failed/dead bundle out and back to what last proved good (else the APK copy). */
  private fun markBad(v: Long) {
    val prev = prefs.getLong("prev", 0L)
    // Kotlin's + builds a new set; the set returned by getStringSet is never modified in place.
    val e = prefs.edit().putStringSet("bad", bad() + v.toString()).putInt("tries", 0).remove("prev")
    // Prev is restored only while it is above embedded and still on disk. It was proven before, so
    // activeOk is true. Prev is then cleared, so a second failure falls to the APK copy.
    if (prev > embedded && valid(prev)) {
      e.putLong("active", prev).putBoolean("activeOk", true)
    } else {
      e.remove("active").putBoolean("activeOk", false)
    }
    e.commit() // synchronous
  }

  @JavascriptInterface
  fun ready() {
    // Only a downloaded bundle needs proving; the APK copy is never rolled back.
    if (current > 0) prefs.edit().putBoolean("activeOk", true).putInt("tries", 0).apply()
  }

  @JavascriptInterface
  fun setSafe(safe: Boolean) {
    safeToReload = safe
  }

  // ---- update check (throttled; only stages the bundle) --------------------------

  @JavascriptInterface
  fun info(): String =
    JSONObject()
      .put("shell", shellVersion)
      .put("embedded", embedded)
      .put("current", current)
      .put("staged", prefs.getLong("staged", 0L))
      .put("prev", prefs.getLong("prev", 0L))
      .put("checkedAt", prefs.getLong("checkedAt", 0L))
      .toString()

  @JavascriptInterface
  fun checkNow() = check(force = true)

  fun check(force: Boolean = false) {
    if (!force && System.currentTimeMillis() - prefs.getLong("checkedAt", 0L) < CHECK_EVERY_MS) return
    // One check at a time. cleanup() relies on this flag to spare the .tmp dir being written.
    if (!checking.compareAndSet(false, true)) return
    io.execute {
      try {
        fetchAndStage()
      } catch (e: Exception) {
        Log.w(TAG, "check failed: ${e.message}")
      } finally {
        checking.set(false)
      }
    }
  }

  private fun fetchAndStage() {
    val base = "$otaBase$app/"
    val manifestBytes = get("${base}manifest.json", 64 * 1024)
    val sig = String(get("${base}manifest.sig", 4 * 1024)).trim()
    if (!verify(manifestBytes, sig)) {
      Log.w(TAG, "manifest signature invalid — ignored")
      return
    }
    // checkedAt is written only after a valid signature, so failed fetches don't delay the next
    // attempt.
    prefs.edit().putLong("checkedAt", System.currentTimeMillis()).apply()

    val m = JSONObject(String(manifestBytes))
    val version = m.getLong("version")
    val file = m.getString("file")
    val sha = m.getString("sha256").lowercase()
    val size = m.getLong("size")
    // A manifest signed for another app is ignored even though the signature verifies.
    if (m.getString("app") != app) return
    if (version <= maxOf(embedded, current, prefs.getLong("staged", 0L))) return
    if (bad().contains(version.toString())) return
    // Compat gate: a bundle that needs a newer shell than this build is never staged.
    if (m.optLong("minShell", 1L) > shellVersion) {
      Log.i(TAG, "bundle $version needs shell ${m.optLong("minShell")} — reinstall required")
      return
    }
    // The name pattern has no slash, so the file can't point outside base or the cache dir.
    if (!Regex("[A-Za-z0-9._-]+\\.zip").matches(file) || size <= 0 || size > MAX_ZIP_BYTES) return

    val zip = File(context.cacheDir, "bundle-$version.zip")
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      download("$base$file", zip, size, digest)
      // Lowercase hex, compared with the manifest's lowercased sha256.
      if (digest.digest().joinToString("") { "%02x".format(it) } != sha) {
        Log.w(TAG, "bundle $version sha256 mismatch")
        return
      }
      root.mkdirs()
      // Extract into a .tmp dir and rename it only once it holds index.html, so a half-written dir
      // never carries a version name that valid() accepts.
      val tmp = File(root, "$version.tmp")
      tmp.deleteRecursively()
      tmp.mkdirs()
      unzip(zip, tmp)
      if (!File(tmp, "index.html").isFile) {
        tmp.deleteRecursively()
        return
      }
      dir(version).deleteRecursively()
      if (!tmp.renameTo(dir(version))) {
        tmp.deleteRecursively()
        return
      }
      // Staged is recorded only after the rename, so it always names a complete dir.
      prefs.edit().putLong("staged", version).commit()
      Log.i(TAG, "bundle $version staged")
    } finally {
      // The zip is removed on every path, including mismatch and exceptions.
      zip.delete()
    }
  }

  /** SHA256withECDSA against the embedded key. */
  private fun verify(data: ByteArray, sigB64: String): Boolean =
    try {
      val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)))
      Signature.getInstance("SHA256withECDSA").run {
        initVerify(key)
        update(data)
        verify(Base64.decode(sigB64, Base64.DEFAULT))
      }
    } catch (_: Throwable) {
      false
    }

  // ---- net + zip (short timeouts, size caps, zip-slip guard) ---------------------

  private fun open(url: String): HttpURLConnection {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 30000
    c.useCaches = false
    c.setRequestProperty("Cache-Control", "no-cache")
    // Reading responseCode sends the request. A non-200 reply throws, and check() logs it.
    if (c.responseCode != 200) {
      c.disconnect()
      error("$url → ${c.responseCode}")
    }
    return c
  }

  private fun get(url: String, max: Int): ByteArray {
    val c = open(url)
    try {
      val out = ByteArrayOutputStream()
      c.inputStream.use { s ->
        val b = ByteArray(8192)
        while (true) {
          val n = s.read(b)
          if (n < 0) break
          out.write(b, 0, n)
          // Checked after each write, so the buffer may briefly hold up to max + 8192 bytes.
          if (out.size() > max) error("$url too large")
        }
      }
      return out.toByteArray()
    } finally {
      c.disconnect()
    }
  }

  private fun download(url: String, to: File, size: Long, digest: MessageDigest) {
    val c = open(url)
    try {
      var total = 0L
      c.inputStream.use { s ->
        to.outputStream().use { out ->
          val b = ByteArray(65536)
          while (true) {
            val n = s.read(b)
            if (n < 0) break
            total += n
            // Abort as soon as the stream exceeds the declared size; a short stream fails at the
            // check below.
            if (total > size) error("bundle larger than manifest says")
            digest.update(b, 0, n)
            out.write(b, 0, n)
          }
        }
      }
      if (total != size) error("bundle size $total ≠ $size")
    } finally {
      c.disconnect()
    }
  }

  private fun unzip(zip: File, into: File) {
    // The trailing separator stops a sibling such as "5.tmpx" from passing the prefix test against
    // "5.tmp".
    val root = into.canonicalPath + File.separator
    ZipInputStream(zip.inputStream().buffered()).use { zin ->
      var entry = zin.nextEntry
      while (entry != null) {
        val out = File(into, entry.name)
        // Canonical paths resolve "../" and similar, so any entry that would land outside the temp
        // dir aborts the whole unzip.
        if (!out.canonicalPath.startsWith(root)) throw SecurityException("zip entry outside bundle: ${entry.name}")
        if (entry.isDirectory) {
          out.mkdirs()
        } else {
          out.parentFile?.mkdirs()
          out.outputStream().use { zin.copyTo(it) }
        }
        entry = zin.nextEntry
      }
    }
  }

  /** Delete bundle dirs other than current, prev and staged. While a check is
   *  running, its .tmp dir is left alone. */
  private fun cleanup() {
    val keep = setOf(current, prefs.getLong("prev", 0L), prefs.getLong("staged", 0L)).filter { it > 0 }.map { it.toString() }.toSet()
    root.listFiles()?.forEach {
      if (it.name !in keep && !(checking.get() && it.name.endsWith(".tmp"))) it.deleteRecursively()
    }
  }

  companion object {
    private const val TAG = "JiroBundle"
    const val OTA_BASE = "https://bundles.example/ota/"
    private const val CHECK_EVERY_MS = 30 * 60 * 1000L
    const val BACKGROUND_APPLY_MS = 5 * 60 * 1000L
    private const val READY_TIMEOUT_MS = 25000L
    private const val MAX_ZIP_BYTES = 40L * 1024 * 1024
    // Public half of the OTA signing keypair: it can verify but never forge.
    private const val PUBLIC_KEY =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXs706OqLSAUB+29jDEhPvdlerCFz226bhdzaALwam/B800oys1xub8bmizTPGeE08AIv6pJLCI40aoSRQEjflg=="
  }
}
