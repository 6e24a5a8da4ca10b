/*
 * Posted through runOnUiThread by the theme bridge, where "dark" maps to kind 0 (applyWebTheme
 * true) and "light" maps to 1 (false).
 */
package app.webview;

/** Applies the dark (kind 0) or light web theme on the UI thread. */
public final class ThemeRunnable implements Runnable {
    public final int kind;
    public final AppWebView host;

    public ThemeRunnable(AppWebView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                host.activity.applyWebTheme$app_directRelease(true);
                return;
            default:
                host.activity.applyWebTheme$app_directRelease(false);
        }
    }
}
