/*
 * Reports whether UrlRules.classify puts a URL in the INTERNAL category.
 */
package app.webview;

public final class UrlChecks {
   public static boolean isInternal(String url) {
      return UrlRules.classify(url) == UrlKind.INTERNAL;
   }
}
