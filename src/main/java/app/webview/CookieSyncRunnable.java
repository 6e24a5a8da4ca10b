/*
 * Runs on the io executor and chooses how a download is fetched. Cookies for the URL are read from
 * WebView only when UrlRules marks the host as internal; any other host counts as having none.
 * With no cookie text, a file name is derived from the Content-Disposition, URL, MIME type and
 * default name, and the request goes to DownloadManager through the download store. With cookies,
 * DownloadController.downloadFile does the fetch itself. An exception from the cookie lookup or
 * from either path ends in showError.
 */
package app.webview;

import android.webkit.CookieManager;

import app.storage.DownloadStore;
import files.FileNamesKt;

/**
 * Looks up cookies for the download URL: without cookies the download goes through
 * DownloadManager, otherwise the download controller fetches it itself.
 */
public final class CookieSyncRunnable implements Runnable {
    public final DownloadController controller;
    public final String url;
    public final String mimeType;
    public final String contentDisposition;
    public final String defaultFilename;
    public final String userAgent;

    public CookieSyncRunnable(DownloadController controller, String url, String mimeType, String contentDisposition, String defaultFilename, String userAgent) {
        this.controller = controller;
        this.url = url;
        this.mimeType = mimeType;
        this.contentDisposition = contentDisposition;
        this.defaultFilename = defaultFilename;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        DownloadController controller = this.controller;
        String url = this.url;
        int cookieLen = 0;
        try {
            String cookies;
            // Only the length is kept, so an internal host with an empty or null cookie string
            // behaves exactly like an external host.
            if (!UrlRules.isInternalHost(url) || (cookies = CookieManager.getInstance().getCookie(url)) == null) {
                cookies = "";
            }
            cookieLen = cookies.length();
        } catch (Exception ignored) {
            controller.showError();
            return;
        }
        String defaultFilename = this.defaultFilename;
        String userAgent = this.userAgent;
        String mimeType = this.mimeType;
        String contentDisposition = this.contentDisposition;
        try {
            // Example: an external host, or an internal host without cookies, gives cookieLen 0
            // and takes this branch; an internal host with any cookie goes to downloadFile.
            if (cookieLen == 0) {
                String safeMimeType = FileNamesKt.normalizeMimeType(mimeType);
                String filename = FileNamesKt.resolveFileName(null, url, contentDisposition, safeMimeType, defaultFilename);
                DownloadStore store = controller.store;
                store.enqueue(url, userAgent, store.reserveName(filename), safeMimeType);
                return;
            }
            controller.downloadFile(url, userAgent, contentDisposition, mimeType, defaultFilename);
        } catch (Exception ignored) {
            controller.showError();
        }
    }
}
