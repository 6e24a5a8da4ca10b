/*
 * Runs on the io executor and chooses how a download is fetched. Cookies for the URL are read from
 * WebView only when UrlRules marks the host as internal; any other host counts as having none.
 * With no cookie text, a file name is derived from the body, URL, MIME type and given name, and
 * the request goes to systemServices. With cookies, DownloadController.downloadFile does the fetch
 * itself. An exception from the cookie lookup or from either path ends in showError.
 */
package app.webview;

import android.webkit.CookieManager;

import app.storage.DownloadStore;
import files.FileNamesKt;

/**
 * Looks up cookies for the download URL: without cookies the download goes through
 * systemServices, otherwise the download controller fetches it itself.
 */
public final class CookieSyncRunnable implements Runnable {
    public final DownloadController session;
    public final String url;
    public final String body;
    public final String mimeType;
    public final String filename;
    public final String userAgent;

    public CookieSyncRunnable(DownloadController session, String url, String body, String mimeType, String filename, String userAgent) {
        this.session = session;
        this.url = url;
        this.body = body;
        this.mimeType = mimeType;
        this.filename = filename;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        DownloadController session = this.session;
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
            session.showError();
            return;
        }
        String filename = this.filename;
        String userAgent = this.userAgent;
        String body = this.body;
        String mimeType = this.mimeType;
        try {
            // Example: an external host, or an internal host without cookies, gives cookieLen 0
            // and takes this branch; an internal host with any cookie goes to downloadFile.
            if (cookieLen == 0) {
                String cdFilename = FileNamesKt.normalizeMimeType(body);
                String filename2 = FileNamesKt.resolveFileName(null, url, mimeType, cdFilename, filename);
                DownloadStore services = session.systemServices;
                services.a(url, userAgent, services.g(filename2), cdFilename);
                return;
            }
            session.downloadFile(url, userAgent, mimeType, body, filename);
        } catch (Exception ignored) {
            session.showError();
        }
    }
}
