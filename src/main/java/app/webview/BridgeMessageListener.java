/*
 * Receives postMessage calls from page JavaScript and serves one of two bridges, chosen by kind:
 * kind 0 passes JSON download requests to the host's DownloadController, and any other kind
 * switches the app's web theme. Both bridges drop a message unless it comes from the main frame
 * and from an origin listed in UrlRules.internalHosts. The view must also show an allowed URL of
 * that same origin. A "begin" action waits for storage permission through a ReplyCallback stamped
 * with the controller's pageGeneration, so a page load in between voids it. Other actions go
 * straight to the download executor.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import kotlin.collections.CollectionsKt;
import io.nordera.app.R;
import util.UrlUtils;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Handles messages posted by trusted pages: download bridge requests (kind 0)
 * and web theme changes (any other kind).
 */
public final class BridgeMessageListener implements WebViewCompat.WebMessageListener {
    /**
     * Set once at construction; 0 selects the download bridge and every other value selects the
     * theme bridge.
     */
    public final int kind;
    public final AppWebView host;

    public BridgeMessageListener(AppWebView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onPostMessage(final WebView view, final WebMessageCompat message,
                              final Uri sourceOrigin, final boolean isMainFrame,
                              final JavaScriptReplyProxy reply) {
        switch (kind) {
            case 0: {
                // Download bridge: only accepted from the main frame of a trusted origin on an allowed page
                if (!isMainFrame || !CollectionsKt.contains(UrlRules.internalHosts, UrlRules.originOf(sourceOrigin.toString())) || !UrlUtils.isAllowedUrl(view.getUrl()) || !AppWebView.isSameOrigin(sourceOrigin, view.getUrl())) {
                    return;
                }
                final String data = message.getData();
                if (data != null) {
                    final DownloadController controller = host.downloads;
                    // Payloads over 262400 characters, and any message while downloads are
                    // blocked, get a negative reply at once, so the page still receives an answer.
                    if (data.length() > 262400 || controller.blocked) {
                        controller.sendDownloadReply(reply, false);
                        return;
                    }
                    JSONObject json = null;
                    // A parse failure of any kind leaves json null, and the check below answers it
                    // with a negative reply instead of letting the exception escape.
                    try { json = new JSONObject(data); } catch (Throwable ignored) {}
                    if (json == null) {
                        controller.sendDownloadReply(reply, false);
                        return;
                    }
                    String action = json.optString("action");
                    if (Objects.equals(action, "begin")) {
                        final String defaultName = controller.activity.getString(R.string.storage_permission_reason);
                        // Snapshot of pageGeneration, which onPageStarted increments, so
                        // ReplyCallback can tell that a new page started before permission was
                        // decided.
                        final int generation = controller.pageGeneration;
                        controller.withStoragePermission(new ReplyCallback(generation, controller, json, reply, defaultName));
                        return;
                    }
                    if (controller.blocked) return;
                    // Non-begin actions run with an empty default name, whereas begin passes the
                    // default file name through ReplyCallback.
                    controller.downloadExecutor.execute(new DownloadActionTask(controller, json, "", reply));
                }
                return;
            }
            default: {
                // Theme bridge: same origin checks as the download bridge
                if (!isMainFrame || !CollectionsKt.contains(UrlRules.internalHosts, UrlRules.originOf(sourceOrigin.toString())) || !UrlUtils.isAllowedUrl(view.getUrl()) || !AppWebView.isSameOrigin(sourceOrigin, view.getUrl())) {
                    return;
                }
                final String data = message.getData();
                if (data != null) {
                    // Only the exact strings "dark" and "light" act, and any other text is ignored;
                    // each runs through runOnUiThread with ThemeRunnable kind 0 for dark and 1 for
                    // light.
                    switch (data) {
                        case "dark":
                            host.activity.runOnUiThread(new ThemeRunnable(host, 0));
                            break;
                        case "light":
                            host.activity.runOnUiThread(new ThemeRunnable(host, 1));
                            break;
                    }
                }
                return;
            }
        }
    }
}
