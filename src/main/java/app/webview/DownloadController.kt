/*
 * Downloads https files for the app. startDownload checks the scheme and a permission that depends
 * on the Android version, then runs downloadFile on a single-thread executor, so downloads run one
 * after another. downloadFile follows redirects itself, sends the WebView's cookies where allowed,
 * rejects failed or error-looking responses and streams the body into a target taken from
 * the download store. Permission prompts are shared: callbacks wait in waitingCallbacks while
 * one request is pending, and all of them receive its result. Failures appear as a toast through
 * showError, which, like sendDownloadReply, posts to the UI thread.
 * startDownload reaches downloadFile through ConfigCallback and CookieSyncRunnable on the io
 * executor; a download without cookies is handed to DownloadManager instead.
 */
package app.webview

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import app.storage.DownloadStore
import files.normalizeMimeType
import files.resolveFileName
import io.nordera.app.MainActivity
import io.nordera.app.R
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class DownloadController(@JvmField val activity: MainActivity) {
    @JvmField val store =
        activity.applicationContext.let { applicationContext ->
            DownloadStore().apply {
                context = applicationContext
                downloadManager = applicationContext.getSystemService(DownloadManager::class.java)
                notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
                reservedNames = LinkedHashSet()
            }
        }
    @JvmField
    val ioExecutor = Executors.newSingleThreadExecutor()
    @JvmField val downloadExecutor = Executors.newSingleThreadExecutor()
    @JvmField
    var pageGeneration = 0
    private var permissionRequestPending = false
    @JvmField var blocked = false
    /** The blob download in progress (DownloadActionTask), or null. */
    @JvmField
    var session: DownloadSession? = null
    private var notificationPermissionRequested = false
    private val waitingCallbacks = ArrayDeque<(Boolean) -> Unit>()
    /**
     * The pending flag is cleared first, and the queue is copied and emptied before any callback
     * runs, so a callback that asks for permission again starts a new request rather than joining
     * this one.
     */
    private val permissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            permissionRequestPending = false
            if (granted) {
                blocked = false
                notificationPermissionRequested = false
            }
            val callbacks = waitingCallbacks.toList().also { waitingCallbacks.clear() }
            callbacks.forEach { it(granted) }
        }

    fun startDownload(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // Non-https URLs, including ones that cannot be parsed, fail at once with the error toast.
        if (UrlRules.parseUri(url)?.scheme != "https") return showError()
        val defaultFilename = activity.getString(R.string.download)
        // ConfigCallback takes the answer: a denied permission, like a failure inside downloadFile,
        // shows the error.
        withStoragePermission { allowed ->
            ConfigCallback(this, url, mimeType, contentDisposition, defaultFilename, userAgent).invoke(allowed)
        }
    }

    fun downloadFile(
        startUrl: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
        defaultFilename: String,
    ) {
        var url = startUrl
        // Six attempts allow the first request plus five redirects; a sixth redirect ends the loop
        // and reaches the error below. Each hop's scheme is checked again, so a redirect to http
        // fails.
        repeat(6) {
            check(UrlRules.parseUri(url)?.scheme == "https")
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                // This loop handles redirects itself, so each hop is scheme-checked and gets its
                // own cookie decision.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 20_000
                connection.readTimeout = 45_000
                if (userAgent.isNotEmpty()) connection.setRequestProperty("User-Agent", userAgent)
                val cookie = (if (UrlRules.isInternalHost(url)) CookieManager.getInstance().getCookie(url) else null) ?: ""
                if (cookie.isNotEmpty()) {
                    connection.setRequestProperty("Cookie", cookie)
                }
                val status = connection.responseCode
                if (status in setOf(
                        HttpsURLConnection.HTTP_MOVED_PERM,
                        HttpsURLConnection.HTTP_MOVED_TEMP,
                        303,
                        307,
                        308,
                    )
                ) {
                    // Location may be relative and is resolved against the current URL; a missing
                    // header fails the check. The finally block still disconnects before the next
                    // hop.
                    url = URL(connection.url, checkNotNull(connection.getHeaderField("Location"))).toString()
                    return@repeat
                }
                check(status in 200..299)
                // A server header takes precedence over the caller's value.
                val disposition = connection.getHeaderField("Content-Disposition") ?: contentDisposition
                val safeMimeType =
                    (connection.contentType ?: mimeType).normalizeMimeType()
                // HTML or JSON bodies are only accepted when explicitly sent as an attachment.
                val looksLikeErrorPage =
                    (disposition == null || !ATTACHMENT_DISPOSITION.containsMatchIn(disposition)) &&
                        (safeMimeType == "text/html" || safeMimeType == "application/json")
                // For example, text/html sent with inline; filename=attachment.html fails, because
                // attachment there follows = rather than a separator, while attachment;
                // filename=a.html passes.
                check(!looksLikeErrorPage)
                val filename = resolveFileName(null, url, disposition, safeMimeType, defaultFilename)
                val target = store.openOutput(store.reserveName(filename), safeMimeType)
                val output = target.output
                try {
                    var written = 0L
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            written += count.toLong()
                        }
                    }
                    val expected = connection.contentLengthLong
                    // A Content-Length of -1 means unknown and is accepted; otherwise a body of
                    // the wrong size, say 900 of 1000 bytes, fails and takes the cleanup path.
                    check(expected < 0 || expected == written)
                    output.close()
                    target.commit()
                    return
                } catch (error: Exception) {
                    // Each cleanup step is wrapped so its own error cannot replace the original
                    // one, which is rethrown for CookieSyncRunnable to report.
                    runCatching { output.close() }
                    runCatching { target.discard() }
                    throw error
                }
            } finally {
                connection.disconnect()
            }
        }
        error("Too many download redirects")
    }

    fun showError() {
        activity.runOnUiThread {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    fun sendDownloadReply(replyProxy: JavaScriptReplyProxy, success: Boolean) {
        // Posts {version:1,status:saved|failed} back to the page on the UI thread; any error from
        // postMessage is discarded.
        activity.runOnUiThread {
            runCatching {
                replyProxy.postMessage(
                    JSONObject()
                        .put("version", 1)
                        .put("status", if (success) "saved" else "failed")
                        .toString(),
                )
            }
        }
    }

    fun withStoragePermission(onResult: (Boolean) -> Unit) {
        // While blocked is set the callback is never invoked, so the download is dropped without a
        // message.
        if (blocked) return
        // Android 9 and below need storage write access, 13 and above need notifications, and the
        // versions in between need nothing.
        val permission =
            when {
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ->
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    Manifest.permission.POST_NOTIFICATIONS
                else -> null
            }
        // Notification access is requested only once. After that request has finished, later
        // downloads proceed even if it was denied: on Android 14, for example, a denial drops this
        // download, but the next one starts without a prompt.
        if (permission == null ||
            ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED ||
            (
                permission == Manifest.permission.POST_NOTIFICATIONS &&
                    notificationPermissionRequested &&
                    !permissionRequestPending
            )
        ) {
            return onResult(true)
        }
        // Every caller is queued, but only the first one launches the system prompt; the rest wait
        // for its result.
        waitingCallbacks.addLast(onResult)
        if (permissionRequestPending) return
        permissionRequestPending = true
        if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            notificationPermissionRequested = true
        }
        permissionLauncher.launch(permission)
    }

    private companion object {
        val ATTACHMENT_DISPOSITION = Regex("(?i)(?:^|[;\\s])attachment(?:\\s*;|$)")
    }
}
