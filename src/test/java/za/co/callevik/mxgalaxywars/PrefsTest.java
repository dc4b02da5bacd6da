/*
 * Checks the Prefs helper groups against a blank preference store and then through their setters,
 * clearers and counters. Each test reads back through the same group it wrote with, except for the
 * ringtone, which is written straight into the default shared preferences.
 */
package za.co.callevik.mxgalaxywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;

public class PrefsTest extends AppTestBase {

    @Test
    public void aFreshInstallHasNoTokenPendingDeviceInfoAndNoConsent() {
        assertFalse(Prefs.AccessTokenPrefs.hasAccessToken(app));
        assertEquals("", Prefs.AccessTokenPrefs.getAccessToken(app));
        // Reports true before anything has been stored.
        assertTrue(Prefs.DeviceInfoPrefs.isDeviceInfoSet(app));
        assertFalse(Prefs.PrivacyConsentPrefs.isPrivacyConsentGiven(app));
        assertNull(Prefs.ReferrerPrefs.getReferrer(app));
        assertEquals(0, Prefs.ServerIdPrefs.getServerId(app));
    }

    @Test
    public void anEmptyTokenStillCountsAndNullRemovesIt() {
        Prefs.AccessTokenPrefs.setAccessToken(app, "");
        // Presence counts, not content, so a stored empty token still makes hasAccessToken true.
        assertTrue(Prefs.AccessTokenPrefs.hasAccessToken(app));
        Prefs.AccessTokenPrefs.setAccessToken(null, null);
        // Setting null removes the entry, so hasAccessToken turns false again.
        assertFalse(Prefs.AccessTokenPrefs.hasAccessToken(app));
    }

    @Test
    public void aSavedPushTokenIsUnregisteredUntilMarkedAndClearingForgetsIt() {
        Prefs.PushTokenPrefs.savePushToken(app, "fcm");
        // Saving stores the token and stamps a positive update time, but does not mark the token
        // as set.
        assertFalse(Prefs.PushTokenPrefs.isPushTokenSet(app));
        assertTrue(Prefs.PushTokenPrefs.getPushTokenUpdatedAt(app) > 0);
        Prefs.PushTokenPrefs.clearPushToken(app);
        // Clearing turns isPushTokenSet back to true and leaves an empty token.
        assertTrue(Prefs.PushTokenPrefs.isPushTokenSet(app));
        assertEquals("", Prefs.PushTokenPrefs.getPushToken(app));
    }

    @Test
    public void theRingtoneIsTheDefaultUntilChosenAndEmptyMeansSilent() {
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Prefs.getRingtoneUri(app));
        // Writes the key that getRingtoneUri reads, bypassing any setter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_pref_ringtone", "").apply();
        assertEquals(Uri.EMPTY, Prefs.getRingtoneUri(app));
    }

    @Test
    public void theNotificationPermissionCountGrowsAndClears() {
        Prefs.NotifyPermissionPrefs.incrementPermissionCount(app);
        Prefs.NotifyPermissionPrefs.incrementPermissionCount(app);
        // Each call adds one, so two calls from a blank store give 2.
        assertEquals(2, Prefs.NotifyPermissionPrefs.getPermissionCount(app));
        Prefs.NotifyPermissionPrefs.clearPermissionCount(app);
        assertEquals(0, Prefs.NotifyPermissionPrefs.getPermissionCount(app));
    }
}
