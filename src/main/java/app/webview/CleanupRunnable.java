/*
 * Runs one of two jobs on a DownloadController, chosen by kind. Kind 0, queued by onPageStarted,
 * tears down the current DownloadSession: it closes the session's output stream and then runs its
 * Function0. Each step swallows its own failure so the other still runs. Any other kind shows
 * the download-cancelled toast unless downloads are blocked.
 */
package app.webview;

import android.widget.Toast;

import app.storage.OutputHandle;
import io.nordera.app.R;
import kotlin.jvm.functions.Function0;

import java.io.OutputStream;

/**
 * Closes the current download session (kind 0), or shows a toast unless downloads are blocked.
 */
public final class CleanupRunnable implements Runnable {
    public final int kind;
    public final DownloadController session;

    public CleanupRunnable(DownloadController session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DownloadController session = this.session;
                DownloadSession callback = session.callback;
                if (callback != null) {
                    OutputHandle stream = callback.stream;
                    try {
                        ((OutputStream) stream.output).close();
                    } catch (Throwable ignored) {
                    }
                    try {
                        ((Function0) stream.discard).invoke();
                    } catch (Throwable ignored) {
                    }
                }
                // Cleared even when there was no session or a step failed, so the next download
                // never finds the old session attached.
                session.callback = null;
                return;
            }
            default:
                DownloadController session = this.session;
                if (session.blocked) return;
                Toast.makeText(session.activity, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
        }
    }
}
