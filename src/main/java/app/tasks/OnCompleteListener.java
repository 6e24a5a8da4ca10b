/*
 * Callback that receives a task once that task has completed.
 */
package app.tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
