/*
 * Click handler for two dialogs chosen by kind, a file-chooser option list and an update prompt;
 * both branches first clear the owning dialog field.
 */
package app.webview;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class ChooserDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ChooserDialogClickListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ((FileChooserHelper) this.target).dialog = null;
                ((kotlin.jvm.functions.Function0) ((kotlin.Pair) ((ArrayList) this.argument).get(which)).getSecond()).invoke();
                return;
            default:
                UpdateController controller = (UpdateController) this.target;
                UpdateInfo info = (UpdateInfo) this.argument;
                controller.dialog = null;
                // Nothing starts once the controller is stopped. If the executor rejects the
                // task, UpdateTask kind 1 runs on the UI thread with the update url instead.
                if (!controller.stopped) {
                    try {
                        controller.executor.execute(new UpdateTask(controller, info, 0));
                        return;
                    } catch (RejectedExecutionException unused) {
                        String url = info.url;
                        controller.activity.runOnUiThread(new UpdateTask(controller, url, 1));
                        return;
                    }
                }
                return;
        }
    }
}
