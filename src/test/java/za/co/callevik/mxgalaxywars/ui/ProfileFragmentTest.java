/*
 * Tests the profile fragment on the settings screen against the profile the server holds for
 * player 1. open signs in, writes that profile, starts SettingsActivity and waits until the
 * real-name summary shows the loaded value, so every later check runs on a loaded fragment. Edits
 * go through the preferences themselves, and because saves finish asynchronously the tests then
 * poll the server map or the snackbar. The last test works with MainActivity instead, checking
 * that it acts on preference changes as soon as they are written.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.ui.NotificationsFragment;
import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.R;

public class ProfileFragmentTest extends AppTestBase {

    private SettingsActivity settings;
    private ProfileFragment profile;

    /** Opens the settings with the stand-in holding a profile for the signed-in player. */
    private void open() {
        signIn();
        // The profile is a mutable copy because saves write into it and the tests read the new
        // values back; gender 0 is shown below as Female.
        server.profiles.put(1, new java.util.LinkedHashMap<>(Map.of("realname", "Ann Smith", "gender", 0L,
                "email", "ann@example.com", "mobilenumber", "0821234567", "language", "en")));
        settings = start(SettingsActivity.class);
        // ProfileFragment is a framework preference fragment, so it is looked up in the framework
        // fragment manager and not the support one.
        profile = (ProfileFragment) settings.getFragmentManager().findFragmentById(R.id.settings_profile);
        // String.valueOf turns a summary that is still null into "null", so the wait keeps going
        // until the profile has loaded.
        await("the profile", () -> "Ann Smith".equals(String.valueOf(summary("profile_pref_realname"))));
    }

    private CharSequence summary(String key) {
        return profile.findPreference(key).getSummary();
    }

    @Test
    public void settingsShowTheLoadedProfileAndTheNotificationSettings() {
        open();

        // The profile has no birthdate, so the not-set text is shown.
        assertEquals(settings.getString(R.string.profile_value_not_set), summary("profile_pref_birthdate"));
        assertEquals("ann@example.com", summary("profile_pref_email"));
        assertEquals("Female", summary("profile_pref_gender"));
        // No linked email is on the server, so the linked-account preference is removed, not left
        // empty.
        assertNull(profile.findPreference("profile_linked_account"));
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.settings_notifications) instanceof NotificationsFragment);
    }

    @Test
    public void anEditIsSavedToTheServer() throws Exception {
        open();

        ((EditTextPreference) profile.findPreference("profile_pref_realname")).setText(" Ann Jones ");

        // The name is saved trimmed, and fields that were not edited, such as the email, stay as
        // they were.
        await("the save", () -> "Ann Jones".equals(server.profiles.get(1).get("realname")));
        assertEquals("ann@example.com", server.profiles.get(1).get("email"));
    }

    @Test
    public void thePickedBirthDateIsSaved() {
        open();
        Preference birthdate = profile.findPreference("profile_pref_birthdate");

        birthdate.getOnPreferenceClickListener().onPreferenceClick(birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2 is March and the date is saved as 2001-03-05.
        picker.updateDate(2001, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the save", () -> "2001-03-05".equals(server.profiles.get(1).get("birthdate")));
        await("the summary", () -> "2001-03-05".equals(String.valueOf(summary("profile_pref_birthdate"))));
    }

    @Test
    public void onlyAValidOrEmptyEmailCanBeConfirmed() throws Exception {
        open();
        EditTextPreference email = (EditTextPreference) profile.findPreference("profile_pref_email");
        // showDialog is protected on DialogPreference, so it is reached by reflection to open the
        // email dialog without a click.
        java.lang.reflect.Method showDialog = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
        showDialog.setAccessible(true);
        showDialog.invoke(email, (Bundle) null);
        AlertDialog dialog = (AlertDialog) email.getDialog();

        email.getEditText().setText("ann@");
        // A partial address disables OK; a blank one enables it, so the email can be cleared.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        email.getEditText().setText("ann@example.org");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        email.getEditText().setText("  ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aRefusedSaveIsReported() {
        open();

        ((EditTextPreference) profile.findPreference("profile_pref_email")).setText("not-an-email");

        // setText skips the dialog's check, so the bad address reaches the server, which answers
        // 400; that code is formatted into the message.
        await("the error", () -> snackbarText(settings) != null);
        assertEquals(String.format(settings.getString(R.string.error_save_profile), 400), snackbarText(settings));
    }

    @Test
    public void aProfileThatCannotBeLoadedClosesTheScreen() {
        // Started without signIn or a stored profile, so loading the profile fails.
        settings = start(SettingsActivity.class);

        androidx.appcompat.app.AlertDialog dialog = awaitAlert();
        assertEquals(settings.getString(R.string.error_get_profile), message(dialog));
        click(dialog, POSITIVE);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theBackgroundSwitchPicksAndDropsAPicture() throws Exception {
        open();
        SwitchPreference background = (SwitchPreference) profile.findPreference("PREF_BACKGROUND_IMAGE");

        // The change listener is called directly with true, the same call the switch makes when it
        // is turned on.
        background.getOnPreferenceChangeListener().onPreferenceChange(background, true);
        Intent pick = assertStarted(settings, BackgroundPictureActivity.class);
        // An empty file is created first so that the later check can see it being deleted.
        settings.openFileOutput("background-1.jpg", 0).close();
        // Feeds back the request code and the FILENAME extra that the background editor's result
        // carries.
        profile.onActivityResult(8000, Activity.RESULT_OK, new Intent().putExtra("FILENAME", "background-1.jpg"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("background-1.jpg", preferences.getString("PREF_BACKGROUND_IMAGE", null));
        assertTrue(background.isChecked());

        // Turning the switch off removes the preference, deletes the file and leaves the switch
        // unchecked.
        background.getOnPreferenceChangeListener().onPreferenceChange(background, false);
        assertFalse(preferences.contains("PREF_BACKGROUND_IMAGE"));
        assertFalse(settings.getFileStreamPath("background-1.jpg").exists());
        assertFalse(background.isChecked());
    }

    @Test
    public void mainAppliesTextSizeAndThemeAtOnce() {
        MainActivity main = startMain();
        WebView webView = main.findViewById(R.id.main_webview);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);

        // Checked straight after apply with no restart, so MainActivity must react as the value is
        // written; the size is stored as a string.
        preferences.edit().putString("PREF_TEXT_SIZE", "24").apply();
        assertEquals(24, webView.getSettings().getDefaultFontSize());

        preferences.edit().putString("PREF_THEME", "dark").apply();
        // A theme change reloads the page with the theme in the GW-Theme header and a black
        // background.
        assertEquals("dark", shadowOf(webView).getLastAdditionalHttpHeaders().get("GW-Theme"));
        assertEquals(android.graphics.Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertNotNull(shadowOf(webView).getLastLoadedUrl());
    }
}
