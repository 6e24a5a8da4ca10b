/*
 * Opens links that leave the app. openLink ignores any URL that UrlRules does not classify as
 * EXTERNAL. It sends non-tg schemes to openInBrowser and tries tg links with a browsable VIEW
 * intent. When no app handles a tg resolve link, openLink rebuilds it as an https URI and opens
 * that in the browser instead. openInBrowser first targets the default browser package, then falls
 * back to a VIEW intent with an app-browser selector. It shows a toast when nothing can open the
 * link.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import io.nordera.app.MainActivity;
import io.nordera.app.R;

import java.util.regex.Pattern;

public final class LinkHandler {
    public final MainActivity activity;

    public LinkHandler(MainActivity activity) {
        this.activity = activity;
    }

    public final void openLink(String url) {
        Context context = this.activity;
        if (UrlRules.classify(url) == UrlKind.EXTERNAL) {
            // normalizeScheme lowercases the scheme, so "TG:" links compare equal to "tg".
            Uri normalizedUri = Uri.parse(url).normalizeScheme();
            if (!Intrinsics.areEqual(normalizedUri.getScheme(), "tg")) {
                openInBrowser(normalizedUri);
                return;
            }
            try {
                Intent intent = new Intent("android.intent.action.VIEW", normalizedUri);
                // BROWSABLE limits handlers to activities that accept links opened from a browser.
                intent.addCategory("android.intent.category.BROWSABLE");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No Telegram app: open tg://resolve links on the web instead
                String domain = normalizedUri.getQueryParameter("domain");
                if (Intrinsics.areEqual(normalizedUri.getHost(), "resolve") && domain != null) {
                    // Accepts 1 to 64 letters, digits or underscores. Any other domain value, such
                    // as one containing a dot, falls through to the toast.
                    Pattern domainPattern = Pattern.compile("[A-Za-z0-9_]{1,64}");
                    if (domainPattern.matcher(domain).matches()) {
                        Uri.Builder appendPath = new Uri.Builder().scheme("https").authority("t.me").appendPath(domain);
                        String start = normalizedUri.getQueryParameter("start");
                        if (start != null) {
                            appendPath.appendQueryParameter("start", start);
                        }
                        Uri build = appendPath.build();
                        openInBrowser(build);
                        return;
                    }
                }
                // Reached for other tg hosts, a missing domain, or a domain that fails the
                // pattern.
                Toast.makeText(context, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            } catch (SecurityException e2) {
                // A SecurityException shows the toast directly, without the web fallback.
                Toast.makeText(context, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void openInBrowser(Uri uri) {
        MainActivity context = this.activity;
        // Built up front; only its selector is used, in the fallback at the end.
        Intent categoryIntent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_BROWSER");
        try {
            // A null result means no default browser package was found, so the plain fallback is
            // used.
            String defaultBrowserPackage = androidx.browser.customtabs.CustomTabsClient.getPackageName(context, null);
            if (defaultBrowserPackage != null) {
                androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
                androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                Intent launchIntent = customTabsIntent.intent;
                try {
                    launchIntent.setPackage(defaultBrowserPackage);
                    launchIntent.setData(uri);
                    // Returns only after a successful start; an exception falls through to the
                    // fallback.
                    context.startActivity(launchIntent, customTabsIntent.startAnimationBundle);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {
                    // fall back to a plain view intent below
                }
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            // fall back to a plain view intent below
        }
        try {
            Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
            // makeMainSelectorActivity puts the APP_BROWSER category on the selector, so the view
            // intent resolves only to browser apps.
            viewIntent.setSelector(categoryIntent.getSelector());
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException | SecurityException e2) {
            // Shown only when neither the default browser nor any app browser can start.
            Toast toast = Toast.makeText(context, R.string.no_app_for_link, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
