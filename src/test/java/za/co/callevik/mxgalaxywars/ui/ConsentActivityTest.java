/*
 * Checks both answers to the consent alert: accepting stores consent and restarts the splash in a
 * new task, while exiting stores nothing and only finishes.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.Prefs;

public class ConsentActivityTest extends AppTestBase {

    @Test
    public void acceptingStoresConsentAndRestartsTheSplash() {
        ConsentActivity activity = start(ConsentActivity.class);

        click(latestAlert(), POSITIVE);

        assertTrue(Prefs.PrivacyConsentPrefs.isPrivacyConsentGiven(app));
        Intent next = assertStarted(activity, SplashActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK makes the splash start in a fresh task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitClosesWithoutConsent() {
        ConsentActivity activity = start(ConsentActivity.class);
        AlertDialog dialog = latestAlert();

        click(dialog, NEGATIVE);

        assertFalse(Prefs.PrivacyConsentPrefs.isPrivacyConsentGiven(app));
        // Exiting starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
