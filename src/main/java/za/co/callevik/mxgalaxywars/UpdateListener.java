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
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.tracking.CrashLogger;

/**
 * Registers itself for install-state callbacks only for flexible updates, and unregisters when
 * the download finishes or fails, the user cancels, or the update flow can't start.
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
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Numeric codes are mapped to names only for log output. Unknown values print as "???".
     */
    private static String updateModeName(int value) {
        switch (value) {
            case AppUpdateType.FLEXIBLE: return "FLEXIBLE";
            case AppUpdateType.IMMEDIATE: return "IMMEDIATE";
            default: return "???";
        }
    }

    private static String availabilityName(int value) {
        switch (value) {
            case UpdateAvailability.UNKNOWN: return "UNKNOWN";
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS: return "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS";
            case UpdateAvailability.UPDATE_AVAILABLE: return "UPDATE_AVAILABLE";
            case UpdateAvailability.UPDATE_NOT_AVAILABLE: return "UPDATE_NOT_AVAILABLE";
            default: return "???";
        }
    }

    private static String installStatusName(int value) {
        switch (value) {
            case InstallStatus.CANCELED: return "CANCELLED";
            case InstallStatus.DOWNLOADED: return "DOWNLOADED";
            case InstallStatus.DOWNLOADING: return "DOWNLOADING";
            case InstallStatus.FAILED: return "FAILED";
            case InstallStatus.INSTALLING: return "INSTALLING";
            case InstallStatus.INSTALLED: return "INSTALLED";
            case InstallStatus.PENDING: return "PENDING";
            case InstallStatus.UNKNOWN: return "UNKNOWN";
            default: return "???";
        }
    }

    public void checkForUpdates() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateInfoChecked);
    }

    private void onUpdateInfoChecked(AppUpdateInfo info) {
        Log.d(TAG, "checkForUpdates: " + " availability=" + availabilityName(info.updateAvailability()) + " installStatus=" + installStatusName(info.installStatus()) + " versionCode=" + info.availableVersionCode() + " priority=" + info.updatePriority());
        // With an update available, the flexible flow is tried before the immediate one, so it
        // wins when both are allowed. Any other availability just stores the current time as the
        // update reminder.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdate(info, AppUpdateType.FLEXIBLE);
            } else if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                startUpdate(info, AppUpdateType.IMMEDIATE);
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
        // A downloaded update shows the install prompt again. An update in progress is restarted
        // only if this instance last requested an immediate one, since requestedMode starts at
        // FLEXIBLE.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            if (requestedMode == AppUpdateType.IMMEDIATE) {
                startUpdate(info, AppUpdateType.IMMEDIATE);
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
        // or failed.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateManager.unregisterListener(this);
            showUpdateReadySnackbar();

        } else if (state.installStatus() == InstallStatus.FAILED) {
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
            // Stored so onResumeCheck can resume an immediate update.
            requestedMode = type;

            // Only a flexible update registers for install state. An immediate one relies on
            // resume checks and the activity result.
            if (type == AppUpdateType.FLEXIBLE) {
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
