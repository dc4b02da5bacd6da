/*
 * Posted sticky by GameStateCallback, and only after the new state has been stored.
 */
package event;

import api.RequestResultEvent;

/**
 * The outcome of loading the game state; the state itself is in GalaxyWarsApplication.
 */
public class GameStateEvent extends RequestResultEvent {

    public GameStateEvent(int errorCode) {
        super(errorCode);
    }
}
