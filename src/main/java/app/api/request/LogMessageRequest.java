/*
 * Builds a log entry sent by POST to /log. It writes fixed fields for user, device, app version,
 * flavor and message type, followed by any extras added before sending. Extras must be added
 * before buildBody runs, since they are read only at that point.
 */
package app.api.request;

import java.util.LinkedHashMap;
import java.util.Map;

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
 * Log messages request
 *
 */
public class LogMessageRequest extends PushRequest {

    /**
     * The LinkedHashMap keeps extras in insertion order; adding an existing key again replaces its
     * value but keeps its first position.
     */
    private final LinkedHashMap<String, String> extras = new LinkedHashMap<>();
    private final int type;

    public LogMessageRequest(int type) {

        super(RequestType.LOG_MESSAGE, HttpMethod.POST, "/log", false);

        this.type = type;
    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        String version = AppUtils.getAppVersion(GalaxyWarsApplication.getAppContext());
        String deviceId = AppUtils.getDeviceId(GalaxyWarsApplication.getAppContext());

        JSONObject requestObject = new JSONObject();
        requestObject.put("userid", UserIdPrefs.getUserId(null));
        requestObject.put("deviceid", deviceId);
        requestObject.put("version", version);
        requestObject.put("flavor", "google");
        requestObject.put("type", type);

        // Add extras
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            // Extras are put after the fixed fields, so an extra named "type", "userid" or
            // "version" overwrites the standard value in the body.
            requestObject.put(entry.getKey(), entry.getValue());
        }

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

    public void addExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Copies every entry of map, overwriting keys already present; later changes to map do not
     * reach this request.
     */
    public void addExtras(Map<String, String> map) {
        extras.putAll(map);
    }

}
