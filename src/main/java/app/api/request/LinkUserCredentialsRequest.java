/*
 * Posts a mode number and a credentials string to /credentials, the same two-key body shape as the
 * login and authenticate requests. Unlike those two, it passes true rather than false as the last
 * base-class argument.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import okhttp3.RequestBody;

/**
 * Link user credentials request
 *
 */
public class LinkUserCredentialsRequest extends PushRequest {

    private final int mode;
    private final String credentials;

    public LinkUserCredentialsRequest(int mode, String credentials) {

        super(RequestType.LINK_USER_CREDENTIALS, HttpMethod.POST, "/credentials", true);

        this.mode = mode;
        this.credentials = credentials;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();
        requestObject.put("mode", mode);
        requestObject.put("credentials", credentials);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

}
