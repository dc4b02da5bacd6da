/*
 * Sends a mode number and a credentials string by POST to /authenticate as a two-key JSON body,
 * keeping the pretty-printed text in rawRequest.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import okhttp3.RequestBody;

/**
 * Authenticate user request
 *
 */
public class AuthenticateUserRequest extends PushRequest {

    private final int mode;
    private final String credentials;

    public AuthenticateUserRequest(int mode, String credentials) {

        super(RequestType.AUTHENTICATE_USER, HttpMethod.POST, "/authenticate", false);

        this.mode = mode;
        this.credentials = credentials;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        JSONObject requestObject = new JSONObject();
        // The mode goes out as a plain integer and the credentials string is passed through
        // unchanged.
        requestObject.put("mode", mode);
        requestObject.put("credentials", credentials);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

}
