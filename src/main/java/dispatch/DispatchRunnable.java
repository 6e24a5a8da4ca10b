/*
 * The work a dispatcher posts to its executor once its source task completed. The dispatcher is
 * the owner; mode picks what runs: 3 maps the task through the continuation into the target,
 * 4 takes the task the continuation returns and passes its outcome on to the target, 5 runs the
 * complete listener, 6 the success listener with the result, and 7 chains the task a success
 * continuation returns into the result task. In modes 3, 4 and 7 a failed or canceled source
 * task passes its exception or cancel on without running the continuation, and an exception
 * the continuation throws fails the target.
 */
package dispatch;

import app.tasks.ContinuationDispatcher;
import app.tasks.ListenerDispatcher;
import app.tasks.OnCanceledListener;
import app.tasks.OnCompleteListener;
import app.tasks.OnFailureListener;
import app.tasks.OnSuccessListener;
import app.tasks.SuccessContinuation;
import app.tasks.Task;
import app.tasks.TaskExecutors;
import app.tasks.TaskImpl;

public final class DispatchRunnable implements Runnable {
    public final Object owner;
    public final Task task;
    public final int mode;

    public DispatchRunnable(Object owner, Task task, int mode, boolean unused) {
        this.owner = owner;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 5: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.owner;
                synchronized (dispatcher.lock) {
                    ((OnCompleteListener) dispatcher.listener).onComplete(this.task);
                }
                return;
            }
            case 6: {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.owner;
                synchronized (dispatcher.lock) {
                    ((OnSuccessListener) dispatcher.listener).onSuccess(this.task.getResult());
                }
                return;
            }
            default:
                break;
        }
        // Modes 3, 4 and 7: the owner forwards success, failure and cancel into its target task.
        OnSuccessListener onSuccess = (OnSuccessListener) this.owner;
        OnFailureListener onFailure = (OnFailureListener) this.owner;
        OnCanceledListener onCanceled = (OnCanceledListener) this.owner;
        if (((TaskImpl) this.task).canceled) {
            onCanceled.onCanceled();
            return;
        }
        if (!this.task.isSuccessful()) {
            onFailure.onFailure(this.task.getException());
            return;
        }
        Object value;
        try {
            if (this.mode == 7) {
                value = ((SuccessContinuation) ((ListenerDispatcher) this.owner).lock).then(this.task.getResult());
            } else {
                value = ((ContinuationDispatcher) this.owner).continuation.apply(this.task);
            }
        } catch (Exception exception) {
            onFailure.onFailure(exception);
            return;
        }
        if (this.mode == 3) {
            onSuccess.onSuccess(value);
            return;
        }
        TaskImpl next = (TaskImpl) value;
        next.addCallback(new ListenerDispatcher(TaskExecutors.DIRECT, onSuccess));
        next.addCallback(new ListenerDispatcher(TaskExecutors.DIRECT, onFailure));
        next.addCallback(new ListenerDispatcher(TaskExecutors.DIRECT, onCanceled));
    }
}
