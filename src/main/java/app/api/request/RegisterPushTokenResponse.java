/*
 * Binds an HTTP response to the REGISTER_PUSH_TOKEN type and adds no fields or parsing of its own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Register push token response
 *
 */
public class RegisterPushTokenResponse extends PushResponse {

    public RegisterPushTokenResponse(Response response) {
        super(RequestType.REGISTER_PUSH_TOKEN, response);
    }

}
