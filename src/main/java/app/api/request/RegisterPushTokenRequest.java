/*
 * Registers a push token for this device by POST to /token, sending the platform number, the
 * device id and the token.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import okhttp3.RequestBody;
import util.AppUtils;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;

/**
 * Register push token request
 *
 */
public class RegisterPushTokenRequest extends PushRequest {

    private final int platform;
    private final String token;

    public RegisterPushTokenRequest(int platform, String token) {
        super(RequestType.REGISTER_PUSH_TOKEN, HttpMethod.POST, "/token", true);

        this.platform = platform;
        this.token = token;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        // The device id is looked up from the application context each time the body is built, not
        // fixed in the constructor.
        String deviceId = AppUtils.getDeviceId(GalaxyWarsApplication.getAppContext());

        JSONObject requestObject = new JSONObject();
        requestObject.put("platform", platform);
        requestObject.put("deviceid", deviceId);
        requestObject.put("token", token);

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

    /**
     * Returns the token exactly as given to the constructor, so a caller can tell which token this
     * request registered.
     */
    public String getToken() {
        return token;
    }

}
