/*
 * Drives one full launch and reports the final screen on standard output rather than asserting
 * anything. start chains the activities, calling settle after each one, then hands the last
 * activity to print. print relies on two recursive view walkers, find and texts.
 */
package za.co.callevik.mxgalaxywars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameApiServer;

/**
 * The host's part of starting the app: Robolectric has created the Application from the manifest;
 * this launches the launcher activity with the game's API stand-in on localhost, lets the main
 * looper run until the screen settles, follows each activity the app starts, and prints what the
 * screen then shows. Run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The shared API server has to exist before the first activity starts, because the
        // requests the app makes while settling go to it.
        GameApiServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the launcher entry in the merged manifest.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Each pass builds the activity named by the previous intent. The loop ends when an
        // activity starts nothing, leaving activity as the last one built.
        while (intent != null) {
            // Loads the explicit component's class; asSubclass throws if that class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Starting " + type.getSimpleName());
            // setup carries the activity through create, start and resume until it is visible.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            // Pops the first intent this activity started, or null if it started none.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        print(activity);
    }

    /** Runs the main looper until the app waits on nothing more (its requests go to the stand-in). */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 100 ms sleep give work on other threads about two seconds
        // to post results back to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null) {
            System.out.println("Title: " + toolbar.getTitle() + " | subtitle: " + toolbar.getSubtitle());
        }
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        if (webView != null) {
            System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        }
        // Only the most recent dialog is inspected, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    private static String texts(View view) {
        // A TextView, Button or EditText included, is treated as a leaf, and its children are not
        // searched.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty or hidden text adds nothing; shown text is bracketed with a trailing space, so
            // two labels read "[OK] [Cancel] ".
            return text.length() > 0 && view.isShown() ? "[" + text + "] " : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that includes the root; the first match in child order wins, and null
        // means no match anywhere.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
