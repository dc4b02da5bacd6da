/*
 * Plain event that NotificationUtils.showNotification posts for every push message, whether or not
 * a notification was shown.
 */
package events;

/**
 * A push message for a game server, shown by a running MainActivity.
 */
public class ServerMessageEvent {

    private final int serverId;
    private final String message;

    public ServerMessageEvent(int serverId, String message) {
        this.serverId = serverId;
        this.message = message;
    }

    public int getServerId() {
        return serverId;
    }

    public String getMessage() {
        return message;
    }
}
