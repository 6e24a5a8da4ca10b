/*
 * Callback that receives only the result value of a successful task.
 */
package app.tasks;

public interface OnSuccessListener {
    void onSuccess(Object result);
}
