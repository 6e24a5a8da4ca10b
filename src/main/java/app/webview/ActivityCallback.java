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
      Object txt = kotlin.Unit.INSTANCE;
      Object tag = this.target;

      switch (this.kind) {
         case 0:
            return MainActivity.handleStringResult((MainActivity) tag, (String) value);
         case 1: {
            boolean signed = (Boolean) value;
            MainActivity activity = (MainActivity) tag;

            if (signed) {
               activity.clearBackPending();
            } else if (activity.isFinishing() || activity.isDestroyed() || activity.rendererCrashed) {
               activity.clearBackPending();
            } else if (activity.web.canGoBack()) {
               activity.clearBackPending();
               activity.web.goBack();
            } else {
               WebView web = activity.web;
               ActivityCallback msg = new ActivityCallback(2, activity);
               String str = web.getUrl();
               if (!UrlUtils.isAppUrl(str)) {
                  msg.invoke(Boolean.FALSE);
                  return txt;
               }

               // Lets the page handle the back action first; a false result sends the task to the back.
               web.evaluateJavascript("(() => {\n                const event = new KeyboardEvent('keydown', {key: 'Escape', bubbles: true, cancelable: true});\n                if (!(document.activeElement || document.body)?.dispatchEvent(event)) return true;\n                if (location.pathname === '/app' && location.hash.startsWith('#studio/')) {\n                    location.replace('/app' + location.search + '#studio');\n                    return true;\n                }\n                if (location.pathname === '/app' && ['#studio', '#settings', '#models'].includes(location.hash)) {\n                    location.replace('/app' + location.search + '#new');\n                    return true;\n                }\n                return false;\n            })()", new ResultCallback(2, msg));
            }

            return txt;
         }
         case 2: {
            boolean handled = (Boolean) value;
            MainActivity activity = (MainActivity) tag;
            activity.clearBackPending();
            if (!handled && !activity.isFinishing() && !activity.isDestroyed()) {
               activity.moveTaskToBack(true);
            }

            return txt;
         }
         default:
            return value == (kotlin.collections.AbstractCollection) tag ? "(this Collection)" : String.valueOf(value);
      }
   }
}
