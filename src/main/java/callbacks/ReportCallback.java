/*
 * Listener for the device-info request that clears the pending flag in Prefs only when the server
 * accepted the info.
 */
package callbacks;

import android.util.Log;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;

/**
 * Once the server has the device info, it is no longer pending. After an error it stays pending,
 * so the next start sends it again.
 */
public class ReportCallback implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        Prefs.DeviceInfoPrefs.setDeviceInfoSet(GalaxyWarsApplication.getAppContext(), false);
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        // The error is only logged; no event is posted, so no screen hears of the failure.
        Log.w("ReportCallback", "Device info not sent: " + error);
    }
}
