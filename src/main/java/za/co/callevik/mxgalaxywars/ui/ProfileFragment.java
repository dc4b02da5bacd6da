/*
 * Shows the user's remote profile and a few local display settings as a preference screen, and
 * writes profile edits back through PushManager. onCreate loads the preference XML, sets up the
 * email validator and the background-image switch, then either restores the serialized profile or
 * fetches it behind a blocking progress dialog. Replies arrive as EventBus events handled on the
 * main thread between onResume and onPause; they dismiss the dialog, store or keep the profile,
 * and refresh the summaries. Edits to profile keys are copied into the shared user object and each
 * one triggers a full save, whose reply refreshes the summaries or shows a snackbar.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Patterns;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import api.PushManager;

import c8.GetProfileEvent;
import c8.SaveProfileEvent;

import com.google.android.material.snackbar.Snackbar;

import d8.GetUserProfileHandler;
import d8.UpdateUserProfileHandler;

import app.api.request.GetUserProfileRequest;
import app.api.request.UpdateUserProfileRequest;

import model.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import util.AppUtils;
import app.tracking.CrashLogger;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.R;

public class ProfileFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Profile being shown and edited; null until restored from saved state or filled by a
     * successful GetProfileEvent, and read without a null check by refreshSummaries and the change
     * listener.
     */
    private UserProfile user;

    private SharedPreferences preferences;
    /**
     * Holds only the latest dialog, replaced on each fetch or save; it is dismissed only by the
     * two reply handlers and onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Ties the startActivityForResult call in the switch listener to the check in
     * onActivityResult.
     */
    private final int backgroundRequestCode = 8000;

    /**
     * The dialog is not cancelable, so the screen stays blocked until a GetProfileEvent handler
     * dismisses it or the fragment is destroyed.
     */
    private void fetchProfile() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_get_profile));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PushManager.getInstance().send(new GetUserProfileRequest(), new GetUserProfileHandler());
    }

    /**
     * Sends the whole current user object, so a change to any single field resubmits every field.
     */
    private void saveProfile() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_save_profile));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PushManager.getInstance().send(new UpdateUserProfileRequest(user), new UpdateUserProfileHandler());
    }

    private void showDatePicker(String date) {

        // Initialize date picker with current selected date
        Calendar c = Calendar.getInstance();
        try {
            // If the stored date is missing or cannot be parsed, the calendar stays at today and
            // the picker opens there.
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            // ignore
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is zero-based, hence the +1; picking 5 January 1990 gives
                // year 1990, month 0, day 5, formatted as "1990-01-05", the same pattern the
                // parser above reads.
                String formatted = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);
                // Skips the network round trip when the user confirms the date already stored.
                if (!formatted.equals(user.getBirthDate())) {
                    user.setBirthDate(formatted);
                    saveProfile();
                }
            }
        }, year, month, day);
        // Caps the picker at the current time so a birth date can't be in the future.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        CrashLogger.logMessage("Dialog : ProfileFragment.DatePicker");
        dialog.show();
    }

    /**
     * The only button finishes the host activity and the dialog can't be cancelled, so a failed
     * profile load ends the screen; nothing is shown if the activity is already finishing.
     */
    private void showErrorDialog(String title, String str) {
        final Activity activity = getActivity();
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(str)
                .setCancelable(false);

        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error_outline_white_24px);
        // Tints the error icon red over its own shape.
        d.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        b.setIcon(d);

        b.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        CrashLogger.logMessage("Dialog : ProfileFragment");
        b.show();
    }

    /**
     * Copies each user field into its preference summary and reattaches the birth date click
     * handler, replacing any earlier one.
     */
    private void refreshSummaries() {

        // handle name
        findPreference("profile_pref_realname").setSummary(user.getRealName());

        // handle gender
        ListPreference g = (ListPreference) findPreference("profile_pref_gender");
        int gender = user.getGender();
        // Gender codes: 0 is female, 1 is male, anything else, such as the -1 written by the
        // change listener, is shown as not set and leaves the list value as it was.
        switch (gender) {
            case 0:
                g.setValue("female");
                g.setSummary(g.getEntry());
                break;

            case 1:
                g.setValue("male");
                g.setSummary(g.getEntry());
                break;

            default:
                g.setSummary(getString(R.string.profile_value_not_set));
                break;
        }

        // handle email
        findPreference("profile_pref_email").setSummary(user.getEmail());

        // handle birth date
        Preference p = findPreference("profile_pref_birthdate");
        if (AppUtils.isNullOrEmpty(user.getBirthDate())) {
            p.setSummary(getString(R.string.profile_value_not_set));
        } else {
            p.setSummary(user.getBirthDate());
        }
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDatePicker(user.getBirthDate());
                // Returning false lets the preference's default click handling run after the
                // picker is opened.
                return false;
            }
        });

        // handle mobile number
        findPreference("profile_pref_mobilenumber").setSummary(user.getMobileNumber());

        // Text size and theme are local settings, not part of the profile; their summary shows the
        // selected entry's label.
        ListPreference s = (ListPreference) findPreference("PREF_TEXT_SIZE");
        s.setSummary(s.getEntry());

        ListPreference t = (ListPreference) findPreference("PREF_THEME");
        t.setSummary(t.getEntry());

        Preference prefLinkedAccount = findPreference("profile_linked_account");
        // The linked account row is shown only when an account is linked. Otherwise it is removed
        // from the category, if it is still present.
        if (!GalaxyWarsApplication.hasLinkedAccount()) {
            PreferenceCategory pc = (PreferenceCategory) findPreference("profile_category");
            // The row may already have been removed by an earlier refresh, in which case
            // findPreference returns null.
            if (prefLinkedAccount != null) {
                pc.removePreference(prefLinkedAccount);
            }
        } else {
            prefLinkedAccount.setSummary(GalaxyWarsApplication.getLinkedAccount());
        }
    }

    /**
     * Handles the background picker's result: it records the new file name, deletes the previous
     * file and checks the switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {

        final Context context = getActivity();
        if (requestCode == backgroundRequestCode && resultCode == Activity.RESULT_OK) {

            // Read before the new name overwrites it, so the old file can still be deleted
            // afterwards.
            String oldFileName = preferences.getString("PREF_BACKGROUND_IMAGE", null);
            String newFileName = intentData.getStringExtra("FILENAME");

            // save the new filename
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREF_BACKGROUND_IMAGE", newFileName);
            editor.apply();

            // remove previous file name
            if (!AppUtils.isNullOrEmpty(oldFileName)) {
                // deleteFile removes the file from the app's private files directory.
                context.deleteFile(oldFileName);
            }

            // trigger a refresh
            ((SwitchPreference) findPreference("PREF_BACKGROUND_IMAGE")).setChecked(true);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.profile_preferences);

        preferences = getPreferenceManager().getSharedPreferences();

        ValidatedEditTextPreference emailPreference = (ValidatedEditTextPreference) findPreference("profile_pref_email");
        emailPreference.setValidator(new ValidatedEditTextPreference.Validator() {
            @Override
            public boolean validate(String text) {
                if (text.trim().isEmpty()) {
                    return true;
                }
                return Patterns.EMAIL_ADDRESS.matcher(text).matches();
            }
        });

        final Activity a = getActivity();
        final SwitchPreference pref = (SwitchPreference) findPreference("PREF_BACKGROUND_IMAGE");
        // Always returns false, so a tap never flips the switch itself: turning it off removes and
        // deletes the stored image and unchecks it here, while turning it on opens the picker and
        // the check happens only in onActivityResult.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Ignores toggles while the activity is shutting down, so no picker is launched
                // from a dying screen.
                if (a.isFinishing())
                    return false;

                if (pref.isChecked()) {
                    String fileName = preferences.getString("PREF_BACKGROUND_IMAGE", null);

                    if (!AppUtils.isNullOrEmpty(fileName)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("PREF_BACKGROUND_IMAGE");
                        editor.apply();
                        a.deleteFile(fileName);
                    }
                    pref.setChecked(false);
                } else {
                    Intent i = new Intent(a, BackgroundPictureActivity.class);
                    startActivityForResult(i, backgroundRequestCode);
                }
                return false;
            }
        });

        // set the correct state for the background picture checkbox
        if (!AppUtils.isNullOrEmpty(preferences.getString("PREF_BACKGROUND_IMAGE", null))) {
            pref.setChecked(true);
        }
        // A profile saved across recreation, such as a rotation, is reused instead of being
        // fetched again.
        if (savedInstanceState != null) {
            user = (UserProfile) savedInstanceState.getSerializable("user");
        }

        if (user == null) {
            fetchProfile();
        } else {
            refreshSummaries();
        }
    }

    /**
     * Dismisses any dialog still showing so it doesn't outlive the activity window.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Exceptions thrown inside this subscriber's event methods are reported to the crash logger.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        CrashLogger.recordException(event.throwable);
    }

    /**
     * Because onResume uses registerSticky, a sticky reply posted while the fragment was paused is
     * delivered on resume; removing it at the end keeps it from being handled again on the next
     * resume.
     */
    public void onEventMainThread(GetProfileEvent event) {

        if (progressDialog != null)
            progressDialog.dismiss();
        if (event.isSuccess()) {
            user = event.getUser();
            refreshSummaries();
        } else {
            showErrorDialog(getString(R.string.error), getString(R.string.error_get_profile));
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        // Unregisters both listeners, mirroring onResume, so no replies or preference changes
        // reach a paused fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().registerSticky(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the loaded profile, possibly null if the fetch hasn't returned, for restoration in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user", user);
    }

    /**
     * Profile keys copy their trimmed value into user and trigger a full save; the text size and
     * theme keys only update their summary, and any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        boolean save = false;
        switch (key) {
            case "profile_pref_realname":
                EditTextPreference n = (EditTextPreference) findPreference(key);
                user.setRealName(n.getText().trim());
                save = true;
                break;

            case "profile_pref_gender":
                ListPreference g = (ListPreference) findPreference(key);
                // A value other than female or male is stored as -1, which refreshSummaries shows
                // as not set.
                if (g.getValue().equals("female")) {
                    user.setGender(0);
                    save = true;
                } else if (g.getValue().equals("male")) {
                    user.setGender(1);
                    save = true;
                } else {
                    user.setGender(-1);
                    save = true;
                }
                break;

            case "profile_pref_email":
                EditTextPreference em = (EditTextPreference) findPreference(key);
                user.setEmail(em.getText().trim());
                save = true;
                break;

            case "profile_pref_mobilenumber":
                EditTextPreference mn = (EditTextPreference) findPreference(key);
                user.setMobileNumber(mn.getText().trim());
                save = true;
                break;

            case "PREF_TEXT_SIZE":
                ListPreference s = (ListPreference) findPreference("PREF_TEXT_SIZE");
                s.setSummary(s.getEntry());
                break;

            case "PREF_THEME":
                ListPreference t = (ListPreference) findPreference("PREF_THEME");
                t.setSummary(t.getEntry());
                break;
        }

        if (save) {
            saveProfile();
        }
    }


    /**
     * On success the summaries are redrawn from user; on failure the error code fills the
     * placeholder in the error_save_profile string, and the edited values stay in user without a
     * refresh.
     */
    public void onEventMainThread(SaveProfileEvent event) {

        if (progressDialog != null)
            progressDialog.dismiss();

        if (event.isSuccess()) {
            refreshSummaries();
        } else {
            String msg = String.format(getString(R.string.error_save_profile), event.getErrorCode());
            Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
