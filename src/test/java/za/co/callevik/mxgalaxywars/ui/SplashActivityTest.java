/*
 * Checks the steps SplashActivity takes before the game: privacy consent, the release build's
 * signature check, device registration with the server, an optional server chosen by a push, and
 * then the hand-off to MainActivity. Consent is given before every test, and most tests mark the
 * app debuggable before starting it; without that, start-up stops at the signature check, as one
 * test shows. Failures show up as alert dialogs whose text is compared with string resources.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

public class SplashActivityTest extends AppTestBase {

    @Before
    public void consentGiven() {
        Prefs.PrivacyConsentPrefs.setPrivacyConsentGiven(app, true);
    }

    /** Begins behind the release build's integrity checks, as a debuggable build. */
    private void debuggable() {
        // Sets the bit on the app's shared ApplicationInfo, so it has to happen before the
        // activity starts.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void registersTheDeviceLoadsTheGameAndOpensMain() {
        debuggable();
        SplashActivity splash = start(SplashActivity.class);

        await("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertStarted(splash, MainActivity.class);
        // Registration creates a user for this device id, and the stored token and user id must
        // both refer to that user.
        int userId = server.deviceUsers.get(DEVICE_ID);
        assertEquals(userId, (int) server.tokens.get(Prefs.AccessTokenPrefs.getAccessToken(app)));
        assertEquals(userId, Prefs.UserIdPrefs.getUserId(app));
        // The game list loaded from the server has three entries.
        assertEquals(3, GalaxyWarsApplication.getGameList().size());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aPushForAServerSelectsItAndAStoredTokenSkipsRegistering() {
        debuggable();
        signIn();
        // A stored token from signIn means registration is skipped, which is why deviceUsers stays
        // empty, and the push extra picks server 3.
        SplashActivity splash = start(SplashActivity.class, new Intent().putExtra("EXTRA_PUSH_FOR_SERVER", 3));

        await("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(3, Prefs.ServerIdPrefs.getServerId(app));
        assertTrue(server.deviceUsers.isEmpty());
    }

    @Test
    public void aFreshInstallMeetsTheConsentScreen() {
        Prefs.PrivacyConsentPrefs.setPrivacyConsentGiven(app, false);
        SplashActivity splash = start(SplashActivity.class);

        assertStarted(splash, ConsentActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theReleaseBuildRefusesACopyThatIsNotGenuine() {
        // The app is not debuggable here, so the signature check fails before any registration.
        SplashActivity splash = start(SplashActivity.class);

        AlertDialog dialog = latestAlert();
        assertEquals(splash.getString(R.string.error_bad_signature), message(dialog));
        assertTrue(server.deviceUsers.isEmpty());
        click(dialog, POSITIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeviceWithoutAnIdCannotRegister() {
        debuggable();
        // Clears ANDROID_ID, leaving no device id to register with.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        SplashActivity splash = start(SplashActivity.class);

        assertEquals(splash.getString(R.string.error_deviceid), message(latestAlert()));
    }

    @Test
    public void aStaleTokenShowsTheServerError() {
        debuggable();
        // The server does not know this token, so the call fails with its generic error.
        Prefs.AccessTokenPrefs.setAccessToken(app, "unknown");
        SplashActivity splash = start(SplashActivity.class);

        AlertDialog dialog = awaitAlert();
        assertEquals(splash.getString(R.string.connection_failure_heading), title(dialog));
        assertEquals(splash.getString(R.string.error_server_generic), message(dialog));
    }

    @Test
    public void anUnreachableServerIsANetworkError() {
        debuggable();
        // Stopping the server turns the failure into the network error, and nothing is started.
        server.stop();
        SplashActivity splash = start(SplashActivity.class);

        assertEquals(splash.getString(R.string.error_network), message(awaitAlert()));
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
