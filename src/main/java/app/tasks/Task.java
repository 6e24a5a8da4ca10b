/*
 * The outcome of some work as the dispatchers and their listeners read it.
 */
package app.tasks;

public interface Task {
    boolean isSuccessful();

    Object getResult();

    Exception getException();
}
