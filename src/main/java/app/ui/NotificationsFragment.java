package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import notifications.NotificationUtils;
import app.tracking.CrashLogger;
import util.AppUtils;

import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

/**
 * Shows the notification settings screen. Android O and later load one preference file and earlier
 * versions another. On creation it wires the token preference to run a PushRegistrar check. On O
 * and later it also wires a preference that opens the system notification settings for this app.
 * It then warns with a dialog if background data is restricted or, on P and later, if background
 * activity is restricted. While resumed it listens for shared preference changes, and on each
 * resume it refreshes the summaries of the enabled and ringtone preferences.
 */
public class NotificationsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shows a warning dialog with a red error icon. When settingsAction is non-empty, the positive
     * button opens that settings screen for this package; otherwise it is a plain OK button that
     * only dismisses.
     */
    private void showErrorDialog(String errorTitle, String errorMessage, final String settingsAction) {

        final Activity activity = getActivity();

        // No dialog is shown when the activity is finishing, because a dialog on a closing window
        // cannot be shown reliably.
        if( activity.isFinishing() ) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .setCancelable(true);

        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_outline_white_24px);
        // SRC_ATOP keeps the icon's alpha shape and replaces its colour with red.
        icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        alertDialogBuilder.setIcon(icon);

        if( !AppUtils.isNullOrEmpty( settingsAction ) ) {

            alertDialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction(settingsAction);
                    // Uri.fromParts builds package:<this package name>, which selects this app on
                    // the opened settings screen.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        CrashLogger.logMessage("Dialog : NotificationsFragment");
        alertDialogBuilder.show();
    }

    /**
     * Update the summaries of the notification preferences.
     */
    private void updatePreferenceSummaries() {

        // The checkbox follows the system-level setting: when notifications are blocked for the
        // app, it is disabled and shows an explanation; otherwise it is enabled with an empty
        // summary.
        CheckBoxPreference enabledPref = (CheckBoxPreference) findPreference("notification_pref_enabled");
        boolean isEnabled = NotificationUtils.areNotificationsEnabled(getActivity());

        if( !isEnabled ) {

            enabledPref.setSummary(getString(R.string.notifications_disabled));
            enabledPref.setEnabled(false);

        } else {

            enabledPref.setSummary("");
            enabledPref.setEnabled(true);
        }

        // The ringtone summary is only handled below O, the same versions that load the preference
        // file with the ringtone entry in onCreate.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            Uri ringtoneUri = Prefs.getRingtoneUri(getActivity());
            String title = "";

            // An empty ringtone URI, or a null Ringtone, leaves the summary blank.
            if( ringtoneUri != Uri.EMPTY ) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);

                if( ringtone != null ) {
                    // getTitle can throw SecurityException when the ringtone cannot be read; the
                    // summary then shows the unknown label.
                    try {
                        title = ringtone.getTitle(getActivity());
                    } catch(SecurityException e) {
                        title = getString(R.string.unknown);
                    }
                }
            }

            RingtonePreference ringtonePref = (RingtonePreference) findPreference("notification_pref_ringtone");
            ringtonePref.setSummary(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int resId = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? R.xml.notifications_preferences : R.xml.notifications_preferences_oreo;
        addPreferencesFromResource(resId);

        // The fragment is kept in a local, because inside the anonymous listener "this" refers to
        // the listener.
        final NotificationsFragment fragment = this;
        Preference pref = findPreference("notification_pref_token");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                PushRegistrar pushRegistrar = new PushRegistrar(fragment);
                pushRegistrar.checkPlayServices();

                return true;
            }
        });

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            pref = findPreference("notification_pref_device_settings");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Activity activity = getActivity();

                    // Both paths return false, so the click is not reported as handled.
                    if( activity.isFinishing() ) return false;

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // EXTRA_APP_PACKAGE tells the settings screen which app's notification
                    // settings to open.
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

                    startActivity(intent);

                    return false;
                }
            });
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // This status means Data Saver is on and applies to this app. The return below means
            // at most one warning is shown, and the background-activity check is skipped.
            if( manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED ) {

                String title = getString(R.string.warning);
                String message = getString(R.string.background_data_restricted);

                String action = Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS;
                showErrorDialog(title, message, action);
                return;
            }
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {

            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

            // True when the user has restricted this app's background activity; the dialog then
            // links to the app details screen.
            if( manager.isBackgroundRestricted() ) {

                String title = getString(R.string.warning);
                String message = getString(R.string.background_activity_restricted);

                String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                showErrorDialog(title, message, action);
            }
        }
    }

    /**
     * Pairs with onResume: the listener is registered only between resume and pause, so a paused
     * fragment receives no change callbacks.
     */
    @Override
    public void onPause() {

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Summaries are recomputed on every resume, so changes made in a system settings screen
        // opened from here appear when the user returns.
        updatePreferenceSummaries();
    }

    /**
     * Receives preference changes while registered but does nothing with them; summaries are
     * refreshed only in onResume.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
