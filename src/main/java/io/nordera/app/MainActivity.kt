/*
 * The app's only screen: the main web view of https://chat.appsite.example/app, full screen, with
 * the parts that serve it (downloads, file chooser, links out, update check, network watcher,
 * push token listener). The web view's clients report page events, fullscreen video, microphone
 * and file requests here; the statics are the runners that ActivityAction, ActivityCallback,
 * UpdateTask and ActivityCallbacks call.
 */
package io.nordera.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.webview.ActivityAction
import app.webview.ActivityCallback
import app.webview.ActivityCallbacks
import app.webview.AppWebView
import app.webview.CameraCaptureTask
import app.webview.ChooserDialogCancelListener
import app.webview.ChooserDialogClickListener
import app.webview.ChooserLauncher
import app.webview.DownloadController
import app.webview.FileChooserHelper
import app.webview.LinkHandler
import app.webview.NetworkWatcher
import app.webview.ResultCallback
import app.webview.UpdateCheck
import app.webview.UpdateController
import app.webview.UpdateTask
import app.webview.UrlRules
import links.isAppUrl
import push.PushTokenListener

class MainActivity : ComponentActivity() {
    internal lateinit var web: AppWebView
    @JvmField
    var rendererCrashed = false
    lateinit var chooser: FileChooserHelper
    lateinit var updates: UpdateController
    private lateinit var downloads: DownloadController
    private lateinit var links: LinkHandler
    private val network = NetworkWatcher(this)
    private val microphone = ActivityCallbacks(this)
    private val microphoneLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { microphone.setEnabled(it) }
    private var pendingMicrophone: PermissionRequest? = null
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    private var backPending = false
    private var queuedUrl: String? = null
    private var failedUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chooser = FileChooserHelper(this)
        downloads = DownloadController(this)
        web = AppWebView(this, downloads)
        links = LinkHandler(this)
        updates = UpdateController(this)
        setContentView(web)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (fullscreenView != null) return exitFullscreen()
                if (backPending) return
                backPending = true
                // The page may take the back press (a cancelled serpent:back event), else
                // ActivityCallback 1 goes back in history or tries the page's Escape handling.
                val back = ActivityCallback(1, this@MainActivity)
                if (web.url.isAppUrl()) {
                    web.evaluateJavascript(
                        "(() => !window.dispatchEvent(new CustomEvent('serpent:back', { cancelable: true })))()",
                        ResultCallback(0, back),
                    )
                } else {
                    back.invoke(false)
                }
            }
        })
        val token = ActivityCallback(0, this)
        SerpentMessagingService.tokenListener = PushTokenListener { token.invoke(it) }
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(network)
        queuedUrl = viewUrl(intent) ?: HOME
        web.post(ActivityAction(this, 0))
        web.post(ActivityAction(this, 1))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        queuedUrl = viewUrl(intent) ?: return
        web.post(ActivityAction(this, 0))
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        web.refreshSession()
    }

    override fun onPause() {
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        SerpentMessagingService.tokenListener = null
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(network)
        pendingMicrophone?.deny()
        pendingMicrophone = null
        chooser.dialog?.dismiss()
        updates.stopped = true
        updates.dialog?.dismiss()
        updates.dialog = null
        updates.executor.shutdown()
        (web.parent as ViewGroup?)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    /** The internal URL of a VIEW intent, or null for any other intent or a link that leaves the app. */
    private fun viewUrl(intent: Intent): String? {
        val data = intent.dataString
        if (intent.action != Intent.ACTION_VIEW || data == null) return null
        return UrlRules.toInternalStudioUrl(data)
    }

    fun clearBackPending() {
        backPending = false
    }

    fun scheduleNetworkUpdate() {
        web.post(ActivityAction(this, 2))
    }

    fun openInternal(url: String) {
        web.loadUrl(url)
    }

    fun openExternal(url: String) {
        links.openLink(url)
    }

    internal fun showDownloadError() {
        downloads.showError()
    }

    internal fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (fullscreenView != null) return callback.onCustomViewHidden()
        fullscreenView = view
        fullscreenCallback = callback
        (web.parent as ViewGroup).addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        web.visibility = View.INVISIBLE
        WindowInsetsControllerCompat(window, window.decorView).run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    internal fun exitFullscreen() {
        val view = fullscreenView ?: return
        val callback = fullscreenCallback
        fullscreenView = null
        fullscreenCallback = null
        (view.parent as ViewGroup?)?.removeView(view)
        web.visibility = View.VISIBLE
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        callback?.onCustomViewHidden()
    }

    internal fun requestMicrophone(request: PermissionRequest) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources ||
            !UrlRules.isInternalHost(request.origin.toString())
        ) {
            return request.deny()
        }
        if (microphone.isEnabled()) return request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        pendingMicrophone?.deny()
        pendingMicrophone = request
        microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    internal fun cancelMicrophone(request: PermissionRequest) {
        if (pendingMicrophone === request) pendingMicrophone = null
    }

    internal fun denyMicrophone() {
        pendingMicrophone?.deny()
        pendingMicrophone = null
    }

    internal fun chooseFile(params: WebChromeClient.FileChooserParams, callback: ValueCallback<Array<Uri>>): Boolean {
        // One request at a time: a second one while the dialog, a picker or the camera is open gets null.
        if (chooser.busy || chooser.filePathCallback != null) {
            callback.onReceiveValue(null)
            return true
        }
        chooser.filePathCallback = callback
        chooser.allowMultiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        // Accept types are MIME types or ".ext" names, possibly comma-joined; ".ext" goes through
        // extensionMimeTypes, a type in extraMimeTypes also brings application/octet-stream (the
        // type providers report those files under), and no usable type offers acceptedMimeTypes.
        val types = LinkedHashSet<String>()
        for (accept in params.acceptTypes.orEmpty().flatMap { it.split(',') }.map { it.trim().lowercase() }) {
            if (accept.startsWith(".")) {
                (FileChooserHelper.extensionMimeTypes[accept.substring(1)] as List<*>?)?.forEach { types.add(it as String) }
            } else if (accept.contains('/')) {
                types.add(accept)
                if (FileChooserHelper.extraMimeTypes.contains(accept)) types.add("application/octet-stream")
            }
        }
        val documents = ArrayList<String>(if (types.isEmpty()) FileChooserHelper.acceptedMimeTypes.map { it as String } else types)
        val media = ArrayList(documents.filter { it.startsWith("image/") || it.startsWith("video/") })
        val items = ArrayList<Pair<String, Function0<*>>>()
        items.add(Pair("Files", ChooserLauncher(documents, chooser, 0)))
        if (media.isNotEmpty()) items.add(Pair("Photos and videos", ChooserLauncher(media, chooser, 1)))
        if (media.any { it.startsWith("image/") }) items.add(Pair("Camera", { chooser.runSafely(CameraCaptureTask(0, chooser)) }))
        chooser.items = items
        chooser.dialog = AlertDialog.Builder(this)
            .setItems(items.map { it.first }.toTypedArray(), ChooserDialogClickListener(chooser, items, 0))
            .setOnCancelListener(ChooserDialogCancelListener(0, chooser))
            .show()
        return true
    }

    internal fun pageHistoryChanged(url: String) {
        title = web.title ?: url
    }

    internal fun pageStarted(url: String) {
        failedUrl = null
    }

    internal fun pageCommitted(url: String) {
        title = web.title ?: url
        // The saved push token reaches an internal page once it has loaded.
        val token = getSharedPreferences("serpent_push", MODE_PRIVATE).getString("fcm_token", null)
        if (token != null && url.isAppUrl()) postPushToken(this, token)
    }

    internal fun pageBlocked() {
        // A stopped load leaves the page that was shown; with none, the home page is shown.
        if (!web.canGoBack()) web.loadUrl(HOME)
    }

    internal fun pageFailed(url: String) {
        failedUrl = url
    }

    internal fun rendererGone() {
        rendererCrashed = true
        recreate()
    }

    internal fun applyWebTheme(dark: Boolean) {
        val color = if (dark) Color.BLACK else Color.WHITE
        window.statusBarColor = color
        window.navigationBarColor = color
        WindowInsetsControllerCompat(window, window.decorView).run {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    companion object {
        private const val HOME = "https://chat.appsite.example/app"

        /** ActivityAction 0: loads the link queued by onCreate or onNewIntent (a VIEW intent or home). */
        @JvmStatic
        fun loadQueuedUrl(activity: MainActivity) {
            val url = activity.queuedUrl ?: return
            activity.queuedUrl = null
            activity.web.loadUrl(url)
        }

        /** ActivityAction 1: starts the update check on the controller's thread. */
        @JvmStatic
        fun startUpdateCheck(activity: MainActivity) {
            if (activity.updates.stopped) return
            activity.updates.executor.execute(
                UpdateCheck(activity.updates, activity.getSharedPreferences("updates", MODE_PRIVATE), System.currentTimeMillis()),
            )
        }

        /** ActivityAction 2: reloads a failed page once the network can reach the internet again. */
        @JvmStatic
        fun reloadFailedPage(activity: MainActivity) {
            val url = activity.failedUrl ?: return
            val connectivity = activity.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
            activity.failedUrl = null
            activity.web.loadUrl(url)
        }

        /** ActivityCallback 0, the push token listener: hops to the UI thread with UpdateTask 2. */
        @JvmStatic
        fun postPushToken(activity: MainActivity, token: String): Boolean =
            activity.web.post(UpdateTask(activity, token, 2))

        /** UpdateTask 2: hands the token to the page. */
        @JvmStatic
        fun dispatchPushToken(activity: MainActivity, token: String) {
            activity.web.dispatchPushToken(token)
        }

        /** The microphone permission state (ActivityCallbacks.isEnabled). */
        @JvmStatic
        fun hasMicrophonePermission(activity: MainActivity): Boolean =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        /** The answer to the RECORD_AUDIO request (ActivityCallbacks.setEnabled): grants or denies the waiting page request. */
        @JvmStatic
        fun answerMicrophoneRequest(activity: MainActivity, granted: Boolean) {
            val request = activity.pendingMicrophone ?: return
            activity.pendingMicrophone = null
            if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else request.deny()
        }
    }
}
