/*
 * A single Runnable type whose behaviour is chosen by actionId. Values 0 to 2 call MainActivity's
 * static runners for queued work, 3 rebuilds the options menu, and any other value runs the base
 * back-press handling.
 */
package app.webview;

import checks.Checks;
import io.nordera.app.MainActivity;

public final class ActivityAction implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0:
                MainActivity.runQueuedTask(activity);
                return;
            case 1:
                MainActivity.runQueuedUpdate(activity);
                return;
            case 2:
                MainActivity.runQueuedCheck(activity);
                return;
            case 3:
                // invalidateMenu makes the activity recreate its options menu.
                activity.invalidateMenu();
                return;
            default:
                // Default back handling; ignores the known failures after state has been saved
                try {
                    // Calls the superclass onBackPressed through its accessor, skipping any
                    // override in MainActivity.
                    androidx.activity.ComponentActivity.access$onBackPressed$s1027565324(activity);
                    return;
                } catch (IllegalStateException e) {
                    // Only this exact message is swallowed; any other IllegalStateException is
                    // rethrown.
                    if (!Checks.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e2) {
                    // Likewise, only this exact NullPointerException message is ignored; all
                    // others are rethrown.
                    if (!Checks.areEqual(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                    return;
                }
        }
    }
}
