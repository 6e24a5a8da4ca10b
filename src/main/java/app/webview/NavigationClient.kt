/*
 * Keeps a secondary WebView from ever showing content: every subresource request gets an empty
 * response, and a renderer crash or any page start other than about:blank destroys it through the
 * host's destroyView. A main-frame GET is routed to the host instead (app URLs open internally,
 * others go through handleNavigation), and returning true always cancels the view's own load.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import links.emptyResponse
import links.isAppUrl

internal class NavigationClient(
    private val appWebView: AppWebView,
    private val view: WebView,
) : WebViewClient() {
    override fun onPageStarted(target: WebView, url: String, icon: Bitmap?) {
        if (url != "about:blank") {
            appWebView.destroyView(view)
        }
    }

    override fun onRenderProcessGone(target: WebView, detail: RenderProcessGoneDetail): Boolean {
        appWebView.destroyView(view)
        return true
    }

    override fun shouldInterceptRequest(
        target: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? =
        emptyResponse()

    override fun shouldOverrideUrlLoading(
        target: WebView,
        request: WebResourceRequest,
    ): Boolean {
        if (request.isForMainFrame && request.method == "GET") {
            val url = request.url.toString()
            // A view already removed by destroyView fails this check, so a repeated callback
            // cannot route the same link a second time.
            if (view in appWebView.activeViews) {
                if (url.isAppUrl()) {
                    appWebView.activity.openInternal(url)
                } else {
                    AppWebView.handleNavigation(appWebView, url, true)
                }
                appWebView.destroyView(view)
            }
        }
        return true
    }
}
