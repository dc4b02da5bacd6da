/*
 * Builds the JSON body that acknowledges one push notification and sends it by POST to
 * /notification/ack. The constructor fixes every value except the device id and user id, which
 * buildBody looks up each time it runs. The body text is kept in rawRequest and the same text
 * becomes the request body.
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
import za.co.callevik.mxgalaxywars.Prefs.UserIdPrefs;

/**
 * Ack push notification request
 *
 */
public class AckPushNotificationRequest extends PushRequest {

    private final long notificationId;
    private final int serverId;
    private final int state;
    private final long timestamp;
    private final boolean delayed;

    public AckPushNotificationRequest(long notificationId, int serverId, int state, boolean delayed) {

        super(RequestType.ACK_PUSH_NOTIFICATION, HttpMethod.POST, "/notification/ack", false);

        this.notificationId = notificationId;
        this.serverId = serverId;
        this.state = state;

        // The timestamp is taken when the request object is created, not when the body is built,
        // so a request sent later still reports its creation time.
        this.timestamp = System.currentTimeMillis();
        this.delayed = delayed;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        String deviceId = AppUtils.getDeviceId(GalaxyWarsApplication.getAppContext());

        JSONObject requestObject = new JSONObject();
        requestObject.put("id", notificationId);
        requestObject.put("deviceid", deviceId);
        requestObject.put("userid", UserIdPrefs.getUserId(null));
        requestObject.put("server", serverId);
        requestObject.put("state", state);
        requestObject.put("ts", timestamp);
        // Leaving the key out when the flag is false means the server sees either "delay": true or
        // no delay key at all, never false.
        if (delayed) requestObject.put("delay", true);		// Only sent when set

        // toString(8) pretty-prints with an eight-space indent, and that exact text is what the
        // next line sends.
        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

}
