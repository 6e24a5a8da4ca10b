/*
 * Lets a producer complete the TaskImpl it owns with a result or an exception. Each try method
 * sets the completed flag and the value under the task's lock, then flushes the task's queue after
 * leaving the lock.
 */
package app.tasks;

import java.util.Objects;

public final class TaskCompletionSource {
    public final TaskImpl task = new TaskImpl();

    public final void setResult(Object result) {
        task.setResult(result);
    }

    public final boolean trySetException(Exception exception) {
        TaskImpl taskImpl = this.task;
        Objects.requireNonNull(exception, "Exception must not be null");
        synchronized (taskImpl.lock) {
            // Only the first completion wins; later calls return false and leave the stored
            // outcome unchanged.
            if (taskImpl.completed) {
                return false;
            }
            taskImpl.completed = true;
            taskImpl.exception = exception;
        }
        // The flush runs outside the synchronized block, so queued callbacks never run while the
        // lock is held.
        taskImpl.queue.flush(taskImpl);
        return true;
    }

    public final void trySetResult(Object result) {
        TaskImpl taskImpl = this.task;
        synchronized (taskImpl.lock) {
            if (taskImpl.completed) {
                return;
            }
            taskImpl.completed = true;
            taskImpl.result = result;
        }
        taskImpl.queue.flush(taskImpl);
    }
}
