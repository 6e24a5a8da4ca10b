/*
 * Holds the state of one in-progress download: the reply proxy that started it, the output it
 * writes to, and the bytes still owed.
 */
package app.webview;

import androidx.webkit.JavaScriptReplyProxy;

import app.storage.OutputHandle;

public final class DownloadSession {
    // Bytes still expected before the download may finish.
    public long remaining;
    public final JavaScriptReplyProxy replyProxy;
    public final OutputHandle stream;

    public DownloadSession(JavaScriptReplyProxy replyProxy, OutputHandle stream, long remaining) {
        this.replyProxy = replyProxy;
        this.stream = stream;
        this.remaining = remaining;
    }
}
