/*
 * Registers the device for push notifications from the notifications screen. checkPlayServices is
 * the entry point: it requires Google Play services, then asks Firebase Messaging for a token and
 * sends any non-empty one to the API through PushManager. As that manager's listener, it saves the
 * accepted token. Results surface as snackbars, with API outcomes shown only while the fragment is
 * visible.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.request.RegisterPushTokenRequest;
import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import util.AppUtils;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

public class PushRegistrar implements PushManager.PushTokenListener {

    private static final String TAG = "PushRegistrar";

    private final Activity activity;
    private final NotificationsFragment fragment;

    /**
     * The host activity is read only once, here, so build this while the fragment is attached;
     * every snackbar is anchored on that activity's content view.
     */
    public PushRegistrar(NotificationsFragment fragment) {
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    private void requestToken() {

        // Captured because inside the anonymous success listener "this" would mean the listener,
        // not the registrar.
        final PushManager.PushTokenListener listener = this;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {

            @Override
            public void onSuccess(String token) {

                // A null or empty token is dropped with no message and no retry.
                if (!AppUtils.isNullOrEmpty(token)) {

                    Log.d(TAG, "Push Notification Token: " + token);

                    /* Tell the API we have an updated push token */
                    RegisterPushTokenRequest request = new RegisterPushTokenRequest(2,token);
                    PushManager.getInstance().send(request,listener);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {

                // Posted to the UI thread because the snackbar touches views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(activity.findViewById(android.R.id.content), R.string.push_token_not_found, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public void onTokenError(int error, PushRequest request) {

        /* Only show the error while the fragment is visible */
        if (fragment.isVisible()) {
            // The numeric error code is substituted into the format string resource.
            String message = String.format(activity.getString(R.string.notification_token_error), error);
            Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes the request handed back is the RegisterPushTokenRequest sent in requestToken; any
     * other PushRequest type would fail the cast below.
     */
    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {

        /* Save the token */
        String token = ((RegisterPushTokenRequest)request).getToken();
        Prefs.PushTokenPrefs.savePushToken(null,token);

        if (fragment.isVisible()) {
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.push_token_updated, Snackbar.LENGTH_LONG).show();
        }
    }

    public void checkPlayServices() {

        GoogleApiAvailability googleServices = GoogleApiAvailability.getInstance();
        int status = googleServices.isGooglePlayServicesAvailable(activity);

        // Only SUCCESS goes on to request a token. A user-fixable problem asks for an upgrade, and
        // any other status says Play services are required.
        if (status != ConnectionResult.SUCCESS) {

            if (googleServices.isUserResolvableError(status)) {
                Snackbar.make(activity.findViewById(android.R.id.content), R.string.play_services_upgrade, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(activity.findViewById(android.R.id.content), R.string.play_services_required, Snackbar.LENGTH_LONG).show();
            }

        } else {

            /* Request the push token */
            requestToken();
        }
    }
}
