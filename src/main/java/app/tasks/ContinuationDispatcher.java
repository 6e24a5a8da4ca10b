/*
 * Bridges a completed task to a target TaskImpl through a continuation that runs on an executor.
 * On completion it posts a DispatchRunnable whose mode depends on kind, and its success, failure
 * and cancel callbacks forward the outcome into target.
 */
package app.tasks;

import dispatch.DispatchRunnable;

import java.util.concurrent.Executor;

public final class ContinuationDispatcher implements TaskCallback, OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final int kind;
    public final Executor executor;
    public final TaskFunction continuation;
    /**
     * The task that receives the outcome through onSuccess, onFailure or onCanceled.
     */
    public final TaskImpl target;

    public ContinuationDispatcher(Executor executor, TaskFunction taskFunction, TaskImpl taskImpl, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.continuation = taskFunction;
        this.target = taskImpl;
    }

    @Override
    public final void onComplete(Task task) {
        // The kind selects which continuation mode the runnable performs.
        switch (this.kind) {
            // Kind 0 posts mode 3, and every other kind falls through to mode 4, so an unexpected
            // kind still dispatches.
            case 0:
                this.executor.execute(new DispatchRunnable(this, task, 3, false));
                return;
            default:
                this.executor.execute(new DispatchRunnable(this, task, 4, false));
                return;
        }
    }

    @Override
    public void onCanceled() {
        this.target.setCanceled();
    }

    @Override
    public void onFailure(Exception exception) {
        this.target.setException(exception);
    }

    @Override
    public void onSuccess(Object result) {
        this.target.setResult(result);
    }
}
