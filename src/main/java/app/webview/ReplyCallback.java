/*
 * Result callback the download bridge creates for a "begin" action. It holds the pageGeneration
 * value from when the message arrived; if onPageStarted has changed the count since, the result
 * belongs to an old page and is dropped without a reply. Otherwise false shows an error and sends
 * a negative reply. True queues a DownloadActionTask with the original JSON and default name, unless
 * downloads are blocked.
 */
package app.webview;

import androidx.webkit.JavaScriptReplyProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Runs a bridge download action once the result is true; results that arrive after
 * another page load started are ignored.
 */
public final class ReplyCallback implements Function1 {
    public final int generation;
    public final DownloadController controller;
    public final JSONObject message;
    public final JavaScriptReplyProxy replyProxy;
    /**
     * Holds the default file name that BridgeMessageListener passes in; it reaches
     * DownloadActionTask unchanged.
     */
    public final String defaultName;

    public ReplyCallback(int generation, DownloadController controller, JSONObject message, JavaScriptReplyProxy replyProxy, String defaultName) {
        this.generation = generation;
        this.controller = controller;
        this.message = message;
        this.replyProxy = replyProxy;
        this.defaultName = defaultName;
    }

    @Override
    public Object invoke(Object value) {
        boolean granted = (Boolean) value;
        DownloadController controller = this.controller;
        // Example: the message arrives at pageGeneration 3, the user navigates so the count becomes
        // 4, and then the result comes in; 3 != 4, so nothing runs and the page gets no reply.
        if (generation != controller.pageGeneration) return Unit.INSTANCE;
        if (!granted) {
            controller.showError();
            controller.sendDownloadReply(replyProxy, false);
            return Unit.INSTANCE;
        }
        if (!controller.blocked) {
            controller.downloadExecutor.execute(new DownloadActionTask(controller, message, defaultName, replyProxy));
        }
        return Unit.INSTANCE;
    }
}
