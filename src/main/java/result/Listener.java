/*
 * Receives the answer a request hands back.
 */
package result;

public interface Listener {
    void setEnabled(Object value);
}
