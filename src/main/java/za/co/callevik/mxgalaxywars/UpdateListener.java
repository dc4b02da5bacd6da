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
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import app.tracking.CrashLogger;

/**
 * Registers itself for install-state callbacks only for mode 0 updates, and unregisters when
 * status 11 or 5 arrives, the user cancels, or the update flow can't start.
 */
public class UpdateListener implements InstallStateUpdatedListener {

    private static final String TAG = "UpdateListener";
    private final Activity activity;
    private final AppUpdateManager updateManager;
    private final int requestCode;
    private int requestedMode;

    public UpdateListener(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.updateManager = AppUpdateManagerFactory.create(activity);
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
        updateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateInfoChecked);
    }

    private void onUpdateInfoChecked(AppUpdateInfo info) {
        Log.d(TAG, "checkForUpdates: " + " availability=" + availabilityName(info.updateAvailability()) + " installStatus=" + installStatusName(info.installStatus()) + " versionCode=" + info.availableVersionCode() + " priority=" + info.updatePriority());
        // With availability 2, mode 0 is tried before mode 1, so when both are allowed the
        // flexible flow wins. Any other availability just stores the current time as the update
        // reminder.
        if (info.updateAvailability() == 2) {
            if (info.isUpdateTypeAllowed(0)) {
                startUpdate(info, 0);
            } else if (info.isUpdateTypeAllowed(1)) {
                startUpdate(info, 1);
            }
        } else {
            Prefs.UpdateReminderPrefs.setUpdateReminder(activity, System.currentTimeMillis());
        }
    }

    public void resumeCheck() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(this::onResumeCheck);
    }

    private void onResumeCheck(AppUpdateInfo info) {
        Log.d(TAG, "onResume: " + " availability=" + availabilityName(info.updateAvailability()) + " installStatus=" + installStatusName(info.installStatus()) + " versionCode=" + info.availableVersionCode());
        // Status 11 shows the install prompt again. Availability 3 restarts the update only if
        // this instance last requested mode 1, since requestedMode starts at 0.
        if (info.installStatus() == 11) {
            showUpdateReadySnackbar();
        } else if (info.updateAvailability() == 3) {
            if (requestedMode == 1) {
                startUpdate(info, 1);
            }
        }
    }

    /**
     * RESULT_OK does nothing and a cancel unregisters and stores the reminder time. Any other
     * result shows an error only when the requestCode argument, not the field, equals 1.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {

        } else if (resultCode == Activity.RESULT_CANCELED) {
            updateManager.unregisterListener(this);
            Prefs.UpdateReminderPrefs.setUpdateReminder(activity, System.currentTimeMillis());

        } else if (requestCode == 1) {
            showUpdateError();
        }
    }

    @Override
    public void onStateUpdate(InstallState state) {
        Log.d(TAG, "onStateUpdate: " + installStatusName(state.installStatus()));
        // Unregistering before acting stops further state callbacks once the update has downloaded
        // (11) or failed (5).
        if (state.installStatus() == 11) {
            updateManager.unregisterListener(this);
            showUpdateReadySnackbar();

        } else if (state.installStatus() == 5) {
            updateManager.unregisterListener(this);
            showUpdateError();
        }
    }

    private void showUpdateError() {
        Toast.makeText(activity, R.string.update_error, Toast.LENGTH_SHORT).show();
    }

    private void showUpdateReadySnackbar() {
        // The activity must be an AppCompatActivity, or this cast throws.
        if (!((AppCompatActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return; // do nothing if app no longer in foreground
        }
        View view = activity.findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps the prompt visible until it is dismissed or Install is tapped.
        Snackbar snackbar = Snackbar.make(view, activity.getString(R.string.update_ready), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.install, this::onInstallClicked);
        snackbar.show();
    }

    private void onInstallClicked(View view) {
        updateManager.completeUpdate();
    }

    private void startUpdate(AppUpdateInfo info, int type) {
        try {
            Log.d(TAG, "startUpdate: " + updateModeName(type));
            // Stored so onResumeCheck can resume a mode 1 update.
            requestedMode = type;

            // Only mode 0 registers for install state. Mode 1 relies on resume checks and the
            // activity result.
            if (type == 0) {
                updateManager.registerListener(this);
            }

            //start the update workflow
            AppUpdateOptions options = AppUpdateOptions.defaultOptions(type);
            updateManager.startUpdateFlowForResult(info, activity, options, requestCode);

        } catch (IntentSender.SendIntentException e) {
            updateManager.unregisterListener(this);
        } catch (Exception e) {
            updateManager.unregisterListener(this);
            CrashLogger.recordException(e);
        }
    }
}
