/*
 * Binds an HTTP response to the LINK_USER_CREDENTIALS type and adds no fields or parsing of its
 * own.
 */
package app.api.request;

import api.PushResponse;
import api.RequestType;
import okhttp3.Response;

/**
 * Link user credentials response
 *
 */
public class LinkUserCredentialsResponse extends PushResponse {

    public LinkUserCredentialsResponse(Response response) {

        super(RequestType.LINK_USER_CREDENTIALS, response);

    }

}
