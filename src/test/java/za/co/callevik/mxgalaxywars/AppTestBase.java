/*
 * Before each test, starts a GameApiServer, sets the device id and pins both detectors. It also
 * offers helpers that start activities, run the main looper until a condition holds, and read
 * alerts and snackbars. The server, the Application and the list of started activity controllers
 * are shared by the helpers. tearDown ends those activities, waits for in-flight requests, stops
 * the server and resets every static value that tests change, in that order.
 */
package za.co.callevik.mxgalaxywars;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.PushManager;
import app.clone.CloneDetector;
import app.clone.EmulatorDetector;
import callback.GameStateCallback;
import app.api.request.GetGameStateRequest;
import de.greenrobot.event.EventBus;
import gameserver.GameApiServer;
import okhttp3.OkHttpClient;
import za.co.callevik.mxgalaxywars.ui.MainActivity;

/**
 * Each test gets a fresh stand-in game server on the API base URL's port, a device id, and
 * detectors pinned to a plain phone, so results don't depend on the machine that runs them.
 * Robolectric keeps static state between tests, and the Application installs the default event
 * bus and FirebaseApp on every start, so both are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Written as the device's ANDROID_ID, so request bodies that carry a device id send this
     * value.
     */
    protected static final String DEVICE_ID = "device-1";
    /**
     * The access token that signIn registers on the server for user 1 and stores in the
     * preferences.
     */
    protected static final String TOKEN = "token-1";

    /**
     * Every controller start created in this test, so tearDown can pause, stop and destroy each
     * activity.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    protected GameApiServer server;
    protected Application app;

    @Before
    public void setUpServer() throws Exception {
        // A new server on the fixed default port for each test; tests such as PushManagerTest may
        // stop it early to force network errors.
        server = new GameApiServer(GameApiServer.DEFAULT_PORT);
        server.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Pinning marks detection as already done with result 0 and no flags, so the app never
        // runs the real detectors unless a test clears the flag.
        pinDetector(EmulatorDetector.class, 0, 0);
        pinDetector(CloneDetector.class, 0, 0);
    }

    @After
    public void tearDownServer() throws Exception {
        // destroyed activities leave no dialog behind, such as a page load timeout 30 s later
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        awaitRequests();
        if (server != null) {
            server.stop();
        }
        field(EventBus.class, "defaultInstance").set(null, null);
        FirebaseApp.clearInstancesForTest();
        // GalaxyWarsApplication keeps the game list, settings, linked account and filter modes in
        // static fields, which would otherwise leak into the next test.
        GalaxyWarsApplication.setGameList(new ArrayList<>());
        GalaxyWarsApplication.setSettings(new HashMap<>());
        GalaxyWarsApplication.setLinkedAccount(null);
        GalaxyWarsApplication.setFilterModes(0, 0);
        field(EmulatorDetector.class, "detected").set(null, false);
        field(CloneDetector.class, "detected").set(null, false);
    }

    /** Starts the activity as Android would, and ends it after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible, as a real
        // launch would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Starts MainActivity with the game state loaded and the first server chosen. */
    protected MainActivity startMain() {
        // The game state has to be loaded and server 1 chosen before the activity starts, because
        // MainActivity reads them while starting.
        loadGameState();
        Prefs.ServerIdPrefs.setServerId(app, 1);
        return start(MainActivity.class);
    }

    /** Sets a detector's cached outcome, as if detection had run on such a device. */
    protected static void pinDetector(Class<?> detector, int result, long flags) throws Exception {
        // EmulatorDetector keeps its outcome in a field named result and CloneDetector in
        // cloneType. Any other class must have a cloneType field, or NoSuchFieldException is
        // thrown.
        field(detector, "detected").set(null, true);
        field(detector, detector == EmulatorDetector.class ? "result" : "cloneType").set(null, result);
        field(detector, "flags").set(null, flags);
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared by the class itself, not inherited ones, and
        // setAccessible opens private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the condition holds; requests meanwhile reach the stand-in. */
    protected static void await(String what, BooleanSupplier condition) {
        // A 10-second limit. Each round idles the main looper so posted callbacks run, then checks
        // the condition, and only then fails if the time is up, so a condition that turns true at
        // the very end still passes. The 20 ms sleep lets background threads make progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's requests have been answered and their events delivered. */
    protected static void awaitRequests() throws Exception {
        // Reads PushManager's private OkHttpClient. A running call count of 0 means no request is
        // in flight, and the final idle delivers main-thread events posted as the last calls
        // ended.
        OkHttpClient client = (OkHttpClient) field(PushManager.class, "client").get(PushManager.getInstance());
        await("requests to finish", () -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the device a user on the stand-in with a stored access token. */
    protected void signIn() {
        // The server maps the token to user 1, and the same user id is stored on the device.
        server.tokens.put(TOKEN, 1);
        Prefs.AccessTokenPrefs.setAccessToken(app, TOKEN);
        Prefs.UserIdPrefs.setUserId(app, 1);
    }

    /** Loads the game state from the stand-in the way the splash does. */
    protected void loadGameState() {
        signIn();
        // signIn comes first because, without a stored token, the game state request is answered
        // with 401.
        PushManager.getInstance().send(new GetGameStateRequest(), new GameStateCallback());
        await("game state", () -> GalaxyWarsApplication.getGameList().size() == 3);
    }

    protected static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless the newest dialog is an AppCompat AlertDialog that is still
        // showing.
        assertTrue("an alert dialog is showing", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    protected static AlertDialog awaitAlert() {
        // Polls because an alert may appear only after a request has been answered.
        await("an alert dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return latestAlert();
    }

    protected static String title(AlertDialog dialog) {
        // AppCompat alerts keep their title in the AppCompat alertTitle view but their message in
        // the platform message view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click lets the dismissal and any click listeners finish before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the activity started one of the type, and returns its intent. */
    protected static Intent assertStarted(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity consumes the intent it returns, so a second check sees the
        // activity started after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + type.getSimpleName(), next != null && type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** The text of the snackbar an activity shows, or null. */
    protected static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Looks only in this activity's view hierarchy, and null means no snackbar is showing
        // there.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Short names for the dialog buttons that click takes.
     */
    protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    protected static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
