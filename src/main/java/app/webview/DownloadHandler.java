/*
 * Receives WebView download requests and ignores them unless the host currently shows an allowed
 * URL; blob: URLs go to host.saveBlob, and every other URL goes to the controller's startDownload.
 */
package app.webview;

import android.webkit.DownloadListener;

import util.UrlUtils;

/** Routes page downloads: blob URLs go to saveBlob, all others to the download controller. */
public final class DownloadHandler implements DownloadListener {
    public final AppWebView host;

    public DownloadHandler(AppWebView host) {
        this.host = host;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (!UrlUtils.isAllowedUrl(host.getUrl())) return;
        if (url.startsWith("blob:")) {
            host.saveBlob(url, contentDisposition, mimeType);
            return;
        }
        // A null user agent is replaced by an empty string, so startDownload always receives a
        // non-null value.
        String ua = userAgent == null ? "" : userAgent;
        host.downloads.startDownload(url, ua, contentDisposition, mimeType);
    }
}
