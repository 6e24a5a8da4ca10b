/*
 * Holds update-check state: a single background thread for work, a flag that stops that work, the
 * dialog on screen, and the digest format check.
 */
package app.webview;

import android.app.AlertDialog;

import io.nordera.app.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateController {
    public final ExecutorService executor;
    /**
     * volatile, so a value written on the worker thread is seen on the main thread and the
     * reverse.
     */
    public volatile boolean stopped;
    public final MainActivity activity;
    public AlertDialog dialog;
    /**
     * Matches exactly 64 lowercase hex characters; an uppercase or shorter digest is rejected.
     */
    public static final kotlin.text.Regex sha256Pattern = new kotlin.text.Regex("^[0-9a-f]{64}$");

    public UpdateController(MainActivity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
    }
}
