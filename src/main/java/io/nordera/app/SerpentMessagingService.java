/*
 * Turns incoming push messages into notifications that open the app, and stores refreshed push
 * tokens. onMessageReceived takes the title and body from the notification payload, falling back
 * to the data map. It then checks permission, makes sure the channel exists and builds a
 * PendingIntent to MainActivity, optionally with an internal URL, before posting directly or
 * through the side channel. onNewToken saves the token in preferences and forwards it to the
 * static tokenListener if one is set.
 */
package io.nordera.app;

import app.webview.MessagingCompanion;
import app.webview.UrlKind;
import app.webview.UrlRules;

import push.PushTokenListener;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.Map;

import androidx.core.app.NotificationManagerCompat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public final class SerpentMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "serpent_alerts";
    public static final MessagingCompanion Companion = new MessagingCompanion();
    /**
     * Volatile, so a listener set on another thread is seen when a token arrives; while it is
     * null, nobody is notified.
     */
    static volatile PushTokenListener tokenListener;
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_LAST_ID = "last_notification_id";
    private static final String PREFS_NAME = "serpent_push";
    /**
     * Starts at 1000, or in a new process at the last id saved under KEY_LAST_ID, and is incremented
     * before each use, so the first notification id is 1001, and each id also serves as the
     * PendingIntent request code.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private final void ensureChannel() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creates the channel only when it is absent, so repeated messages do not recreate it; a
        // null manager silently skips creation.
        if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String notificationTitle;
        String title;
        Intrinsics.checkNotNullParameter(message, "message");
        String dataBody = null;
        RemoteMessage.Notification titleSource = message.getNotification();
        // The title comes from the notification title if non-blank, else the data map's title if
        // non-blank, else the channel name string. For example, a blank notification title with
        // the data title "Sale" yields "Sale".
        if (titleSource == null || (notificationTitle = titleSource.getTitle()) == null || StringsKt.isBlank(notificationTitle)) {
            title = null;
        } else {
            title = notificationTitle;
        }
        if (title == null) {
            Map<String, String> data = message.getData();
            String dataTitle = (String) data.get("title");
            title = (dataTitle == null || StringsKt.isBlank(dataTitle)) ? null : dataTitle;
            if (title == null) {
                title = getString(R.string.notification_channel_name);
                Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            }
        }
        RemoteMessage.Notification bodySource = message.getNotification();
        String body = bodySource != null ? bodySource.getBody() : null;
        // A message with no non-blank body in either place is dropped without a notification,
        // unlike a missing title, which falls back to a default.
        if (body == null || StringsKt.isBlank(body)) {
            Map<String, String> data = message.getData();
            String dataBodyValue = (String) data.get("body");
            if (dataBodyValue != null && !StringsKt.isBlank(dataBodyValue)) {
                dataBody = dataBodyValue;
            }
            if (dataBody == null) {
                return;
            }
            body = dataBody;
        }
        // From API 33 on, the message is dropped unless POST_NOTIFICATIONS is granted, which
        // checkSelfPermission reports as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannel();
        Map<String, String> data = message.getData();
        String rawUrl = (String) data.get("url");
        // The url is trimmed, and a missing one becomes empty, which selects the plain launch
        // intent below.
        String url = rawUrl != null ? StringsKt.trim((CharSequence) rawUrl).toString() : null;
        if (url == null) {
            url = "";
        }
        Intent intent;
        // Only URLs classified as INTERNAL open through a VIEW intent, using the rewritten studio
        // URL when one is returned and the raw url otherwise.
        if (url.length() > 0 && UrlRules.classify(url) == UrlKind.INTERNAL) {
            String internalUrl = UrlRules.toInternalStudioUrl(url);
            intent = new Intent("android.intent.action.VIEW", Uri.parse(internalUrl != null ? internalUrl : url), this, MainActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fresh id for each message keeps earlier notifications, and their PendingIntents, from
        // being replaced, also by the ids of a later process.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        nextId.compareAndSet(1000, prefs.getInt(KEY_LAST_ID, 1000));
        int notificationId = nextId.incrementAndGet();
        prefs.edit().putInt(KEY_LAST_ID, notificationId).apply();
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification);
        // NotificationCompat.Builder cuts the title and both body texts to its length limit.
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // NotificationManagerCompat.notify routes the notification itself:
        // Notifications flagged for the side channel go to a SideChannelManager, created once
        // under sideChannelLock, and are then cancelled in the local manager; all others are
        // posted straight to NotificationManager.
        NotificationManagerCompat.from(this).notify(notificationId, notification);
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // Blank tokens are ignored, so neither the preferences nor the listener ever see them.
        if (StringsKt.isBlank(token)) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_FCM_TOKEN, token);
        // apply writes asynchronously, so the listener is notified without waiting for the disk
        // write.
        editor.apply();
        // The volatile field is read once into a local, so the null check and the call use the
        // same listener.
        PushTokenListener pushTokenListener = tokenListener;
        if (pushTokenListener != null) {
            pushTokenListener.onToken(token);
        }
    }
}
