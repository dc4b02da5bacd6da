/*
 * Carries the same error code as GameStateEvent, because GameStateCallback always posts the two
 * together as sticky events.
 */
package app.event;

import api.RequestResultEvent;

/**
 * Posted when the game state was loaded again, so an open server list can show the new list.
 */
public class ServerListUpdatedEvent extends RequestResultEvent {

    public ServerListUpdatedEvent(int errorCode) {
        super(errorCode);
    }
}
