/*
 * Guards navigation and resource loading for the main WebView and forwards page life-cycle events
 * to the host activity. Each page event is checked with UrlUtils.isAllowedUrl: a disallowed page
 * is stopped in onPageStarted and ignored by the later callbacks. A page start also bumps the
 * DownloadController's pageGeneration and queues a session cleanup, which voids permission results
 * meant for the previous page. Requests for file or content URIs, disallowed main-frame loads and
 * non-GET requests to the internal billing orders path get a blocked response. Main-frame
 * navigation decisions are left to AppWebView.handleNavigation.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.collections.SetsKt;
import util.UrlUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

public final class AppWebViewClient extends WebViewClient {
    public final AppWebView host;

    public AppWebViewClient(AppWebView host) {
        this.host = host;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        host.activity.pageHistoryChanged$app_directRelease(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (!UrlUtils.isAllowedUrl(url)) return;
        AppWebView host = this.host;
        // Without document-start script support the start script is injected both here and in
        // onPageFinished, so the page gets it once content is visible and again when loading ends.
        if (!host.documentStartSupported) {
            host.evaluateJavascript(host.startScript, null);
        }
        host.activity.pageCommitted$app_directRelease(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!UrlUtils.isAllowedUrl(url)) return;
        AppWebView host = this.host;
        if (!host.documentStartSupported) {
            host.evaluateJavascript(host.startScript, null);
        }
        host.activity.pageCommitted$app_directRelease(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!UrlUtils.isAllowedUrl(url)) {
            view.stopLoading();
            host.activity.pageBlocked$app_directRelease();
            return;
        }
        DownloadController downloads = host.downloads;
        // Incrementing before anything else makes a ReplyCallback created for the old page see a
        // different generation and drop its result.
        downloads.pageGeneration++;
        // CleanupRunnable kind 0 closes the previous page's download stream on the download
        // executor; this step is skipped while downloads are blocked.
        if (!downloads.blocked) downloads.downloadExecutor.execute(new CleanupRunnable(downloads, 0));
        host.activity.denyMicrophone$app_directRelease();
        host.activity.pageStarted$app_directRelease(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        host.activity.pageFailed$app_directRelease(request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!request.isForMainFrame()) return;
        // Status codes below 400 are not failures, so only main-frame 4xx and 5xx responses show
        // the failure page.
        if (errorResponse.getStatusCode() < 400) return;
        host.activity.pageFailed$app_directRelease(request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        host.activity.rendererGone$app_directRelease();
        // Returning true tells WebView the app handled the renderer loss, so the app process is
        // not killed along with it.
        return true;
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // The response is answered before the frame check, so subframe hits also go back to
        // safety; only main-frame hits show the failure page.
        SafeBrowsingHelper.goBackToSafety(callback);
        if (!request.isForMainFrame()) return;
        host.activity.pageFailed$app_directRelease(request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        Collection<String> localSchemes = SetsKt.setOf(new String[]{"file", "content"});
        if (localSchemes.contains(scheme)) {
            return UrlUtils.blockedResponse();
        }
        String urlString = url.toString();
        if (request.isForMainFrame() && !UrlUtils.isAllowedUrl(urlString)) return UrlUtils.blockedResponse();
        // Returning null lets WebView load the request normally, so every GET and every request to
        // a non-internal host passes untouched.
        if (Objects.equals(request.getMethod(), "GET")) return null;
        if (!UrlRules.isInternalHost(urlString)) return null;
        // Path without trailing slashes
        String rawPath = url.getPath();
        String path = null;
        if (rawPath != null) {
            int end = rawPath.length();
            // Trailing slashes are stripped so that "/api/billing/orders/" and
            // "/api/billing/orders//" both match the blocked path.
            while (end > 0 && rawPath.charAt(end - 1) == '/') {
                end--;
            }
            path = rawPath.substring(0, end);
        }
        if (Objects.equals(path, "/api/billing/orders")) return UrlUtils.blockedResponse();
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Subframe navigations stay in place only for the https, about, blob and data schemes,
        // compared in lower case; returning true cancels any other scheme.
        if (!request.isForMainFrame()) {
            Collection<String> inlineSchemes = SetsKt.setOf(new String[]{"https", "about", "blob", "data"});
            String scheme = request.getUrl().getScheme();
            String lower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            return !inlineSchemes.contains(lower);
        }
        boolean isGet = Objects.equals(request.getMethod(), "GET");
        return AppWebView.handleNavigation(host, url, isGet);
    }
}
