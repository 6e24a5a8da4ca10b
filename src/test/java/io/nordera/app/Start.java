/*
 * Runs MainActivity through its lifecycle step by step, waits for the update check to end, then
 * prints the loaded URL, the title and the message of any dialog still showing. The optional url
 * system property is delivered as a VIEW link.
 */
package io.nordera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** README's start example, not a test: mvn test -Dtest=Start [-Durl=https://...] */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The empty default means a plain launch to the home page.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = app.get();
        // The WebView stand-in fetches nothing: it reports each load as a loaded page.
        shadowOf(activity.web).performSuccessfulPageLoadClientCallbacks();
        app.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        // Unlike the tests' settle, this waits with no time limit.
        activity.updates.executor.submit(() -> {}).get(); // the update check has ended
        ShadowLooper.idleMainLooper();
        System.out.println("URL loaded: " + shadowOf(activity.web).getLastLoadedUrl());
        System.out.println("Title: " + activity.getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The line prints "none" when no dialog exists or it is hidden, the message of an
        // AlertDialog, and otherwise the dialog's toString.
        System.out.println("Dialog: " + (dialog == null || !dialog.isShowing() ? "none"
                : dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog));
    }
}
