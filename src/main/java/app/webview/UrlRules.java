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

public abstract class UrlRules {

   public static final Set internalHosts = k0.b_2.o(new String[]{"chat.appsite.example", "appsite.example"});
   public static final a1.e_2 brandPattern = new a1.e_2("appsite[.-]example");
   public static final a1.e_2 paymentPath = new a1.e_2("^/(?:api/)?(?:pricing|checkout|billing|platega|xrocket|rollypay|cryptobot)(?:/|$)");

   private static final Pattern paymentHost = Pattern.compile("(?:^|\\.)(?:" + "platega\\.(?:io|com)|" + "xrocket\\.(?:tg|exchange)|" + "rollypay\\.io|" + "buy\\.stripe\\.com" + ")$");
   public static final a1.e_2 downloadPath = new a1.e_2("/api/(?:attachments/[^/]+/download|files/[^/]+|media/jobs/[^/]+/(?:result|file|download)|studio/trends/runs/[^/]+/file)");
   public static final a1.e_2 sitePath = new a1.e_2("/api/(?:attachments/[^/]+/(?:pdf|site)|sites/[^/]+)");
   public static final a1.e_2 compositionFilePath = new a1.e_2("/api/compositions/[^/]+/(?:assemblies/[^/]+/file|scenes/[^/]+/(?:file|video)|tracks/(?:voice|music)/file|photos/[^/]+)");
   public static final a1.e_2 studioPath = new a1.e_2("/studio(/(?:trends(?:/[a-z0-9-]{1,60})?|create|home|who|works|free|photo|video|audio|image|edit|upscale|cutout|photo-clean|outpaint|character|add-generated|animate-photo|two-frames|video-heroes|redub|motion|face-swap|talking(?:-photo)?|lipsync|extend|video-edit|video-upscale|avatar|subtitles|song|music|voice|sounds|video-music))?/?");

   public static final a1.e_2 mediaPath = new a1.e_2("/s/[^/]+/media");

   public static UrlKind classify(String rawUrl) {
      UrlKind out = UrlKind.BLOCKED;

      URI parsed = parseUri(rawUrl);
      if (parsed == null) {
         return out;
      }

      String host = parsed.getHost();
      String hostLower = host.toLowerCase(Locale.ROOT);

      boolean isHttps = internalHosts.contains(hostLower);
      if (!isHttps) {
         return UrlKind.EXTERNAL;
      }

      String path = parsed.getRawPath();
      if (path.length() == 0) {
         path = "/";
      }
      String pathUp = path;

      if (a1.f_2.E(pathUp, '%') || a1.f_2.D(pathUp)) {
         return out;
      }

      List pathSegments = a1.f_2.K(pathUp, new char[]{});
      if (!pathSegments.isEmpty()) {
         for (String segUp : (List<String>) pathSegments) {
            if (".".equals(segUp) || "..".equals(segUp)) {
               return out;
            }
         }
      }

      a1.e_2 payPath = paymentPath;
      boolean payMatch = payPath.a(pathUp);
      return !payMatch && (!pathUp.equals("/login") || queryParam(parsed, "handoff").length() > 0 || !queryParam(parsed, "why").equals("pay") && queryParam(parsed, "order").length() <= 0 && !payPath.a(a1.f_2.M(a1.f_2.M(queryParam(parsed, "next"), '?'), '#'))) ? (!downloadPath.b(pathUp) && !compositionFilePath.b(pathUp) && (!mediaPath.b(pathUp) || !queryParam(parsed, "").equals("1")) ? ((pathUp.equals("/app") || pathUp.equals("/login") || pathUp.equals("/studio") || pathUp.startsWith("/studio/") || pathUp.startsWith("") || sitePath.b(pathUp)) ? UrlKind.INTERNAL : (pathUp.equals("/") && a1.n_2.B(parsed.getHost(), "chat.appsite.example") ? UrlKind.INTERNAL : UrlKind.EXTERNAL)) : UrlKind.DOWNLOAD) : UrlKind.EXTERNAL;
   }

   public static String toInternalStudioUrl(String urlString) {
      try {
         UrlKind kind = classify(urlString);
         UrlKind internalKind = UrlKind.INTERNAL;
         A0.e_2 match = null;
         if (kind != internalKind) {
            return null;
         }

         URI uri = new URI(urlString);
         String rawQuery = uri.getRawQuery();
         String query = "";
         String qq;
         if (rawQuery != null) {
            qq = "?" + uri.getRawQuery();
         } else {
            qq = "";
         }

         if (!"/login".equals(uri.getRawPath()) && !"/app".equals(uri.getRawPath()) || !a1.n_2.B(uri.getHost(), "appsite.example")) {
            String path = uri.getRawPath();
            a1.e_2 pattern = studioPath;
            Matcher m = pattern.a.matcher(path);
            if (m.matches()) {
               match = new A0.e_2(m, path);
            }

            if (match == null) {
               return urlString;
            }

            if ((a1.d_2) match.c == null) {
               match.c = new a1.d_2(match);
            }

            a1.d_2 groups = (a1.d_2) match.c;
            return "https://chat.appsite.example/app" + qq + "#studio" + groups.get(1);
         }

         String fragment = uri.getRawFragment() != null ? "#" + uri.getRawFragment() : query;
         return "https://chat.appsite.example" + uri.getRawPath() + qq + fragment;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static boolean isInternalHost(String rawUrl) {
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
      if (parsed == null || !a1.n_2.B(parsed.getScheme(), "https") || !k0.b_2.o(new String[]{"", "/"}).contains(parsed.getRawPath()) || parsed.getRawQuery() != null || parsed.getRawFragment() != null) {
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
         Iterator iterator = a1.f_2.K(rawQuery == null ? "" : rawQuery, new char[]{}).iterator();

         Object item;
         do {
            if (!iterator.hasNext()) {
               item = null;
               break;
            }

            item = iterator.next();
         } while (!a1.f_2.M((String) item, '=').equals(name));

         String pair = (String) item;
         if (pair == null) {
            return "";
         }

         int separator = pair.indexOf(61, 0);
         if (separator != -1) {
            value = pair.substring(separator + 1, pair.length());
         }

         String decoded = URLDecoder.decode(value, "UTF-8");
         return decoded;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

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

               if (a1.n_2.B(uri.getRawAuthority(), authority) && (uri.getPort() == -1 || 1 <= uri.getPort() && uri.getPort() < 65536)) {
                  boolean allowed;
                  if (internalHosts.contains(host)) {
                     if (scheme.equals("https") && k0.b_2.o(new Integer[]{-1, 443}).contains(uri.getPort())) {
                        allowed = true;
                     } else {
                        allowed = false;
                     }
                  } else {
                     if (brandPattern.a(host)) {
                        return null;
                     }

                     if (!k0.b_2.o(new String[]{"https", "http"}).contains(scheme) && (!scheme.equals("") || uri.getPort() != -1)) {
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

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
