/*
 * Sorts web view URLs into internal, external, download and blocked kinds. parseUri is the gate
 * for every check: it rejects unparsable URIs, user info, odd authorities, bad ports, non-https
 * internal hosts and outside hosts that imitate the brand. classify then tests the host against
 * internalHosts and the raw path against the regex fields. toInternalStudioUrl and isPaidReturn
 * act only on URLs that classify calls INTERNAL, and queryParam supplies the decoded query values
 * these checks read.
 */
package app.webview;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class UrlRules {

   /**
    * Host names are compared after lowercasing, so both entries must stay lowercase.
    */
   public static final Set internalHosts = SetsKt.setOf(new String[]{"chat.appsite.example", "appsite.example"});
   public static final Regex brandPattern = new Regex("appsite[.-]example");
   /**
    * Anchored at the path start with an optional /api/ prefix and ending at a slash or the end, so
    * /checkout/x and /api/billing match but /checkouts does not.
    */
   public static final Regex paymentPath = new Regex("^/(?:api/)?(?:pricing|checkout|billing|platega|xrocket|rollypay|cryptobot)(?:/|$)");

   private static final Pattern paymentHost = Pattern.compile("(?:^|\\.)(?:" + "platega\\.(?:io|com)|" + "xrocket\\.(?:tg|exchange)|" + "rollypay\\.io|" + "buy\\.stripe\\.com" + ")$");
   /**
    * downloadPath, sitePath, compositionFilePath, studioPath and mediaPath are used with
    * whole-path matches, so an extra trailing segment defeats them.
    */
   public static final Regex downloadPath = new Regex("/api/(?:attachments/[^/]+/download|files/[^/]+|media/jobs/[^/]+/(?:result|file|download)|studio/trends/runs/[^/]+/file)");
   public static final Regex sitePath = new Regex("/api/(?:attachments/[^/]+/(?:pdf|site)|sites/[^/]+)");
   public static final Regex compositionFilePath = new Regex("/api/compositions/[^/]+/(?:assemblies/[^/]+/file|scenes/[^/]+/(?:file|video)|tracks/(?:voice|music)/file|photos/[^/]+)");
   /**
    * Group 1 holds the studio sub-route with its leading slash, or is empty for a bare /studio;
    * toInternalStudioUrl appends it after #studio.
    */
   public static final Regex studioPath = new Regex("/studio(/(?:trends(?:/[a-z0-9-]{1,60})?|create|home|who|works|free|photo|video|audio|image|edit|upscale|cutout|photo-clean|outpaint|character|add-generated|animate-photo|two-frames|video-heroes|redub|motion|face-swap|talking(?:-photo)?|lipsync|extend|video-edit|video-upscale|avatar|subtitles|song|music|voice|sounds|video-music))?/?");

   public static final Regex mediaPath = new Regex("/s/[^/]+/media");

   public static UrlKind classify(String rawUrl) {
      // Any URL that parseUri rejects is BLOCKED.
      UrlKind out = UrlKind.BLOCKED;

      URI parsed = parseUri(rawUrl);
      if (parsed == null) {
         return out;
      }

      String host = parsed.getHost();
      // parseUri guarantees a host, so lowercasing cannot fail here.
      String hostLower = host.toLowerCase(Locale.ROOT);

      boolean isInternal = internalHosts.contains(hostLower);
      if (!isInternal) {
         return UrlKind.EXTERNAL;
      }

      String path = parsed.getRawPath();
      // A URL with no path, such as a bare internal host, is treated as the root path.
      if (path.length() == 0) {
         path = "/";
      }
      String pathUp = path;

      // Any percent sign in the raw path blocks the URL, so no encoded character can slip past the
      // dot-segment test below or the path patterns.
      if (StringsKt.contains(pathUp, '%', false) || StringsKt.isBlank(pathUp)) {
         return out;
      }

      // Splitting keeps the empty segments from leading and doubled slashes; only exact . or ..
      // segments block, as in /a/../b.
      List pathSegments = StringsKt.split(pathUp, new char[]{'/'}, false, 0);
      if (!pathSegments.isEmpty()) {
         for (String segment : (List<String>) pathSegments) {
            if (".".equals(segment) || "..".equals(segment)) {
               return out;
            }
         }
      }

      Regex payPath = paymentPath;
      // A payment path goes EXTERNAL. So does /login carrying payment context without a handoff
      // value: why=pay, an order, or a next target whose part before any ? or # is a payment path.
      // A download or composition file path, or a media path after a query test, is a DOWNLOAD,
      // and the rest go to the final path and host test. For example, /api/files/abc on an
      // internal host is a DOWNLOAD and /pricing is EXTERNAL.
      boolean payMatch = payPath.containsMatchIn(pathUp);
      return !payMatch && (!pathUp.equals("/login") || queryParam(parsed, "handoff").length() > 0 || !queryParam(parsed, "why").equals("pay") && queryParam(parsed, "order").length() <= 0 && !payPath.containsMatchIn(substringBefore(substringBefore(queryParam(parsed, "next"), '?'), '#'))) ? (!downloadPath.matches(pathUp) && !compositionFilePath.matches(pathUp) && (!mediaPath.matches(pathUp) || !queryParam(parsed, "").equals("1")) ? ((pathUp.equals("/app") || pathUp.equals("/login") || pathUp.equals("/studio") || pathUp.startsWith("/studio/") || pathUp.startsWith("") || sitePath.matches(pathUp)) ? UrlKind.INTERNAL : (pathUp.equals("/") && StringsKt.equals(parsed.getHost(), "chat.appsite.example", true) ? UrlKind.INTERNAL : UrlKind.EXTERNAL)) : UrlKind.DOWNLOAD) : UrlKind.EXTERNAL;
   }

   public static String toInternalStudioUrl(String urlString) {
      try {
         UrlKind kind = classify(urlString);
         UrlKind internalKind = UrlKind.INTERNAL;
         MatchResult match = null;
         // Only INTERNAL URLs are rewritten; any other kind gives null.
         if (kind != internalKind) {
            return null;
         }

         URI uri = new URI(urlString);
         String rawQuery = uri.getRawQuery();
         String query = "";
         String queryPart;
         if (rawQuery != null) {
            queryPart = "?" + uri.getRawQuery();
         } else {
            queryPart = "";
         }

         // Every internal URL except /login or /app on the bare appsite.example host is tried
         // against studioPath; a non-studio path comes back unchanged.
         if (!"/login".equals(uri.getRawPath()) && !"/app".equals(uri.getRawPath()) || !StringsKt.equals(uri.getHost(), "appsite.example", true)) {
            String path = uri.getRawPath();
            Regex pattern = studioPath;
            Matcher m = pattern.toPattern().matcher(path);
            if (m.matches()) {
               match = pattern.matchEntire(path);
            }

            if (match == null) {
               return urlString;
            }


            List<String> groups = match.getGroupValues();
            return "https://chat.appsite.example/app" + queryPart + "#studio" + groups.get(1);
         }

         // /login and /app on the bare host move to the chat host with their path, query and
         // fragment kept.
         String fragment = uri.getRawFragment() != null ? "#" + uri.getRawFragment() : query;
         return "https://chat.appsite.example" + uri.getRawPath() + queryPart + fragment;
      } catch (Throwable thrown) {
         // new URI cannot fail once classify has accepted the same string, but any throwable is
         // rethrown unchanged.
         throw rethrow(thrown);
      }
   }

   public static boolean isInternalHost(String rawUrl) {
      // Same host test as classify without the path rules; URLs rejected by parseUri give false.
      URI parsed = parseUri(rawUrl);
      if (parsed != null) {
         String host = parsed.getHost();
         String hostLower = host.toLowerCase(Locale.ROOT);
         return internalHosts.contains(hostLower);
      }
      return false;
   }

   public static boolean isPaidReturn(String urlString) {
      try {
         if (classify(urlString) == UrlKind.INTERNAL) {
            URI uri = new URI(urlString);
            // An INTERNAL URL counts as a paid return on the /login path, with paid=1, or with any
            // non-empty order value.
            if ("/login".equals(uri.getRawPath()) || queryParam(uri, "paid").equals("1") || queryParam(uri, "order").length() > 0) {
               return true;
            }
         }
         return false;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static String originOf(String rawUrl) {
      URI parsed = parseUri(rawUrl);
      // Only an https URL with an empty or / path and no query or fragment qualifies; the result
      // is the lowercased host alone, without scheme or port.
      if (parsed == null || !StringsKt.equals(parsed.getScheme(), "https", true) || !SetsKt.setOf(new String[]{"", "/"}).contains(parsed.getRawPath()) || parsed.getRawQuery() != null || parsed.getRawFragment() != null) {
         return null;
      }

      String host = parsed.getHost();
      String hostLower = host.toLowerCase(Locale.ROOT);
      return hostLower;
   }

   public static String queryParam(URI uri, String name) {
      try {
         String rawQuery = uri.getRawQuery();
         String value = "";
         Iterator iterator = StringsKt.split(rawQuery == null ? "" : rawQuery, new char[]{'&'}, false, 0).iterator();

         Object item;
         do {
            if (!iterator.hasNext()) {
               item = null;
               break;
            }

            item = iterator.next();
         } while (!substringBefore((String) item, '=').equals(name));

         String pair = (String) item;
         if (pair == null) {
            return "";
         }

         // Only the first = splits, so a=b=c yields b=c; a pair with no = gives the empty string.
         int separator = pair.indexOf('=');
         if (separator != -1) {
            value = pair.substring(separator + 1, pair.length());
         }

         // Decoding turns %20 and + into spaces; a malformed escape throws
         // IllegalArgumentException, which is rethrown.
         String decoded = URLDecoder.decode(value, "UTF-8");
         return decoded;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the URI only when every authority rule below holds, else null; classify treats null
    * as BLOCKED and isInternalHost as false.
    */
   public static URI parseUri(String value) {
      URI uri;
      try {
         uri = new URI(value);
      } catch (URISyntaxException e) {
         return null;
      }

      String scheme = uri.getScheme();
      if (scheme == null) {
         return null;
      } else {
         Locale locale = Locale.ROOT;
         scheme = scheme.toLowerCase(locale);
         String host = uri.getHost();
         if (host == null) {
            return null;
         } else {
            host = host.toLowerCase(locale);
            if (uri.getRawUserInfo() == null) {
               String authority;
               if (uri.getPort() == -1) {
                  authority = host;
               } else {
                  authority = host + ":" + uri.getPort();
               }

               // The raw authority must read exactly host or host:port, ignoring case, and any
               // explicit port must lie from 1 to 65535.
               if (StringsKt.equals(uri.getRawAuthority(), authority, true) && (uri.getPort() == -1 || 1 <= uri.getPort() && uri.getPort() < 65536)) {
                  boolean allowed;
                  if (internalHosts.contains(host)) {
                     // Internal hosts pass only over https on the default port or 443, so an
                     // internal host on port 8443 is refused and classify blocks it.
                     if (scheme.equals("https") && SetsKt.setOf(new Integer[]{-1, 443}).contains(uri.getPort())) {
                        allowed = true;
                     } else {
                        allowed = false;
                     }
                  } else {
                     // Outside hosts containing appsite.example or appsite-example are refused
                     // outright, so classify blocks them instead of calling them EXTERNAL.
                     if (brandPattern.containsMatchIn(host)) {
                        return null;
                     }

                     // A parsed scheme is never empty, so this lets outside hosts through over
                     // http or https only.
                     if (!SetsKt.setOf(new String[]{"https", "http"}).contains(scheme) && (!scheme.equals("") || uri.getPort() != -1)) {
                        allowed = false;
                     } else {
                        allowed = true;
                     }
                  }

                  return allowed ? uri : null;
               } else {
                  return null;
               }
            } else {
               return null;
            }
         }
      }
   }

   // The text before the first c, or all of s when c is absent.
   private static String substringBefore(String s, char c) {
      return StringsKt.substringBefore(s, c, s);
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
