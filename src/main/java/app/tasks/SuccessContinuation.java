/*
 * Maps a successful result to a further TaskImpl so that tasks can be chained.
 */
package app.tasks;

public interface SuccessContinuation {
    TaskImpl then(Object result);
}
