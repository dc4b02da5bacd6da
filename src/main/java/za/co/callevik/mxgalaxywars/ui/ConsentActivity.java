/*
 * Shows a non-cancelable privacy consent dialog every time the activity starts. acceptConsent()
 * stores the consent, logs it, and restarts the app at SplashActivity in a fresh task.
 * declineConsent() logs the refusal and finishes this activity.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.ui.DialogFragmentHelper;

import app.tracking.Analytics;

import za.co.callevik.mxgalaxywars.Prefs;

public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // show the privacy dialog
        DialogFragment dialog = PrivacyConsentDialog.newInstance();
        dialog.setCancelable(false);
        DialogFragmentHelper.showDialogFragment(this, dialog, "PrivacyConsentDialog");
    }

    void acceptConsent() {
        Prefs.PrivacyConsentPrefs.setPrivacyConsentGiven(this, true);

        // report analytics
        Analytics.logConsent(this, true);

        // go back to app
        Intent intent = new Intent(this, SplashActivity.class);
        // These flags clear the current task, so SplashActivity starts a new one with nothing
        // behind it on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    void declineConsent() {
        // send analytics
        Analytics.logConsent(this, false);

        // close the app
        finish();
    }
}
