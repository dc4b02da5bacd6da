/*
 * Listener for link requests that reads nothing from the reply and only reports whether it
 * succeeded.
 */
package callback;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import de.greenrobot.event.EventBus;
import event.LinkResultEvent;

/**
 * Turns the reply to a link request into a sticky LinkResultEvent.
 */
public class LinkCredentialsCallback implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        EventBus.getDefault().postSticky(new LinkResultEvent(0));
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        // Being sticky, the event keeps the latest result for a screen that subscribes after the
        // reply has arrived.
        EventBus.getDefault().postSticky(new LinkResultEvent(error));
    }
}
