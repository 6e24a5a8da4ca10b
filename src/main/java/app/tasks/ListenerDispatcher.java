/*
 * Adapts a single listener or success continuation to task completion, with the mode chosen by the
 * kind each constructor sets: 0 cancel, 1 complete, 2 failure, 3 success, 4 continuation.
 * onComplete checks the task's state, then either calls the listener on the calling thread or
 * posts a DispatchRunnable to the executor. In continuation mode the listener field holds the
 * result TaskImpl, and the onSuccess, onFailure and onCanceled overrides forward outcomes into
 * that task.
 */
package app.tasks;

import java.util.Objects;

import dispatch.DispatchRunnable;

import java.util.concurrent.Executor;

public final class ListenerDispatcher implements TaskCallback, OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final int kind;
    public final Executor executor;
    // Holds the listener, or the resulting task in continuation mode.
    public final Object listener;
    // Holds the lock, or the continuation in continuation mode.
    public final Object lock;

    public ListenerDispatcher(DirectExecutor directExecutor, OnCanceledListener onCanceledListener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = directExecutor;
        this.listener = onCanceledListener;
    }

    public ListenerDispatcher(Executor executor, OnCompleteListener onCompleteListener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    public ListenerDispatcher(Executor executor, OnSuccessListener onSuccessListener) {
        this.kind = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    /**
     * Kind 4 stores the continuation in lock and the result task in listener, and onComplete takes
     * no lock in this mode.
     */
    public ListenerDispatcher(Executor executor, SuccessContinuation successContinuation, TaskImpl taskImpl) {
        this.kind = 4;
        this.executor = executor;
        this.lock = successContinuation;
        this.listener = taskImpl;
    }

    public ListenerDispatcher(DirectExecutor directExecutor, OnFailureListener onFailureListener) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = directExecutor;
        this.listener = onFailureListener;
    }

    /**
     * Runs the failure listener only when the task is neither successful nor canceled. The
     * listener is read under the lock twice, once to skip work early and once just before the
     * call, so a null value at either read means no call.
     */
    private final void notifyFailure(Task task) {
        if (task.isSuccessful() || ((TaskImpl) task).canceled) {
            return;
        }
        synchronized (this.lock) {
            if (((OnFailureListener) this.listener) == null) {
                return;
            }
        }
        // Direct executor: the listener runs on the calling thread.
        synchronized (this.lock) {
            OnFailureListener onFailureListener = (OnFailureListener) this.listener;
            if (onFailureListener != null) {
                Exception exception = task.getException();
                // A task that is neither successful nor canceled is expected to carry an
                // exception, and this check rejects a null one before the listener sees it.
                Objects.requireNonNull(exception);
                // The listener runs while lock is held, so it is serialized with any other code
                // that synchronizes on the same lock.
                onFailureListener.onFailure(exception);
            }
        }
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                // Cancel mode ignores tasks that finished without being canceled.
                if (((TaskImpl) task).canceled) {
                    Object lockObject = this.lock;
                    synchronized (lockObject) {
                        if (((OnCanceledListener) this.listener) == null) {
                            return;
                        }
                    }
                    // Direct executor: the listener runs on the calling thread.
                    synchronized (lockObject) {
                        OnCanceledListener onCanceledListener = (OnCanceledListener) this.listener;
                        if (onCanceledListener != null) {
                            onCanceledListener.onCanceled();
                        }
                    }
                    return;
                }
                return;
            case 1:
                synchronized (this.lock) {
                }
                // Complete mode posts mode 5 for every outcome, whether the task succeeded, failed
                // or was canceled.
                this.executor.execute(new DispatchRunnable(this, task, 5, false));
                return;
            case 2:
                notifyFailure(task);
                return;
            case 3:
                // Success mode skips unsuccessful tasks and posts nothing if the listener is null
                // under the lock; otherwise mode 6 runs the listener on the executor.
                if (task.isSuccessful()) {
                    Object lockObject2 = this.lock;
                    synchronized (lockObject2) {
                        if (((OnSuccessListener) this.listener) == null) {
                            return;
                        }
                    }
                    this.executor.execute(new DispatchRunnable(this, task, 6, false));
                    return;
                }
                return;
            default:
                // Kind 4, and any kind not listed above, posts mode 7 with this dispatcher for
                // every outcome.
                this.executor.execute(new DispatchRunnable(this, task, 7, false));
                return;
        }
    }

    /**
     * The cast holds only in kind 4, where listener is the result TaskImpl; on any other kind
     * these forwarding methods throw ClassCastException.
     */
    @Override
    public void onCanceled() {
        ((TaskImpl) this.listener).setCanceled();
    }

    @Override
    public void onFailure(Exception exception) {
        ((TaskImpl) this.listener).setException(exception);
    }

    @Override
    public void onSuccess(Object result) {
        ((TaskImpl) this.listener).setResult(result);
    }
}
