/*
 * Posted sticky by LinkCredentialsCallback with 0 or the link request's error code.
 */
package event;

import api.RequestResultEvent;

/**
 * The outcome of linking the player to a sign-in provider's account.
 */
public class LinkResultEvent extends RequestResultEvent {

    public LinkResultEvent(int errorCode) {
        super(errorCode);
    }
}
