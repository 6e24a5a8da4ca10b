/*
 * A single Runnable type whose behaviour is chosen by actionId. Values 0 to 2 call MainActivity's
 * static runners for queued work, 3 rebuilds the options menu, and any other value runs no
 * back-press handling.
 */
package app.webview;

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
                MainActivity.loadQueuedUrl(activity);
                return;
            case 1:
                MainActivity.startUpdateCheck(activity);
                return;
            case 2:
                MainActivity.reloadFailedPage(activity);
                return;
            case 3:
                // invalidateMenu makes the activity recreate its options menu.
                activity.invalidateMenu();
                return;
            default:
        }
    }
}
