package events;

/**
 * Posted when MainActivity has no game data and the app must start again from the splash.
 */
public class OutOfSyncEvent {
}
