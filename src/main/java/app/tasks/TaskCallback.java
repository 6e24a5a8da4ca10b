/*
 * Completion callback taking a task, implemented by both dispatcher classes.
 */
package app.tasks;

public interface TaskCallback {
    void onComplete(Task task);
}
