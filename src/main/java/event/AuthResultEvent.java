/*
 * Sticky event from AuthResultCallback carrying the new access token and user id, or an error
 * code.
 */
package event;

import api.RequestResultEvent;

/**
 * The outcome of registering the device or logging in.
 */
public class AuthResultEvent extends RequestResultEvent {

    private final String accessToken;
    private final int userId;

    public AuthResultEvent(String accessToken, int userId) {
        super(0);
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /**
     * Used on failure: the token is null and the user id is 0, so check isSuccess before reading
     * them.
     */
    public AuthResultEvent(int errorCode) {
        super(errorCode);
        this.accessToken = null;
        this.userId = 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserId() {
        return userId;
    }
}
