/*
 * Drives MainActivity through its start-up under Robolectric and checks the side effects that
 * follow from what is stored in Prefs and on the server. Each test writes preferences or server
 * maps first, then starts the activity, then checks what it did: started intents, dialogs found by
 * fragment tag, permission requests, snackbars and what the server recorded. The preferences must
 * be written before the start, because the prompts in these tests depend on values present when
 * the activity starts. Work done in the background is waited for with await. The update test
 * instead drains the main looper after it pushes a state in.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.play.core.install.InstallState;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import app.clone.CloneDetector;
import app.clone.EmulatorDetector;
import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.UpdateListener;

/**
 * What MainActivity does on a fresh start besides loading the page: one prompt at most, the
 * device info and diagnostics, and the restart when it has no game data.
 */
public class MainStartTest extends AppTestBase {

    /**
     * DAY_IN_MILLIS is a long, so the int is widened before the multiply and cannot overflow; 5
     * gives now minus 432,000,000 ms.
     */
    private static long daysAgo(int days) {
        return System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
    }

    @Test
    public void withoutGameDataMainRestartsFromTheSplash() {
        // Uses plain start rather than startMain, which per the test name leaves the activity with
        // no game data.
        MainActivity main = start(MainActivity.class);

        Intent next = assertStarted(main, SplashActivity.class);
        // Masking checks this one flag, so other flags set alongside it do not affect the result.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    private static DialogFragment reminder(MainActivity main) {
        // Gives null when the reminder is not showing, and later tests use that to mean the
        // reminder did not appear.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LinkAccountReminderDialogFragment");
    }

    @Test
    public void anOverdueLinkReminderAsksAndNeverAgainSilencesIt() {
        // Five days back is past the four-day wait tested at the end of this class, so the
        // reminder is due.
        Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(app, daysAgo(5));
        MainActivity main = startMain();
        // The reminder took this start's one prompt, so the notification permission was not
        // requested as well.
        assertNull(shadowOf(main).getLastRequestedPermission());

        ((CheckBox) reminder(main).getDialog().findViewById(R.id.never_again)).setChecked(true);
        // The never-again box is ticked before declining, and declining with it ticked stores -1.
        click((androidx.appcompat.app.AlertDialog) reminder(main).getDialog(), NEGATIVE);

        // -1 is one of the values the last test shows keep the reminder from appearing.
        assertEquals(-1, Prefs.LinkAccountReminderPrefs.getLinkAccountReminder(app));
    }

    @Test
    public void linkingFromTheReminderStartsSignInToLink() {
        Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(app, daysAgo(5));
        MainActivity main = startMain();

        click((androidx.appcompat.app.AlertDialog) reminder(main).getDialog(), POSITIVE);

        Intent intent = assertStarted(main, SignInActivity.class);
        // Reason 2 is the one the sign-in tests use for linking, and 1 is for recovery; 0 here
        // would mean the extra was missing.
        assertEquals(2, intent.getIntExtra("EXTRA_LAUNCH_REASON", 0));
    }

    @Test
    public void theNotificationPermissionIsAskedTwiceAtMost() {
        // Runs 0 and 1 each get a request and deny it, so the count goes to 1 and then 2; on run 2
        // nothing is asked.
        for (int denied = 0; denied < 3; denied++) {
            MainActivity main = startMain();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            if (denied == 2) {
                assertNull(request);
                break;
            }
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
            // Sends the denial back with the activity's own request code so that its result
            // handler counts it.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(denied + 1, Prefs.NotifyPermissionPrefs.getPermissionCount(app));
        }
    }

    @Test
    public void anUpdatePromptIsDueAWeekLaterAndShowsWhenTheUpdateIsDownloaded() throws Exception {
        // With the permission already granted and the link reminder set only a day back, neither
        // of them takes the one prompt, which leaves room for the update prompt; eight days is
        // more than the week it needs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(app, daysAgo(1));
        Prefs.UpdateReminderPrefs.setUpdateReminder(app, daysAgo(8));
        MainActivity main = startMain();

        // Reads the private field by reflection; a non-null value shows that the prompt was set up
        // on this start.
        UpdateListener prompt = (UpdateListener) field(MainActivity.class, "updatePrompt").get(main);
        assertNotNull(prompt);
        // Hands a downloaded state straight to the listener, and the idle that follows runs the
        // posted work so the snackbar exists before it is read.
        prompt.onStateUpdate(new Downloaded());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.update_ready), snackbarText(main));
    }

    /** An install state as Play reports it once an update has downloaded. */
    private static class Downloaded extends InstallState {
        @Override public int installErrorCode() { return 0; }
        @Override public int installStatus() { return 11; }
        /**
         * Downloaded bytes equal the total, so progress reads as complete.
         */
        @Override public long bytesDownloaded() { return 1; }
        @Override public long totalBytesToDownload() { return 1; }
        @Override public String packageName() { return "za.co.callevik.mxgalaxywars"; }
    }

    @Test
    public void theDeviceInfoIsSentOnceAndItsDiagnosticsLogged() throws Exception {
        // The second numbers given here come back below as the device's plugin and emulator
        // fields, and 4 also comes back as the GW-Emu header and as the emulator mark in the
        // title.
        pinDetector(CloneDetector.class, 1, 8);
        pinDetector(EmulatorDetector.class, 2, 4);
        MainActivity main = startMain();

        // The device-info flag clears once the info has been sent, so this waits for the upload.
        await("device info", () -> !Prefs.DeviceInfoPrefs.isDeviceInfoSet(app));
        Map<String, Object> device = server.devices.get(1);
        assertEquals(DEVICE_ID, device.get("deviceid"));
        assertEquals(8L, device.get("plugin"));
        assertEquals(4L, device.get("emulator"));
        await("two logs", () -> server.logs.size() == 2);
        // Compared with Long values because the server maps hold whole numbers as Long, as the
        // plugin and emulator checks above show.
        assertTrue(server.logs.stream().anyMatch(log -> Long.valueOf(2).equals(log.get("type")) && "1".equals(log.get("PluginResult"))));
        assertTrue(server.logs.stream().anyMatch(log -> Long.valueOf(1).equals(log.get("type"))));
        assertEquals("4", shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastAdditionalHttpHeaders().get("GW-Emu"));
        assertEquals(main.getString(R.string.app_name) + " [" + main.getString(R.string.emulator) + "]",
                ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());

        assertNull(Prefs.ReferrerPrefs.getReferrer(app));
        // A second start must not send the device again; idling lets any such work run before the
        // count is read.
        startMain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.devices.size());
        // without a Play Store the install referrer resolves to none, so it is not asked again
        assertEquals("", Prefs.ReferrerPrefs.getReferrer(app));
        assertFalse(Prefs.DeviceInfoPrefs.isDeviceInfoSet(app));
    }

    @Test
    public void theLinkReminderWaitsFourDaysAndNeverComesWithALinkedAccount() {
        for (long reminder : new long[]{daysAgo(3), -1, 0}) {
            Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(app, reminder);
            assertNull(reminder(startMain()));
        }
        // The last run stored 0, and the activity replaced it with a recent time, so an unset
        // reminder starts its four-day wait instead of firing.
        assertTrue(Prefs.LinkAccountReminderPrefs.getLinkAccountReminder(app) > daysAgo(1));

        Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(app, daysAgo(5));
        // Even when the reminder is overdue, a linked email for player 1 keeps it from showing.
        server.linkedEmails.put(1, "player@example.com");
        assertNull(reminder(startMain()));
    }
}
