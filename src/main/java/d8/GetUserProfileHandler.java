/*
 * Listener for the profile fetch that posts the parsed profile, or the error, as a sticky
 * GetProfileEvent.
 */
package d8;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import app.api.request.GetUserProfileResponse;
import c8.GetProfileEvent;
import de.greenrobot.event.EventBus;

/**
 * Turns the reply to a profile request into a sticky GetProfileEvent.
 */
public class GetUserProfileHandler implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        // The response is cast to GetUserProfileResponse, so this handler must only serve profile
        // requests.
        EventBus.getDefault().postSticky(new GetProfileEvent(0, ((GetUserProfileResponse) response).profile));
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        EventBus.getDefault().postSticky(new GetProfileEvent(error, null));
    }
}
