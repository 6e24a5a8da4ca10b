/*
 * Receives a new push token.
 */
package push;

public interface PushTokenListener {
    void onToken(String token);
}
