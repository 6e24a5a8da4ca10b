/*
 * Result callback that carries the details of one download until the result arrives. False shows
 * the controller's error; true queues a CookieSyncRunnable with the same URL, body, MIME type,
 * file name and user agent on the io executor. Unit.INSTANCE is returned as the listener's empty
 * result.
 */
package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Starts the cookie check for a download when the result is true, otherwise reports an error.
 */
public final class ConfigCallback implements Function1 {
    public final DownloadController session;
    public final String url;
    public final String body;
    public final String mimeType;
    public final String filename;
    public final String userAgent;

    public ConfigCallback(DownloadController session, String url, String body, String mimeType, String filename, String userAgent) {
        this.session = session;
        this.url = url;
        this.body = body;
        this.mimeType = mimeType;
        this.filename = filename;
        this.userAgent = userAgent;
    }

    @Override
    public Object invoke(Object value) {
        // A null or non-Boolean value throws here during the cast or the unboxing.
        boolean granted = (Boolean) value;
        DownloadController session = this.session;
        if (!granted) {
            session.showError();
        } else {
            session.ioExecutor.execute(new CookieSyncRunnable(session, this.url, this.body, this.mimeType, this.filename, this.userAgent));
        }
        return Unit.INSTANCE;
    }
}
