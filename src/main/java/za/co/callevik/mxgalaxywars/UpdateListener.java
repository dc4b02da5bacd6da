package za.co.callevik.mxgalaxywars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;

import app.tracking.CrashLogger;

/**
 * Registers itself for install-state callbacks only for mode 0 updates, and unregisters when
 * status 11 or 5 arrives.
 */
public class UpdateListener implements a5.a_2 {

    private static final String TAG = "b";
    private final Activity activity;
    private final x4.b_2 updateManager;
    private final int requestCode;
    private int requestedMode;

    public UpdateListener(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.updateManager = x4.c_2.a(activity);
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Numeric codes are mapped to names only for log output. Unknown values print as "???".
     */
    private static String updateModeName(int value) {
        switch (value) {
            case 0: return "FLEXIBLE";
            case 1: return "IMMEDIATE";
            default: return "???";
        }
    }

    private static String availabilityName(int value) {
        switch (value) {
            case 0: return "UNKNOWN";
            case 3: return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
            case 2: return "UPDATE_AVAILABLE";
            case 1: return "UPDATE_NOT_AVAILABLE";
            default: return "???";
        }
    }

    private static String installStatusName(int value) {
        switch (value) {
            case 6: return "CANCELLED";
            case 11: return "DOWNLOADED";
            case 2: return "DOWNLOADING";
            case 5: return "FAILED";
            case 3: return "INSTALLING";
            case 4: return "INSTALLED";
            case 1: return "PENDING";
            case 0: return "UNKNOWN";
            default: return "???";
        }
    }

    public void checkForUpdates() {
        updateManager.e().h(this::onUpdateInfoChecked);
    }

    private void onUpdateInfoChecked(x4.a_2 info) {
        Log.d(TAG, "checkForUpdates: " + " availability=" + availabilityName(info.e()) + " installStatus=" + installStatusName(info.b()) + " versionCode=" + info.a() + " priority=" + info.f());
        // With availability 2, mode 0 is tried before mode 1, so when both are allowed the
        // flexible flow wins. Any other availability just stores the current time as the update
        // reminder.
        if (info.e() == 2) {
            if (info.c(0)) {
                startUpdate(info, 0);
            } else if (info.c(1)) {
                startUpdate(info, 1);
            }
        } else {
            Prefs.UpdateReminderPrefs.setUpdateReminder(activity, System.currentTimeMillis());
        }
    }

    public void resumeCheck() {
        updateManager.e().h(this::onResumeCheck);
    }

    private void onResumeCheck(x4.a_2 info) {
        Log.d(TAG, "onResume: " + " availability=" + availabilityName(info.e()) + " installStatus=" + installStatusName(info.b()) + " versionCode=" + info.a());
        // Status 11 shows the install prompt again. Availability 3 restarts the update only if
        // this instance last requested mode 1, since requestedMode starts at 0.
        if (info.b() == 11) {
            showUpdateReadySnackbar();
        } else if (info.e() == 3) {
            if (requestedMode == 1) {
                startUpdate(info, 1);
            }
        }
    }

    /**
     * RESULT_OK does nothing and a cancel stores the reminder time. Any other result shows an
     * error only when the requestCode argument, not the field, equals 1.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Prefs.UpdateReminderPrefs.setUpdateReminder(activity, System.currentTimeMillis());

        } else if (requestCode == 1) {
            showUpdateError();
        }
    }

    @Override
    public void a(InstallState state) {
        Log.d(TAG, "onStateUpdate: " + installStatusName(state.c()));
        // Unregistering before acting stops further state callbacks once the update has downloaded
        // (11) or failed (5).
        if (state.c() == 11) {
            updateManager.b(this);
            showUpdateReadySnackbar();

        } else if (state.c() == 5) {
            updateManager.b(this);
            showUpdateError();
        }
    }

    private void showUpdateError() {
        Toast.makeText(activity, R.string.update_error, Toast.LENGTH_SHORT).show();
    }

    private void showUpdateReadySnackbar() {
        // The activity must be an AppCompatActivity, or this cast throws.
        if (!((AppCompatActivity) activity).a().b().isAtLeast(Lifecycle.State.RESUMED)) {
            return; // do nothing if app no longer in foreground
        }
        View view = activity.findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps the prompt visible until it is dismissed or Install is tapped.
        Snackbar snackbar = Snackbar.make(view, activity.getString(R.string.update_ready), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.install, this::onInstallClicked);
        snackbar.W();
    }

    private void onInstallClicked(View view) {
        updateManager.c();
    }

    private void startUpdate(x4.a_2 info, int type) {
        try {
            Log.d(TAG, "startUpdate: " + updateModeName(type));
            // Stored so onResumeCheck can resume a mode 1 update.
            requestedMode = type;

            // Only mode 0 registers for install state. Mode 1 relies on resume checks and the
            // activity result.
            if (type == 0) {
                updateManager.d(this);
            }

            //start the update workflow
            x4.d_2 options = x4.d_2.c(type);
            updateManager.a(info, activity, options, requestCode);

        } catch (IntentSender.SendIntentException e) {

        } catch (Exception e) {
            CrashLogger.recordException2(e);
        }
    }
}
