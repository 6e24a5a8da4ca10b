/*
 * Routes several activity callbacks through one Function1, chosen by kind: kind 0 passes a push
 * token to MainActivity.postPushToken, kind 1 runs the back-press chain, and kind 2 finishes that
 * chain once the page script answers. The chain tries an earlier handler, then the web view's
 * history, then a script in the page. Only when all of them decline does it move the task to the
 * back. Kind 1 builds the kind-2 callback and hands it to ResultCallback, so the script's result
 * comes back here.
 */
package app.webview;

import android.webkit.WebView;

import io.nordera.app.MainActivity;

import util.UrlUtils;

public final class ActivityCallback implements kotlin.jvm.functions.Function1<Object, Object> {

   public final int kind;
   public final Object target;

   public ActivityCallback(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object value) {
      Object unit = kotlin.Unit.INSTANCE;

      switch (this.kind) {
         case 0:
            return MainActivity.postPushToken((MainActivity) target, (String) value);
         case 1: {
            // A true value means the back press was already handled, so only the pending flag is
            // cleared; a non-Boolean value fails the cast.
            boolean handled = (Boolean) value;
            MainActivity activity = (MainActivity) target;

            if (handled) {
               activity.clearBackPending();
            } else if (activity.isFinishing() || activity.isDestroyed() || activity.rendererCrashed) {
               activity.clearBackPending();
            } else if (activity.web.canGoBack()) {
               activity.clearBackPending();
               activity.web.goBack();
            } else {
               WebView web = activity.web;
               // The script returns true when the page cancels an Escape keydown or when it steps
               // a /app hash route up a level, such as #studio/video to #studio, or #settings to
               // #new.
               ActivityCallback escapeCallback = new ActivityCallback(2, activity);
               String url = web.getUrl();
               // Pages outside the app skip the script and take the unhandled path at once.
               if (!UrlUtils.isAppUrl(url)) {
                  escapeCallback.invoke(Boolean.FALSE);
                  return unit;
               }

               // Lets the page handle the back action first; a false result sends the task to the back.
               web.evaluateJavascript("(() => {\n                const event = new KeyboardEvent('keydown', {key: 'Escape', bubbles: true, cancelable: true});\n                if (!(document.activeElement || document.body)?.dispatchEvent(event)) return true;\n                if (location.pathname === '/app' && location.hash.startsWith('#studio/')) {\n                    location.replace('/app' + location.search + '#studio');\n                    return true;\n                }\n                if (location.pathname === '/app' && ['#studio', '#settings', '#models'].includes(location.hash)) {\n                    location.replace('/app' + location.search + '#new');\n                    return true;\n                }\n                return false;\n            })()", new ResultCallback(2, escapeCallback));
            }

            return unit;
         }
         case 2: {
            boolean handled = (Boolean) value;
            MainActivity activity = (MainActivity) target;
            activity.clearBackPending();
            // clearBackPending runs for both results; the task moves back only when nothing
            // handled the press and the activity is still alive.
            if (!handled && !activity.isFinishing() && !activity.isDestroyed()) {
               activity.moveTaskToBack(true);
            }

            return unit;
         }
         default:
            // Other kinds treat target as a collection and return "(this Collection)" when the
            // value is that collection itself, else its string form.
            return value == (kotlin.collections.AbstractCollection) target ? "(this Collection)" : String.valueOf(value);
      }
   }
}
