/*
 * Categories that UrlRules.classify assigns; BLOCKED is its result for rejected URLs.
 */
package app.webview;

public enum UrlKind {
   INTERNAL,
   EXTERNAL,
   DOWNLOAD,
   BLOCKED
}
