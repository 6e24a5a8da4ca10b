/*
 * A task completed once, with a result, an exception or a cancel, under lock. Callbacks wait in
 * queue until the task completes; one added after that runs at once.
 */
package app.tasks;

import java.util.ArrayDeque;

public final class TaskImpl implements Task {
    public final Object lock = new Object();
    public final CallbackQueue queue = new CallbackQueue();
    public boolean completed;
    public boolean canceled;
    public Object result;
    public Exception exception;

    public final void addCallback(TaskCallback callback) {
        queue.add(callback);
        synchronized (lock) {
            if (!completed) {
                return;
            }
        }
        queue.flush(this);
    }

    public final void setResult(Object result) {
        complete(result, null, false);
    }

    public final void setException(Exception exception) {
        complete(null, exception, false);
    }

    public final void setCanceled() {
        complete(null, null, true);
    }

    /** Completes the task once; a later call changes nothing. The queue is flushed outside the lock. */
    private void complete(Object result, Exception exception, boolean canceled) {
        synchronized (lock) {
            if (completed) {
                return;
            }
            completed = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
        }
        queue.flush(this);
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            return completed && !canceled && exception == null;
        }
    }

    @Override
    public final Object getResult() {
        synchronized (lock) {
            return result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /** Callbacks in the order added; flush takes each out before running it, so each runs once. */
    public static final class CallbackQueue {
        private final ArrayDeque<TaskCallback> callbacks = new ArrayDeque<>();

        public final void add(TaskCallback callback) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }

        public final void flush(Task task) {
            while (true) {
                TaskCallback callback;
                synchronized (callbacks) {
                    callback = callbacks.poll();
                }
                if (callback == null) {
                    return;
                }
                callback.onComplete(task);
            }
        }
    }
}
