/*
 * Turns Firebase Cloud Messaging pushes into local notifications and stores refreshed push tokens.
 * When a message has a data map, its Id, Server, Type and Message entries are parsed and passed to
 * NotificationUtils.showNotification, along with the sent time and an interaction flag. A
 * notification body is only logged. Any exception during parsing or display is caught, and the raw
 * payloads are logged to CrashLogger before the exception itself is recorded. New tokens go to
 * NotificationUtils.saveToken with a fixed first argument of 2.
 */
package za.co.callevik.mxgalaxywars.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notifications.NotificationUtils;

import java.util.Map;

import app.tracking.CrashLogger;

public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PushMessagingService";

    /**
     * Called when message is received.
     *
     * @param messageData FCM RemoteMessage object
     */
    @Override
    public void onMessageReceived(RemoteMessage messageData) {
        Log.d(TAG, "Push notification received from: " + messageData.getFrom());

        try {
            // Check if message contains a data payload.
            if (messageData.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + messageData.getData());
                Map<String, String> data = messageData.getData();

                // Get message detail
                long id = Long.parseLong(data.get("Id"));
                // A missing or non-numeric Id, Server or Type entry makes parsing throw. No
                // notification is then shown, and the catch block logs the payload instead.
                int server = Integer.parseInt(data.get("Server"));
                int type = Integer.parseInt(data.get("Type"));
                String message = data.get("Message");
                // The two priorities differ when FCM delivers at a priority other than the one
                // requested. In that case the notification is flagged as requiring interaction.
                boolean requireInteraction = messageData.getPriority() != messageData.getOriginalPriority();

                // Show new notification
                NotificationUtils.showNotification(this, id, server, type, message,
                        messageData.getSentTime(), requireInteraction);
            }
            if (messageData.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + messageData.getNotification().getBody());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in PushMessagingService", e);
            if (messageData.getData().size() > 0) {
                CrashLogger.logMessage("Data payload: " + messageData.getData().toString());
            }
            if (messageData.getNotification() != null) {
                CrashLogger.logMessage("Notification payload: " + messageData.getNotification().getBody());
            }
            CrashLogger.recordException(e);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Save token
        NotificationUtils.saveToken(this, 2, refreshedToken);
    }
}
