/*
 * The Java-side URL predicates of the web view: an allowed (app) URL is a non-null URL that
 * UrlRules classifies as internal, and a blocked request gets an empty response.
 */
package util;

import android.webkit.WebResourceResponse;

import app.webview.UrlChecks;

import java.io.ByteArrayInputStream;

public final class UrlUtils {
    private UrlUtils() {}

    /** True for a non-null URL that UrlChecks.isInternal accepts; a null URL is false. */
    public static boolean isAllowedUrl(String url) {
        return url != null && UrlChecks.isInternal(url);
    }

    public static boolean isAppUrl(String url) {
        return isAllowedUrl(url);
    }

    /** An empty response that nothing loads from. */
    public static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
