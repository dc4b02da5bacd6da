package app.api.request;

import api.PushResponse;
import api.RequestType;
import n7.a0_2;

/**
 * Link user credentials response
 *
 */
public class LinkUserCredentialsResponse extends PushResponse {

    /**
     * Adds no fields; it only tags the response with its request type.
     */
    public LinkUserCredentialsResponse(a0_2 response) {

        super(RequestType.LINK_USER_CREDENTIALS, response);

    }

}
