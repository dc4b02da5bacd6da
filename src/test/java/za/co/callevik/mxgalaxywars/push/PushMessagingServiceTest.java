/*
 * Feeds RemoteMessages straight into PushMessagingService and checks both outcomes: the
 * notification or snackbar the user sees, and the acknowledgement or token registration recorded
 * by the shared game server. Where the service reports back over the network, awaitRequests must
 * run before reading server.acks or server.pushTokens.
 */
package za.co.callevik.mxgalaxywars.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.ui.MainActivity;
import za.co.callevik.mxgalaxywars.ui.SplashActivity;

public class PushMessagingServiceTest extends AppTestBase {

    /**
     * Robolectric runs onCreate, and each test gets its own instance.
     */
    private final PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

    /**
     * Every message names server 3, type 1 and the same text, and its original priority is always
     * high. Only the id and the delivered priority vary.
     */
    private static RemoteMessage message(String id, String priority) {
        Bundle bundle = new Bundle();
        bundle.putString("Id", id);
        bundle.putString("Server", "3");
        bundle.putString("Type", "1");
        bundle.putString("Message", "Your fleet has arrived");
        bundle.putString("google.original_priority", "high");
        bundle.putString("google.delivered_priority", priority);
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void aMessageIsShownAcknowledgedAndOpensTheSplashForItsServer() throws Exception {
        service.onMessageReceived(message("42", "high"));
        // Waits for the acknowledgement request to reach the server.
        awaitRequests();

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The saved intent is the one wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("EXTRA_PUSH_FOR_SERVER", 0));
        Map<String, Object> ack = server.acks.get(0);
        // The string "42" arrives as the number 42L, so the id is sent as a number.
        assertEquals(42L, ack.get("id"));
        assertEquals(1L, ack.get("state"));
        assertEquals(DEVICE_ID, ack.get("deviceid"));
        // A message that was shown carries no delay key at all.
        assertNull(ack.get("delay"));
    }

    @Test
    public void aMessageTurnedOffInSettingsIsOnlyAcknowledgedAsDelayed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_pref_enabled", false).apply();

        // Both the setting and the delivered priority differ from the shown case, so either one
        // may lead to the delay flag.
        service.onMessageReceived(message("43", "normal"));
        awaitRequests();

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0L, server.acks.get(0).get("state"));
        // A message that was not shown is acknowledged with state 0 and delay true.
        assertEquals(true, server.acks.get(0).get("delay"));
    }

    @Test
    public void aMessageWithoutAnIdIsDropped() throws Exception {
        service.onMessageReceived(message(null, "high"));
        awaitRequests();

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Without an id, not even an acknowledgement is sent.
        assertTrue(server.acks.isEmpty());
    }

    @Test
    public void aRunningMainShowsTheMessageWithItsServer() {
        MainActivity main = startMain();

        // No wait is needed, because the snackbar is raised during the call itself.
        service.onMessageReceived(message("44", "high"));

        // The text is prefixed with server 3's name in brackets, and no system notification is
        // posted.
        assertEquals("[S3] Your fleet has arrived", snackbarText(main));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsSavedAndRegistered() throws Exception {
        // Signs in first; the new token is then expected under key 1 of the server's recorded push
        // tokens.
        signIn();

        service.onNewToken("fcm-2");
        awaitRequests();

        assertEquals("fcm-2", server.pushTokens.get(1));
        assertEquals("fcm-2", Prefs.PushTokenPrefs.getPushToken(app));
        // Registration marks the token as set, which savePushToken alone does not do.
        assertTrue(Prefs.PushTokenPrefs.isPushTokenSet(app));
    }
}
