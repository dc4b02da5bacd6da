/*
 * Collects device details and sends them by PUT to /profile/device. The constructor runs the clone
 * and emulator checks, measures the screen and reads the stored referrer once. buildBody then adds
 * the app version, device id, build and locale values as they are at the moment it runs.
 */
package app.api.request;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.HttpMethod;
import api.PushRequest;
import api.RequestType;
import app.clone.CloneDetector;
import app.clone.EmulatorDetector;
import okhttp3.RequestBody;
import util.AppUtils;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs.ReferrerPrefs;

/**
 * Update device information request
 *
 */
public class UpdateDeviceInfoRequest extends PushRequest {

    private final long plugin;
    private final long emulator;
    private final String referrer;
    /**
     * Not final because it is assigned in both the try and the catch below, which Java does not
     * allow for a final field.
     */
    private String screen;

    public UpdateDeviceInfoRequest(Context context, Application application) {

        super(RequestType.UPDATE_DEVICE_INFO, HttpMethod.PUT, "/profile/device", true);

        // Check for game cloning
        CloneDetector.getCloneType(application);
        // The return value of getCloneType is dropped; the flags are read only after that call has
        // run, so the two calls must stay in this order.
        this.plugin = CloneDetector.getFlags();

        // Check for emulator
        EmulatorDetector.getEmulatorType(application);
        // Same pattern as the clone check: run the detection first, then read its flags.
        this.emulator = EmulatorDetector.getFlags();

        // Try to get screen resolution, this may fail on some devices
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A null WindowManager also makes the call below throw inside this try, so that case too
        // ends as "Unknown".
        try {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // For a display of 1080 by 1920 pixels this gives "1080x1920".
            screen = size.x + "x" + size.y;
        } catch (Exception exception) {
            screen = "Unknown";
        }

        // Get referrer
        referrer = ReferrerPrefs.getReferrer(context);

    }

    @Override
    protected RequestBody buildBody() throws JSONException {

        String version = AppUtils.getAppVersion(GalaxyWarsApplication.getAppContext());
        String deviceId = AppUtils.getDeviceId(GalaxyWarsApplication.getAppContext());

        JSONObject requestObject = new JSONObject();
        requestObject.put("deviceid", deviceId);
        requestObject.put("version", version);
        requestObject.put("flavor", "google");
        requestObject.put("manufacturer", Build.MANUFACTURER);
        requestObject.put("model", Build.MODEL);
        requestObject.put("os_version", Build.VERSION.RELEASE);
        requestObject.put("os_sdk", Build.VERSION.SDK_INT);
        requestObject.put("screen", screen);
        // Only the language part of the default locale is sent, for example "en" whatever the
        // region.
        requestObject.put("language", Locale.getDefault().getLanguage());
        requestObject.put("plugin", plugin);
        requestObject.put("emulator", emulator);

        // The referrer key is left out entirely when none has been stored.
        if (referrer != null) {
            requestObject.put("referrer", referrer);
        }

        rawRequest = requestObject.toString(8);

        return RequestBody.create(MEDIA_TYPE, rawRequest);
    }

}
