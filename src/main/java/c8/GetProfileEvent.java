/*
 * Sticky result of a profile fetch, posted by GetUserProfileHandler. The profile is null whenever
 * the error code is not 0.
 */
package c8;

import api.RequestResultEvent;
import model.UserProfile;

/**
 * The user's profile as the server sent it, or the error.
 */
public class GetProfileEvent extends RequestResultEvent {

    private final UserProfile user;

    public GetProfileEvent(int errorCode, UserProfile user) {
        super(errorCode);
        this.user = user;
    }

    public UserProfile getUser() {
        return user;
    }
}
