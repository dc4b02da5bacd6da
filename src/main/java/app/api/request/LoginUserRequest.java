/*
 * Sends a mode number and a credentials string by POST to /login as a two-key JSON body, keeping
 * the pretty-printed text in rawRequest.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import okhttp3.RequestBody;

/**
 * Log in user request
 *
 */
public class LoginUserRequest extends PushRequest {

    private final int mode;
    private final String credentials;

    public LoginUserRequest(int mode, String credentials) {

        super(RequestType.LOGIN_USER, HttpMethod.POST, "/login", false);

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
