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

/**
 * Closes the current download session (kind 0), or shows a toast unless downloads are blocked.
 */
public final class CleanupRunnable implements Runnable {
    public final int kind;
    public final DownloadController controller;

    public CleanupRunnable(DownloadController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DownloadController controller = this.controller;
                DownloadSession session = controller.session;
                if (session != null) {
                    OutputHandle handle = session.stream;
                    try {
                        handle.output.close();
                    } catch (Throwable ignored) {
                    }
                    try {
                        handle.discard.invoke();
                    } catch (Throwable ignored) {
                    }
                }
                // Cleared even when there was no session or a step failed, so the next download
                // never finds the old session attached.
                controller.session = null;
                return;
            }
            default:
                DownloadController controller = this.controller;
                if (controller.blocked) return;
                Toast.makeText(controller.activity, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
        }
    }
}
