/*
 * Shares the single instance of the direct executor used by the dispatchers.
 */
package app.tasks;


public abstract class TaskExecutors {
    public static final DirectExecutor DIRECT = new DirectExecutor();
}
