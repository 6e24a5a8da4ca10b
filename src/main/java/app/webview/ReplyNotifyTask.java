/*
 * Runnable that carries one of two deferred jobs picked by kind, with target, argument and flag
 * holding that job's inputs as plain Objects that run casts back. Kind 0 answers a page's download
 * message through its reply proxy. Kind 1 records in preferences that the notification delegate
 * was configured, then enables or clears the delegate. Each constructor fixes kind, so the casts
 * in run always match what was stored.
 */
package app.webview;

import app.tasks.TaskCompletionSource;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

public final class ReplyNotifyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final boolean flag;

    public ReplyNotifyTask(DownloadController downloadController, JavaScriptReplyProxy javaScriptReplyProxy, boolean success) {
        this.kind = 0;
        this.target = downloadController;
        this.argument = javaScriptReplyProxy;
        this.flag = success;
    }

    public ReplyNotifyTask(Context context, boolean enabled, TaskCompletionSource taskCompletionSource) {
        this.kind = 1;
        this.target = context;
        this.flag = enabled;
        this.argument = taskCompletionSource;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                JavaScriptReplyProxy replyProxy = (JavaScriptReplyProxy) this.argument;
                boolean success = this.flag;
                DownloadController controller = (DownloadController) this.target;
                // No reply is sent when the controller is blocked or the WebView lacks
                // message-listener support; postMessage failures are swallowed, so run never
                // throws from this branch.
                if (!controller.blocked && WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                    String replyStr = success ? "ok" : "error";
                    try {
                        replyProxy.postMessage(replyStr);
                        return;
                    } catch (Throwable unused) {
                        return;
                    }
                }
                return;
            default:
                Context context = (Context) this.target;
                boolean autoInit = this.flag;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.argument;
                try {
                    // Only a call whose Binder caller uid equals this app's own uid proceeds;
                    // otherwise it logs and returns, and finally still completes the task.
                    boolean callerIsSelf = Binder.getCallingUid() == context.getApplicationInfo().uid;
                    if (!callerIsSelf) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        return;
                    }
                    SharedPreferences.Editor edit = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("proxy_notification_initialized", true);
                    edit.apply();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // autoInit true installs the delegate; false clears it only when the current
                    // delegate is the package named here, leaving any other delegate in place.
                    if (autoInit) {
                        DisplayCompat.enableGmsNotificationDelegate(notificationManager);
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        DisplayCompat.clearNotificationDelegate(notificationManager);
                    }
                } finally {
                    // Completing with null in finally releases waiters on every path, including
                    // the uid-mismatch return and any exception.
                    taskCompletionSource.trySetResult(null);
                }
        }
    }
}
