/*
 * Configures the app's main WebView with restrictive settings and attaches its bridges, download
 * listener and clients. Two web message listeners and a document-start script are registered only
 * for the allowed origins, and only when the WebView supports those features;
 * documentStartSupported reports whether the script was installed. activeViews holds secondary
 * WebViews, which destroyView and destroy tear down. Kotlin strings reach page scripts through
 * JSONObject.quote, which turns them into JavaScript string literals, and handleNavigation decides
 * whether a URL is opened, downloaded or saved.
 */
package app.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.nordera.app.MainActivity
import io.nordera.app.R
import links.isAppUrl
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class AppWebView(
    @JvmField
    internal val activity: MainActivity,
    @JvmField
    internal val downloads: DownloadController,
) : WebView(activity) {
    private val allowedOrigins = setOf("https://chat.appsite.example", "https://appsite.example")
    /**
     * Built once at construction; the pay-mode global is set on the first line, so it exists
     * before the bundled webview.js asset runs.
     */
    @JvmField
    internal val startScript =
        buildString {
            appendLine("window.__serpentAndroidPayMode = ${JSONObject.quote("external")};")
            append(activity.assets.open("webview.js").bufferedReader().use { it.readText() })
        }
    /**
     * Insertion-ordered; destroyView destroys only views still in this set, so this class destroys
     * each view at most once.
     */
    @JvmField
    internal val activeViews = linkedSetOf<WebView>()
    /**
     * saveBlob refuses every blob when this is false, which is the same case in which init
     * registers no listener.
     */
    private val messageListenerSupported =
        WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")
    @JvmField
    var documentStartSupported = false

    init {
        settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(false)
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = true
            userAgentString = "$userAgentString Assistant-Android/1.1.1"
        }
        setBackgroundColor(activity.getColor(R.color.app_background))
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(this@AppWebView, false)
        }

        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            WebViewCompat.addWebMessageListener(
                this,
                "SerpentAndroidDownloads",
                allowedOrigins,
                BridgeMessageListener(this, 0),
            )
            WebViewCompat.addWebMessageListener(
                this,
                "SerpentAndroidTheme",
                allowedOrigins,
                BridgeMessageListener(this, 1),
            )
        }
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            WebViewCompat.addDocumentStartJavaScript(this, startScript, allowedOrigins)
            documentStartSupported = true
        }
        setDownloadListener(DownloadHandler(this))
        webViewClient = AppWebViewClient(this)
        webChromeClient = AppChromeClient(this)
    }

    override fun loadUrl(url: String) {
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        super.loadUrl(url, additionalHttpHeaders)
    }

    fun destroyView(view: WebView) {
        if (activeViews.remove(view)) view.destroy()
    }

    fun dispatchPushToken(token: String) {
        // The token is sent only when the current page is an app URL and the token has content;
        // the page's handler is optional, while the custom event is always dispatched.
        if (url.isAppUrl() && token.isNotBlank()) {
            val quoted = JSONObject.quote(token)
            evaluateJavascript(
                """(() => {
                if (typeof window.__serpentAndroidPushToken === 'function') {
                    window.__serpentAndroidPushToken($quoted);
                }
                window.dispatchEvent(new CustomEvent('serpent:push-token', { detail: { token: $quoted } }));
            })()""".trimIndent(),
                null,
            )
        }
    }

    fun saveBlob(url: String, contentDisposition: String?, mimeType: String?) {
        val blobUri = url.removePrefix("blob:").toUri()
        val blobOrigin =
            Uri.Builder()
                .scheme(blobUri.scheme)
                .encodedAuthority(blobUri.encodedAuthority)
                .build()
        if (!messageListenerSupported ||
            !UrlRules.originOf(blobOrigin.toString()).let { it in UrlRules.internalHosts } ||
            !isSameOrigin(blobOrigin, getUrl())
        ) {
            activity.showDownloadError()
            return
        }
        val suggestedName =
            if (contentDisposition == null) "" else
                URLUtil.guessFileName(url, contentDisposition, mimeType)
        // The callback receives a JSON-encoded result, so only the literal string true counts as
        // success; a missing page function yields false and shows the error.
        evaluateJavascript(
            "Boolean(window.__serpentAndroidSaveBlob?.(${JSONObject.quote(url)}, ${JSONObject.quote(suggestedName)}))",
        ) { supported ->
            if (supported == "true") return@evaluateJavascript
            activity.showDownloadError()
        }
    }

    override fun destroy() {
        // The set is copied first because destroyView removes entries while the loop runs.
        activeViews.toList().forEach(::destroyView)
        super.destroy()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The first finger lift permanently turns off the gesture requirement, so media may
        // autoplay after any touch.
        if (event.actionMasked == MotionEvent.ACTION_UP && settings.mediaPlaybackRequiresUserGesture) {
            settings.mediaPlaybackRequiresUserGesture = false
        }
        return super.dispatchTouchEvent(event)
    }

    fun refreshSession() {
        // The flush runs before the URL check, so cookies are persisted even when the page is not
        // an app URL.
        CookieManager.getInstance().flush()
        if (!url.isAppUrl()) return
        // A login page is reloaded outright; any other page gets its optional refresh hooks plus
        // synthetic focus and visibilitychange events.
        evaluateJavascript(
            """(() => {
                if (location.pathname === '/login') {
                    location.reload();
                    return;
                }
                window.SerpentSession?.refresh?.();
                document.querySelector('#billing-panel')?.billingRefresh?.();
                window.dispatchEvent(new Event('focus'));
                document.dispatchEvent(new Event('visibilitychange'));
            })()""".trimIndent(),
            null,
        )
    }

    internal companion object {
        /**
         * Only scheme and host are compared, so ports are ignored; a null page URL never counts as
         * the same origin.
         */
        @JvmStatic
        fun isSameOrigin(uri: Uri, pageUrl: String?): Boolean {
            val page = pageUrl?.toUri() ?: return false
            return page.host.equals(uri.host) && page.scheme.equals(uri.scheme)
        }

        /**
         * Returns false only for an app link whose internal target is null or equal to the
         * original URL; every other case returns true. With allowOpen false the call only
         * classifies: an external https link, for example, returns true without opening anything.
         * Blob URLs are saved only when allowOpen is set and the current page is an app URL.
         */
        @JvmStatic
        fun handleNavigation(appWebView: AppWebView, url: String, allowOpen: Boolean): Boolean {
            if (allowOpen && url.startsWith("blob:") && appWebView.url.isAppUrl()) {
                appWebView.saveBlob(url, null, null)
                return true
            }
            return when (UrlRules.classify(url)) {
                UrlKind.INTERNAL -> {
                    val target = UrlRules.toInternalStudioUrl(url)
                    if (target == null || target == url) {
                        false
                    } else {
                        if (allowOpen) {
                            appWebView.activity.openInternal(target)
                        }
                        true
                    }
                }
                UrlKind.EXTERNAL -> {
                    if (allowOpen) {
                        appWebView.activity.openExternal(url)
                        true
                    } else {
                        true
                    }
                }
                UrlKind.DOWNLOAD -> {
                    if (allowOpen) {
                        appWebView.downloads.startDownload(
                            url = url,
                            userAgent = appWebView.settings.userAgentString,
                            mimeType = null,
                            contentDisposition = null,
                        )
                        true
                    } else {
                        true
                    }
                }
                UrlKind.BLOCKED -> true
            }
        }
    }
}
