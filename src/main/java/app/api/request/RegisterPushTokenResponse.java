package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Register push token response
 *
 */
public class RegisterPushTokenResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public RegisterPushTokenResponse(a0_2 response) {
        super(RequestType.REGISTER_PUSH_TOKEN, response);
    }

}
