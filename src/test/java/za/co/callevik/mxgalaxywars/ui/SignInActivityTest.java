/*
 * Tests SignInActivity's recovery path (reason 1) and linking path (reason 2) by answering
 * Google's sign-in screen with a built account. signIn starts the activity, idles the looper so it
 * can launch that screen, then returns a GoogleSignInAccount carrying a hand-made ID token. The
 * server's googleUsers map decides whether the Google subject already belongs to a player. Results
 * are read from the next started activity, the alert dialog, Prefs and the server maps.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

public class SignInActivityTest extends AppTestBase {

    /** An unsigned Google ID token whose payload names the account. */
    private static String idToken(String sub, String email) {
        // Built by joining strings with no escaping, so sub and email must not contain quotes.
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"email_verified\":true}";
        // Each part is base64url with no padding and no line breaks, which is how a JWT encodes
        // it.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The third part is not a real signature.
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".x";
    }

    /** Launches sign-in for a reason and answers Google's sign-in screen with the account. */
    private SignInActivity signIn(int reason, String sub, String email) {
        SignInActivity activity = start(SignInActivity.class, new Intent().putExtra("EXTRA_LAUNCH_REASON", reason));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("Google's sign-in screen", google);
        // The expiry is given in seconds and is far in the future, so the account never reads as
        // expired.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-" + sub, idToken(sub, email), email, "Player One",
                null, null, null, Long.MAX_VALUE / 1000, sub, Collections.emptySet());
        // These are the extra keys Play services reads when it parses a sign-in result.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Cleared so that later peeks and assertStarted see only what the activity starts after
        // the result.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recoveringALinkedAccountStoresItsTokenAndRestartsTheSplash() {
        server.googleUsers.put("g-7", 7);
        // g-7 belongs to player 7, so recovery takes over that player.
        SignInActivity activity = signIn(1, "g-7", "player@example.com");

        await("the splash", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent splash = assertStarted(activity, SplashActivity.class);
        assertEquals(7, Prefs.UserIdPrefs.getUserId(app));
        assertEquals(7, (int) server.tokens.get(Prefs.AccessTokenPrefs.getAccessToken(app)));
        // The server choice is reset to 0 for the recovered player.
        assertEquals(0, Prefs.ServerIdPrefs.getServerId(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAccountLinkedToNoPlayerIsNotFound() {
        // g-8 is in no map, so no player is found for it.
        SignInActivity activity = signIn(1, "g-8", "nobody@example.com");

        AlertDialog dialog = awaitAlert();
        assertEquals(String.format(activity.getString(R.string.signin_error_not_found), "Google", "nobody@example.com"),
                message(dialog));
        click(dialog, POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private SignInActivity confirmLink(String sub) {
        // The base signIn makes player 1 the signed-in player first, because linking ties the
        // account to that player.
        signIn();
        SignInActivity activity = signIn(2, sub, "player@example.com");
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LinkAccountDialog");
        click((AlertDialog) confirm.getDialog(), POSITIVE);
        return activity;
    }

    @Test
    public void linkingTiesTheAccountToThePlayer() {
        SignInActivity activity = confirmLink("g-9");

        AlertDialog dialog = awaitAlert();
        assertEquals(activity.getString(R.string.link_success), message(dialog));
        assertEquals("player@example.com", server.linkedEmails.get(1));
        assertEquals("player@example.com", GalaxyWarsApplication.getLinkedAccount());
    }

    @Test
    public void anAccountOfAnotherPlayerOffersRecovery() {
        // g-10 already belongs to player 5, not to player 1.
        server.googleUsers.put("g-10", 5);
        SignInActivity activity = confirmLink("g-10");

        AlertDialog dialog = awaitAlert();
        assertEquals(String.format(activity.getString(R.string.link_error_another_account), "Google", "player@example.com"),
                message(dialog));
        click(dialog, NEGATIVE);
        Intent recover = assertStarted(activity, SignInActivity.class);
        assertEquals(1, recover.getIntExtra("EXTRA_LAUNCH_REASON", 0));
        // Recovery reuses the chosen account instead of making the player pick one again.
        assertEquals(false, recover.getBooleanExtra("EXTRA_FORCE_ACCOUNT_SELECTION", true));
    }
}
