/*
 * Callback run when a task was canceled.
 */
package app.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
