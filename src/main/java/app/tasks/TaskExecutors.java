/*
 * Shares single instances of an UpdateDialog and of the direct executor used by the dispatchers.
 */
package app.tasks;

import dialogs.UpdateDialog;

public abstract class TaskExecutors {
    public static final UpdateDialog UPDATE_DIALOG = new UpdateDialog();
    public static final DirectExecutor DIRECT = new DirectExecutor();
}
