/*
 * Gates app launch. onStart checks the network, privacy consent and, outside debug builds,
 * emulator and package checks, then either registers the device anonymously by its device id when
 * no access token is stored or requests game state directly. Replies are handled in main-thread
 * EventBus handlers: a successful registration stores the token and user id and then asks for game
 * state, and a successful game state opens MainActivity. Every failure goes to showErrorDialog,
 * whose button and cancel both finish the activity. progressDialog exists only while a
 * registration is under way and is shared by onStart and both handlers.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import callback.AuthResultCallback;
import callback.GameStateCallback;

import app.api.request.AuthenticateUserRequest;
import app.api.request.GetGameStateRequest;
import app.api.request.LogMessageRequest;

import app.clone.AppVerifier;
import app.clone.EmulatorDetector;

import app.tracking.Analytics;
import app.tracking.CrashLogger;

import notifications.NotificationUtils;

import api.PushManager;

import event.AuthResultEvent;
import event.GameStateEvent;

import util.AppUtils;

import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.Prefs.AccessTokenPrefs;
import za.co.callevik.mxgalaxywars.Prefs.PrivacyConsentPrefs;
import za.co.callevik.mxgalaxywars.Prefs.ServerIdPrefs;
import za.co.callevik.mxgalaxywars.Prefs.UserIdPrefs;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Stays null unless onStart starts a registration, so every use checks for null first.
     */
    private ProgressDialog progressDialog;
    private boolean errorShown = false; // Determines whether to allow user to cancel an alert or not


    /**
     * errorShown is set even when the dialog is skipped, so back can still close the activity.
     * Unlike the sign-in version, the dialog always has the red icon and a single OK button.
     */
    private void showErrorDialog(String title, String message) {
        errorShown = true;
        if (isFinishing() || isDestroyed())
            return;
        final Activity activity = this;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);

            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_24px);
            icon.setColorFilter(android.graphics.Color.RED, PorterDuff.Mode.SRC_ATOP);
            dialogBuilder.setIcon(icon);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        CrashLogger.logMessage("Dialog : SplashActivity");
        dialogBuilder.show();
    }

    @Override
    public void onBackPressed() {
        if (errorShown)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing layout resource shows an app-bundle error, and onCreate returns before the
        // sticky events are cleared and the font is set.
        try {
            setContentView(R.layout.activity_splash);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource not found. Possibly incorrect app bundle for device");
            CrashLogger.recordException(e);
            showErrorDialog(getString(R.string.error), getString(R.string.error_app_bundle));
            return;
        }

        // Drops sticky results from earlier runs. Otherwise registerSticky in onResume would
        // deliver them, for example an old AuthResultEvent, and act on them.
        EventBus.getDefault().removeAllStickyEvents();

        TextView titleTextView = findViewById(R.id.app_name);
        // Loads the bundled title font. It is applied only if creation returned a typeface.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CarbonBlock.ttf");
        if (tf != null)
            titleTextView.setTypeface(tf);
    }

    public void onEvent(SubscriberExceptionEvent event) {
        CrashLogger.recordException(event.throwable);
    }

    /**
     * A successful registration leaves the progress dialog up while the game state request runs,
     * and the GameStateEvent handler dismisses it. Failures check for no network first, then
     * network, SSL and timeout errors, and otherwise report a failed registration.
     */
    public void onEventMainThread(AuthResultEvent event) {
        if (event.isSuccess()) {
            // Device registration was accepted.
            AccessTokenPrefs.setAccessToken(this, event.getAccessToken());
            UserIdPrefs.setUserId(this, event.getUserId());
            CrashLogger.setUserId(event.getUserId());
            Analytics.setUserId(this, event.getUserId());

            PushManager.getInstance().send(new GetGameStateRequest(), new GameStateCallback());
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (!AppUtils.isNetworkAvailable(this))
                showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.network_error_no_internet));
            else if (event.isNetworkError())
                showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network));
            else if (event.isSslError())
                showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network_ssl));
            else if (event.isTimeout())
                showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network_timeout));
            else
                showErrorDialog(getString(R.string.registration_failed_heading), getString(R.string.error_registration));
        }

        // Removed so that a later registerSticky does not handle the same result twice.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        // Allows the display to go to sleep after a timeout
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().registerSticky(this);

        // Keep the Activity awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!AppUtils.isNetworkAvailable(this))
            showErrorDialog(getString(R.string.no_internet_heading), getString(R.string.network_error_no_internet_detailed));
        else {
            // Without consent where consent is required, the ConsentActivity screen replaces this
            // one and no request is sent.
            if (AppUtils.isConsentRequired() && !PrivacyConsentPrefs.isPrivacyConsentGiven(this)) {
                Intent intent = new Intent(this, ConsentActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            if (!AppUtils.isDebugBuild()) {
                // Emulator detected
                if (EmulatorDetector.getEmulatorType(this) == 2 && !EmulatorDetector.isRealDevice()) {
                    LogMessageRequest logMessageRequest = new LogMessageRequest(1);
                    logMessageRequest.addExtras(EmulatorDetector.getProperties());
                    PushManager.getInstance().send(logMessageRequest, null);
                    showErrorDialog(getString(R.string.error), getString(R.string.error_emulator));
                    return;
                }

                // Each check returns after showing its dialog, so only the first failing check is
                // reported. The package check and the signature check share one message.
                if (!AppVerifier.isOwnPackage(this)) {
                    showErrorDialog(getString(R.string.error), getString(R.string.error_bad_signature));
                    return;
                }
                if (!AppVerifier.hasValidSignature(this)) {
                    showErrorDialog(getString(R.string.error), getString(R.string.error_bad_signature));
                    return;
                }

                if (AppVerifier.hasPackageVariants(this)) {
                    showErrorDialog(getString(R.string.error), getString(R.string.error_multiple_apps_installed));
                    return;
                }
            }

            // A registration still pending from an earlier start keeps its dialog and is not sent
            // again.
            if (progressDialog != null && progressDialog.isShowing())
                return;

            // With no stored access token, a device id is required: an empty id shows an error,
            // and otherwise the registration request is sent behind a non-cancellable progress
            // dialog. With a token, game state is requested directly and no progress dialog is
            // shown.
            if (!AccessTokenPrefs.hasAccessToken(this)) {
                String deviceId = AppUtils.getDeviceId(this);
                if (AppUtils.isNullOrEmpty(deviceId))
                    showErrorDialog(getString(R.string.registration_failed_heading), getString(R.string.error_deviceid));
                else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(getString(R.string.registering_heading));
                    progressDialog.setMessage(getString(R.string.registering_please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Register this device for anonymous use. Uses deviceId for identifying device
                    PushManager.getInstance().send(new AuthenticateUserRequest(1, deviceId), new AuthResultCallback());

                    // Notification setup runs only on this registration path, after the request
                    // has been sent.
                    NotificationUtils.setup(this);
                }
            } else
                PushManager.getInstance().send(new GetGameStateRequest(), new GameStateCallback());
        }
    }

    /**
     * On success, a nonzero EXTRA_PUSH_FOR_SERVER selects the stored server before MainActivity
     * opens. For example, an extra of 5 calls setServerId(5), while a missing extra reads as 0 and
     * leaves the saved server unchanged. Failures check for no network first, then network, SSL
     * and timeout errors, and otherwise show a generic server error.
     */
    public void onEventMainThread(GameStateEvent event) {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (event.isSuccess()) {
            // Get the Intent that started this activity and extract the int
            Intent intent = getIntent();
            if (intent != null) {
                int serverId = intent.getIntExtra("EXTRA_PUSH_FOR_SERVER", 0);
                if (serverId != 0)
                    ServerIdPrefs.setServerId(this, serverId);
            }
            Intent dashIntent = new Intent(this, MainActivity.class);
            startActivity(dashIntent);
            finish();
        } else {
            if (!AppUtils.isNetworkAvailable(this))
                showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.network_error_no_internet));
            else {
                if (event.isNetworkError())
                    showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network));
                else if (event.isSslError())
                    showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network_ssl));
                else if (event.isTimeout())
                    showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_network_timeout));
                else
                    showErrorDialog(getString(R.string.connection_failure_heading), getString(R.string.error_server_generic));
            }
        }

        // Removed so that a later onResume does not replay this result.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
