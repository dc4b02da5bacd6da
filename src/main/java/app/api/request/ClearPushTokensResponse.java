/*
 * Binds an HTTP response to the CLEAR_PUSH_TOKENS type and adds no fields or parsing of its own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Clear push tokens response
 *
 */
public class ClearPushTokensResponse extends PushResponse {

    public ClearPushTokensResponse(Response response) {

        super(RequestType.CLEAR_PUSH_TOKENS, response);

    }

}
