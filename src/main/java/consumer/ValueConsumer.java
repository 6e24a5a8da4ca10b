/*
 * Takes a value that sets a state.
 */
package consumer;

public interface ValueConsumer {
    void setEnabled(Object value);
}
