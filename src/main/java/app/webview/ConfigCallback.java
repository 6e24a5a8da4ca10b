/*
 * Result callback that carries the details of one download until the result arrives. False shows
 * the controller's error; true queues a CookieSyncRunnable with the same URL, MIME type,
 * Content-Disposition, default file name and user agent on the io executor. Unit.INSTANCE is
 * returned as the listener's empty result.
 */
package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Starts the cookie check for a download when the result is true, otherwise reports an error.
 */
public final class ConfigCallback implements Function1 {
    public final DownloadController controller;
    public final String url;
    public final String mimeType;
    public final String contentDisposition;
    public final String defaultFilename;
    public final String userAgent;

    public ConfigCallback(DownloadController controller, String url, String mimeType, String contentDisposition, String defaultFilename, String userAgent) {
        this.controller = controller;
        this.url = url;
        this.mimeType = mimeType;
        this.contentDisposition = contentDisposition;
        this.defaultFilename = defaultFilename;
        this.userAgent = userAgent;
    }

    @Override
    public Object invoke(Object value) {
        // A null or non-Boolean value throws here during the cast or the unboxing.
        boolean granted = (Boolean) value;
        DownloadController controller = this.controller;
        if (!granted) {
            controller.showError();
        } else {
            controller.ioExecutor.execute(new CookieSyncRunnable(controller, this.url, this.mimeType, this.contentDisposition, this.defaultFilename, this.userAgent));
        }
        return Unit.INSTANCE;
    }
}
