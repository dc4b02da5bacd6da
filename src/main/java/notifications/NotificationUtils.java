/*
 * Registers the app for push and turns each incoming push into a system notification, an
 * acknowledgement to the game's API and an in-app event. setup creates the channel and fetches the
 * Firebase token asynchronously. saveToken stores the token and sends it in a
 * RegisterPushTokenRequest, marking it registered only after the API replies. showNotification
 * decides visibility from both the system switch and the app's own preference, then always
 * acknowledges and always posts a ServerMessageEvent.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import app.api.request.AckPushNotificationRequest;
import app.api.request.RegisterPushTokenRequest;
import de.greenrobot.event.EventBus;
import events.ServerMessageEvent;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ui.SplashActivity;

/**
 * Push notifications: the channel, the push token and showing the game's messages.
 */
public class NotificationUtils {

    private static final String TAG = "NotificationUtils";
    /**
     * The same id is used by createChannels and by every builder. A different id would create a
     * new channel, and the user's settings for the old one would not carry over.
     */
    private static final String CHANNEL_ID = "game_messages";

    public static void createChannels(Context context) {
        // Channels exist only from Android 8 (O) onward; earlier versions ignore the channel id
        // given to NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Creates the channel and registers this device's push token with the game's API.
     */
    public static void setup(final Context context) {
        createChannels(context);
        // getToken completes later on a Task. On failure the error is only logged and nothing is
        // saved or sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> saveToken(context, 2, token))
                .addOnFailureListener(e -> Log.w(TAG, "No push token", e));
    }

    /**
     * Stores the token as not yet registered, and marks it registered once the API accepts it.
     */
    public static void saveToken(final Context context, int platform, String token) {
        // The token is saved before the request goes out, so it is stored even when registration
        // fails; only the success path marks it as set.
        Prefs.PushTokenPrefs.savePushToken(context, token);
        PushManager.getInstance().send(new RegisterPushTokenRequest(platform, token), new PushManager.PushTokenListener() {
            @Override
            public void onTokenUpdated(PushRequest request, PushResponse response) {
                Prefs.PushTokenPrefs.setPushTokenSet(context, true);
            }

            @Override
            public void onTokenError(int error, PushRequest request) {
                Log.w(TAG, "Push token not registered: " + error);
            }
        });
    }

    /**
     * Shows the message unless notifications are off in the system or in the settings. Tapping it
     * opens the splash for that server. Either way the server gets an acknowledgement (state 1
     * shown, 0 not shown; delayed when the message's priority was lowered on the way), and a
     * running MainActivity gets the message.
     */
    public static void showNotification(Context context, long id, int server, int type, String message,
                                        long sentTime, boolean delayed) {
        // Both must allow it: the system switch for the app and the notification_pref_enabled
        // preference, which counts as on when it was never saved.
        boolean show = areNotificationsEnabled(context) && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("notification_pref_enabled", true);
        if (show) {
            // Repeated here so the channel exists even when setup has not run in this process.
            createChannels(context);
            Intent intent = new Intent(context, SplashActivity.class)
                    .putExtra("EXTRA_PUSH_FOR_SERVER", server)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The message id doubles as the request code, so each message gets its own
            // PendingIntent carrying its own server extra, and FLAG_UPDATE_CURRENT refreshes that
            // extra when an id repeats. The long id is cast to int, so ids that differ only above
            // the low 32 bits share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setWhen(sentTime)
                    .setSound(Prefs.getRingtoneUri(context))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // Uses the same int id as the PendingIntent, so a later message whose id casts to the
            // same value replaces this notification.
            NotificationManagerCompat.from(context).notify((int) id, builder.build());
        }
        // The listener is null, so PushManager only logs a failed acknowledgement, and nothing
        // retries it.
        PushManager.getInstance().send(new AckPushNotificationRequest(id, server, show ? 1 : 0, delayed), null);
        // Posted even when nothing was shown, and not sticky, so only a MainActivity subscribed at
        // this moment receives it.
        EventBus.getDefault().post(new ServerMessageEvent(server, message));
    }

    public static void dismissNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Whether the system lets this app show notifications.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
