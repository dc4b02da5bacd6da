package events;

/**
 * Posted when another server was chosen, so MainActivity loads it.
 */
public class ReloadWebViewEvent {
}
