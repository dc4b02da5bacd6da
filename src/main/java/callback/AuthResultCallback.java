/*
 * Serves both register and login requests. Each outcome becomes a single sticky AuthResultEvent on
 * the default EventBus.
 */
package callback;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import app.api.request.AuthenticateUserResponse;
import app.api.request.LoginUserResponse;
import de.greenrobot.event.EventBus;
import event.AuthResultEvent;

/**
 * Turns the reply to a register or login request into an AuthResultEvent. The event is sticky, so
 * a screen that registers after the reply still gets it; the screen removes it.
 */
public class AuthResultCallback implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        AuthResultEvent event;
        // Any response that is not a LoginUserResponse is cast to AuthenticateUserResponse, so
        // this listener may only be given those two kinds of request.
        if (response instanceof LoginUserResponse) {
            LoginUserResponse login = (LoginUserResponse) response;
            event = new AuthResultEvent(login.token, login.userId);
        } else {
            AuthenticateUserResponse auth = (AuthenticateUserResponse) response;
            event = new AuthResultEvent(auth.token, auth.userId);
        }
        // postSticky replaces any earlier AuthResultEvent, so a late subscriber sees only the
        // latest result.
        EventBus.getDefault().postSticky(event);
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        // An error event carries a null token and user id 0.
        EventBus.getDefault().postSticky(new AuthResultEvent(error));
    }
}
