/*
 * Answers a Safe Browsing hit by sending the WebView back to safety, passing true so the hit is
 * reported.
 */
package app.webview;

import android.webkit.SafeBrowsingResponse;

/**
 * Keeps the SafeBrowsingResponse call in a class of its own.
 */
public abstract class SafeBrowsingHelper {
    public static void goBackToSafety(SafeBrowsingResponse response) {
        response.backToSafety(true);
    }
}
