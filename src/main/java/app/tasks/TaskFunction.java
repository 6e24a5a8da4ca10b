/*
 * Declares a continuation that maps a finished task to a value and may throw IOException.
 */
package app.tasks;

import java.io.IOException;

public interface TaskFunction {
    Object apply(Task task) throws IOException;
}
