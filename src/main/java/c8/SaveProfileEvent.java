/*
 * Posted without the sticky flag by UpdateUserProfileHandler, with 0 or the request's error code.
 */
package c8;

import api.RequestResultEvent;

/**
 * The outcome of saving the user's profile.
 */
public class SaveProfileEvent extends RequestResultEvent {

    public SaveProfileEvent(int errorCode) {
        super(errorCode);
    }
}
