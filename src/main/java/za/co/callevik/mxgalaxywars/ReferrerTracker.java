/*
 * Fetches the Play install referrer and caches it in Prefs.ReferrerPrefs. ensureReferrer asks for
 * it only while the stored value is null. requestReferrer connects an InstallReferrerClient, and
 * the setup callback stores the URL-decoded referrer or an empty string, then closes the
 * connection. Exceptions while building or connecting the client go to CrashLogger.
 */
package za.co.callevik.mxgalaxywars;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import app.tracking.CrashLogger;

public class ReferrerTracker {

    private static final String TAG = "ReferrerTracker";

    //ensures there's a referrer set, if not make the request
    public static void ensureReferrer(final Context context) {
        if (Prefs.ReferrerPrefs.getReferrer(context) == null) {
            requestReferrer(context);
        }
    }

    private static void requestReferrer(final Context context) {
        try {
            // Declared final so the anonymous listener can read the referrer and end the
            // connection from inside its callback.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // OK reads the referrer and FEATURE_NOT_SUPPORTED stores an empty string. Any
                    // other code leaves the preference null, so the next ensureReferrer call
                    // retries.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                if (referrer == null || referrer.isEmpty()) {
                                    Prefs.ReferrerPrefs.setReferrer(context, "");
                                } else {
                                    Log.d(TAG, "Referrer: " + referrer);
                                    // Uri.decode turns percent escapes into characters; for
                                    // example, "utm_source%3Dx" becomes "utm_source=x".
                                    referrer = Uri.decode(referrer);
                                    Prefs.ReferrerPrefs.setReferrer(context, referrer);
                                    // A non-empty referrer also sets the device info flag to true,
                                    // while an empty one leaves the flag unchanged.
                                    Prefs.DeviceInfoPrefs.setDeviceInfoSet(context, true);
                                }

                            } catch (RemoteException | RuntimeException e) {
                            }

                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Prefs.ReferrerPrefs.setReferrer(context, "");
                            break;
                    }
                    // Reached after every response code, including when reading the referrer under
                    // OK threw.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });

        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }
}
