/*
 * Feeds messages built from plain key-value bundles into SerpentMessagingService and checks the
 * notifications it posts, their channel, texts and tap intents. Notification ids come from a
 * static AtomicInteger nextId, read and reset by reflection to act as a fresh process. The second
 * test checks that onNewToken saves a token to the serpent_push preferences and sends it to an
 * already open MainActivity page.
 */
package io.nordera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SerpentMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SerpentMessagingService service = Robolectric.setupService(SerpentMessagingService.class);

    /**
     * Arguments are taken as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * at the last key.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so a failed assertion shows a value
        // instead of throwing NullPointerException.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void messagesPostNotifications() throws Exception {
        ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        service.onMessageReceived(message("title", "T", "body", "B"));
        // Without POST_NOTIFICATIONS the message is dropped and nothing is posted.
        assertEquals(0, manager.size());

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The gcm.n keys carry the notification payload. The url value has surrounding spaces,
        // which are expected to be trimmed.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Hi", "gcm.n.body", "There", "url", " https://chat.appsite.example/app/x "));
        service.onMessageReceived(message("body", "Only body"));
        service.onMessageReceived(message("title", "No body"));
        // Three messages give two notifications, because a title with no body posts nothing.
        assertEquals(2, manager.size());
        // Ids go up by one from 1001 in the order the messages arrive.
        Notification first = manager.getNotification(1001);
        assertEquals("serpent_alerts", first.getChannelId());
        assertEquals("Hi", text(first, Notification.EXTRA_TITLE));
        assertEquals("There", text(first, Notification.EXTRA_TEXT));
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://chat.appsite.example/app/x", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // The tap intent, started as a new activity, loads its link in the web view.
        assertEquals("https://chat.appsite.example/app/x", shadowOf(opened.web).getLastLoadedUrl());

        Notification second = manager.getNotification(1002);
        // A body-only message takes the channel name as its title.
        assertEquals(app.getString(R.string.notification_channel_name), text(second, Notification.EXTRA_TITLE));
        assertEquals("Only body", text(second, Notification.EXTRA_TEXT));
        // With no url, the tap intent has no VIEW action and simply opens the app.
        assertNull(shadowOf(second.contentIntent).getSavedIntent().getAction());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("serpent_alerts"));
        // a new process, its counter back at 1000, goes on from the last id and replaces none
        Field nextId = SerpentMessagingService.class.getDeclaredField("nextId");
        nextId.setAccessible(true);
        ((AtomicInteger) nextId.get(null)).set(1000);
        service.onMessageReceived(message("body", "Later"));
        assertEquals(3, manager.size());
        assertEquals("Later", text(manager.getNotification(1003), Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsSavedAndReachesTheOpenAppPageUnlessBlank() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        service.onNewToken("  ");
        // A token made only of blanks is ignored and nothing is stored.
        assertFalse(app.getSharedPreferences("serpent_push", 0).contains("fcm_token"));
        service.onNewToken("tok");
        ShadowLooper.idleMainLooper();
        assertEquals("tok", app.getSharedPreferences("serpent_push", 0).getString("fcm_token", null));
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        // The script carries the token quoted as a JSON string.
        assertTrue(script.contains("serpent:push-token") && script.contains("\"tok\""));
    }
}
