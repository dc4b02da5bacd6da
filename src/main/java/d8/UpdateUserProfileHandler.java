/*
 * Listener for the profile save that reports the outcome as a SaveProfileEvent and reads nothing
 * from the reply.
 */
package d8;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import c8.SaveProfileEvent;
import de.greenrobot.event.EventBus;

/**
 * Posts the outcome of saving the profile. Its subscriber does not remove it, so it is not sticky.
 */
public class UpdateUserProfileHandler implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        // A plain post reaches only the subscribers registered at this moment; a screen that
        // subscribes later never sees it.
        EventBus.getDefault().post(new SaveProfileEvent(0));
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        EventBus.getDefault().post(new SaveProfileEvent(error));
    }
}
