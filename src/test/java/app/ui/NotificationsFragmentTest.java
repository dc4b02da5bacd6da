/*
 * Opens SettingsActivity as a signed-in user and drives NotificationsFragment through its
 * preferences. It checks how the fragment reacts to system notification and background data
 * settings, which settings screens it opens, and how a push token registration that goes through
 * the GameApiServer is saved and confirmed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import api.PushManager;
import app.api.request.RegisterPushTokenRequest;
import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ui.SettingsActivity;

public class NotificationsFragmentTest extends AppTestBase {

    private SettingsActivity settings;
    private NotificationsFragment fragment;

    /**
     * The fragment is found by the container id it was placed in, through the platform fragment
     * manager that SettingsActivity uses.
     */
    private void open() {
        signIn();
        settings = start(SettingsActivity.class);
        fragment = (NotificationsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_notifications);
    }

    /**
     * Calls the preference's click listener directly instead of simulating a tap. It fails if the
     * preference has no listener.
     */
    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void notificationsTurnedOffInTheSystemGreyTheSwitchOut() {
        // The system setting has to change before the activity starts, because the switch's state
        // is set up when the fragment is created.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        open();

        CheckBoxPreference enabled = (CheckBoxPreference) fragment.findPreference("notification_pref_enabled");
        assertEquals(settings.getString(R.string.notifications_disabled), enabled.getSummary());
        assertFalse(enabled.isEnabled());
    }

    @Test
    public void restrictedBackgroundDataIsWarnedAbout() {
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        open();

        AlertDialog dialog = latestAlert();
        assertEquals(settings.getString(R.string.background_data_restricted), message(dialog));
        // The positive button opens the system screen for this app's background data restriction,
        // addressed by a package: URI.
        click(dialog, POSITIVE);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, intent.getAction());
        assertEquals("package:" + settings.getPackageName(), intent.getDataString());
    }

    @Test
    public void theDeviceSettingsOpenThisAppsNotificationSettings() {
        open();

        // The device settings entry opens the system notification settings, passing the package
        // name as an extra rather than as data.
        click("notification_pref_device_settings");

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(settings.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void refreshingTheTokenNeedsPlayServices() {
        open();

        // On this test device the Play services check fails, so no token is requested and a
        // snackbar asks for an upgrade.
        click("notification_pref_token");

        assertEquals(settings.getString(R.string.play_services_upgrade), snackbarText(settings));
    }

    @Test
    public void aRegisteredTokenIsSavedAndConfirmed() throws Exception {
        open();

        // PushRegistrar is the listener, as when the fragment registers a token. awaitRequests
        // lets the HTTP call finish and its main-thread callback run before the checks.
        PushManager.getInstance().send(new RegisterPushTokenRequest(2, "fcm-1"), new PushRegistrar(fragment));
        awaitRequests();

        // The server stores the token under user 1, which signIn set up.
        assertEquals("fcm-1", server.pushTokens.get(1));
        assertEquals("fcm-1", Prefs.PushTokenPrefs.getPushToken(app));
        assertEquals(settings.getString(R.string.push_token_updated), snackbarText(settings));
    }
}
