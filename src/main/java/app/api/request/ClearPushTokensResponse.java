package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Clear push tokens response
 *
 */
public class ClearPushTokensResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public ClearPushTokensResponse(a0_2 response) {

        super(RequestType.CLEAR_PUSH_TOKENS, response);

    }

}
