/*
 * Fills the settings layout's two containers with the profile and notification fragments.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.NotificationsFragment;
import za.co.callevik.mxgalaxywars.R;

/**
 * The settings screen opened from MainActivity's menu: the profile above, the notification
 * settings below.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // recreated fragments come back by themselves
        if (savedInstanceState == null) {
            // These are platform fragments added through getFragmentManager, not the support
            // manager. Both go into their containers in one transaction, and replace keeps a
            // container from holding two copies.
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_profile, new ProfileFragment())
                    .replace(R.id.settings_notifications, new NotificationsFragment())
                    .commit();
        }
    }
}
