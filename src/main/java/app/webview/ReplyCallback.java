/*
 * Result callback the download bridge creates for a "begin" action. It holds the pendingCount
 * value from when the message arrived; if onPageStarted has changed the count since, the result
 * belongs to an old page and is dropped without a reply. Otherwise false shows an error and sends
 * a negative reply. True queues a DownloadActionTask with the original JSON and payload, unless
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
    public final DownloadController session;
    public final JSONObject message;
    public final JavaScriptReplyProxy replyProxy;
    /**
     * Holds the storage-permission reason text that BridgeMessageListener passes in; it reaches
     * DownloadActionTask unchanged.
     */
    public final String payload;

    public ReplyCallback(int generation, DownloadController session, JSONObject message, JavaScriptReplyProxy replyProxy, String payload) {
        this.generation = generation;
        this.session = session;
        this.message = message;
        this.replyProxy = replyProxy;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object value) {
        boolean granted = (Boolean) value;
        DownloadController session = this.session;
        // Example: the message arrives at pendingCount 3, the user navigates so the count becomes
        // 4, and then the result comes in; 3 != 4, so nothing runs and the page gets no reply.
        if (generation != session.pendingCount) return Unit.INSTANCE;
        if (!granted) {
            session.showError();
            session.sendDownloadReply(replyProxy, false);
            return Unit.INSTANCE;
        }
        if (!session.blocked) {
            session.downloadExecutor.execute(new DownloadActionTask(session, message, payload, replyProxy));
        }
        return Unit.INSTANCE;
    }
}
