/*
 * Handles one download message from a page by switching on its action to start, feed, finish or
 * abort a single DownloadSession kept in the controller's session field. Only one session exists
 * at a time, and every later message must arrive on the same reply proxy that began it. Each
 * handled message is answered through sendDownloadReply with true. Any exception discards the
 * session if this reply owns it, shows an error and answers false. The expected order is begin,
 * then chunks, then finish, and abort is accepted at any point.
 */
package app.webview;

import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

import app.storage.OutputHandle;
import app.storage.DownloadStore;
import files.FileNamesKt;

public final class DownloadActionTask implements Runnable {
    public final DownloadController controller;
    public final String defaultName;
    public final JavaScriptReplyProxy replyProxy;
    public final JSONObject request;

    public DownloadActionTask(DownloadController downloadController, JSONObject request, String defaultName, JavaScriptReplyProxy javaScriptReplyProxy) {
        this.controller = downloadController;
        this.request = request;
        this.defaultName = defaultName;
        this.replyProxy = javaScriptReplyProxy;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean sameReply;
        DownloadController controller = this.controller;
        JSONObject request = this.request;
        String defaultName = this.defaultName;
        JavaScriptReplyProxy reply = this.replyProxy;
        try {
            // Captured once before the switch; finish checks this snapshot while the other
            // branches reread controller.session.
            DownloadSession snapshot = controller.session;
            String action = request.getString("action");
            boolean check = true;
            if (action == null) {
                throw new IllegalStateException("Unknown download action");
            }
            switch (action) {
                case "abort":
                    DownloadSession current = controller.session;
                    // Abort tears down the session only if this reply owns it; an abort from any
                    // other reply still gets a true answer and leaves the active session alone.
                    if ((current == null ? null : current.replyProxy) == reply) {
                        DownloadSession session = controller.session;
                        if (session != null) {
                            OutputHandle handle = session.stream;
                            // Close and discard are guarded separately, so a failed close still
                            // runs discard, and both failures are ignored.
                            try {
                                handle.output.close();
                            } catch (Throwable unused) {
                            }
                            try {
                                handle.discard.invoke();
                            } catch (Throwable unused) {
                            }
                        }
                        controller.session = null;
                        controller.showError();
                    }
                    controller.sendDownloadReply(reply, true);
                    return;
                case "begin":
                    long size = request.getLong("size");
                    // Begin is refused when size is negative, above 1073741824 bytes, or another
                    // session is active; e.g. size 2000000000 leaves check false, throws, and the
                    // catch answers false.
                    if (0 > size || size >= 1073741825 || snapshot != null) {
                        check = false;
                    }
                    if (check) {
                        String mime = FileNamesKt.normalizeMimeType(request.optString("mime"));
                        String fileName = FileNamesKt.resolveFileName(request.optString("name"), "", null, mime, defaultName);
                        DownloadStore store = controller.store;
                        // remaining starts at the declared size; chunks count it down and finish
                        // requires it to be exactly zero.
                        controller.session = new DownloadSession(reply, store.openOutput(store.reserveName(fileName), mime), size);
                        controller.sendDownloadReply(reply, true);
                        return;
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                case "chunk":
                    DownloadSession active = controller.session;
                    if (active != null) {
                        sameReply = active.replyProxy == reply;
                    } else {
                        sameReply = false;
                    }
                    if (sameReply) {
                        // Flag 2 is Base64.NO_WRAP. A chunk must be non-empty, at most 196608
                        // decoded bytes and no larger than remaining; e.g. with 100 remaining, a
                        // 150-byte chunk throws and the session is discarded.
                        byte[] data = Base64.decode(request.getString("data"), Base64.NO_WRAP);
                        if (data.length != 0) {
                            check = false;
                        }
                        if (check || data.length > 196608 || data.length > active.remaining) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        active.stream.output.write(data);
                        active.remaining -= data.length;
                        controller.sendDownloadReply(reply, true);
                        return;
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                case "finish":
                    if (snapshot != null) {
                        check = snapshot.replyProxy == reply;
                        // A finish before all declared bytes arrive is rejected, so a 1000-byte
                        // session that received 600 is discarded rather than committed.
                        if (!check || snapshot.remaining != 0) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        OutputHandle handle = snapshot.stream;
                        handle.output.close();
                        handle.commit.invoke();
                        controller.session = null;
                        controller.sendDownloadReply(reply, true);
                        return;
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                default:
                    throw new IllegalStateException("Unknown download action");
            }
        } catch (Exception e) {
            DownloadSession failed = controller.session;
            // A failed message from a different reply, such as a second begin during an active
            // session, leaves the first reply's session untouched.
            if ((failed == null ? null : failed.replyProxy) == reply) {
                DownloadSession session = controller.session;
                if (session != null) {
                    OutputHandle handle = session.stream;
                    try {
                        handle.output.close();
                    } catch (Throwable unused) {
                    }
                    try {
                        handle.discard.invoke();
                    } catch (Throwable unused) {
                    }
                }
                controller.session = null;
            }
            controller.showError();
            controller.sendDownloadReply(reply, false);
        }
    }
}
