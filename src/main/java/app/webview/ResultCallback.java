/*
 * Converts an evaluateJavascript result into a boolean; only the exact text "true" counts, so
 * null, "false" or any other value reads as false. Kind 1 treats target as the AppWebView
 * and shows the download error on false, and every other kind passes the boolean to an
 * ActivityCallback.
 */
package app.webview;

import android.webkit.ValueCallback;

import java.util.Objects;

/** Decodes JavaScript boolean evaluateJavascript() results into native callbacks / failure UI. */
public final class ResultCallback implements ValueCallback<String> {
    public final int kind;
    /**
     * Its runtime type must match kind, otherwise the cast in onReceiveValue throws
     * ClassCastException.
     */
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceiveValue(String result) {
        boolean ok = Objects.equals(result, "true");
        switch (kind) {
            case 1:
                if (!ok) {
                    AppWebView host = (AppWebView) target;
                    host.activity.showDownloadError$app_directRelease();
                }
                return;
            default:
                ActivityCallback callback = (ActivityCallback) target;
                callback.invoke(ok);
                return;
        }
    }
}
