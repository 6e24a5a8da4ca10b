/*
 * The companion object SerpentMessagingService holds; the service's members are its own statics.
 */
package app.webview;

public final class MessagingCompanion {
}
