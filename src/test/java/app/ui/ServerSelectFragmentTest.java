/*
 * Opens the server selection dialog from MainActivity's menu bar, laid out with three servers from
 * the game state. Picking a row either saves the server and reloads the game page, or shows a
 * refusal alert when filter modes exclude it. The sign-in area switches between a button and the
 * linked account, and the list follows a game state reloaded while the dialog is open.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import api.PushManager;
import app.api.request.GetGameStateRequest;
import callback.GameStateCallback;
import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ui.MainActivity;
import za.co.callevik.mxgalaxywars.ui.SignInActivity;

public class ServerSelectFragmentTest extends AppTestBase {

    private MainActivity main;

    /**
     * startMain loads the three servers and selects server 1 before each test.
     */
    @Before
    public void openMain() {
        main = startMain();
    }

    /**
     * A long click on the server button shows the dialog fragment. Idling the looper runs the
     * fragment transaction, so the fragment can be found by its tag.
     */
    private ServerSelectFragment open() {
        main.findViewById(R.id.menubar_button_server).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ServerSelectFragment) main.getSupportFragmentManager().findFragmentByTag("ServerSelectFragment");
    }

    /**
     * A RecyclerView creates its row views only during layout, so the list is measured and laid
     * out at an exact 800×1200. Without this, getChildAt would return null.
     */
    private static RecyclerView list(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.select_server_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list;
    }

    private static void pick(Dialog dialog, int row) {
        list(dialog).getChildAt(row).findViewById(R.id.server_select_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingAServerSavesItAndReloadsMain() {
        ServerSelectFragment fragment = open();
        RecyclerView list = list(fragment.getDialog());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Commander 1", ((TextView) list.getChildAt(0).findViewById(R.id.player_name)).getText().toString());

        // Row 2 is the third server, whose id 3 is saved and whose URL on the local server at port
        // 8085 is loaded into the WebView. The dialog is then dismissed.
        pick(fragment.getDialog(), 2);

        assertEquals(3, Prefs.ServerIdPrefs.getServerId(app));
        WebView webView = main.findViewById(R.id.main_webview);
        assertEquals("http://localhost:8085/game/3", shadowOf(webView).getLastLoadedUrl());
        assertFalse(fragment.isAdded());
    }

    @Test
    public void excludedServersAreRefused() {
        // With these filter modes, row 1 is refused with the clone message and row 2 with the
        // emulator message. The saved server stays 1 and the dialog stays open.
        GalaxyWarsApplication.setFilterModes(2, 2);
        ServerSelectFragment fragment = open();

        pick(fragment.getDialog(), 1);
        assertEquals(main.getString(R.string.server_denied_clone), message(latestAlert()));
        // Dismissing the first alert with its positive button leaves the server dialog in place
        // for the next pick.
        click(latestAlert(), POSITIVE);
        pick(fragment.getDialog(), 2);
        assertEquals(main.getString(R.string.server_denied_emulator), message(latestAlert()));

        assertEquals(1, Prefs.ServerIdPrefs.getServerId(app));
        assertTrue(fragment.isAdded());
    }

    @Test
    public void withoutALinkedAccountTheSignInButtonStartsSignIn() {
        ServerSelectFragment fragment = open();

        fragment.getDialog().findViewById(R.id.sign_in_button).performClick();

        // The sign-in button starts SignInActivity with a launch reason extra of 1.
        Intent intent = assertStarted(main, SignInActivity.class);
        assertEquals(1, intent.getIntExtra("EXTRA_LAUNCH_REASON", 0));
    }

    @Test
    public void aLinkedAccountIsShownInsteadOfTheButton() {
        // With a linked account set, the dialog has no sign-in button at all, and shows the
        // address in a visible field instead.
        GalaxyWarsApplication.setLinkedAccount("player@example.com");
        Dialog dialog = open().getDialog();

        assertNull(dialog.findViewById(R.id.sign_in_button));
        TextView email = dialog.findViewById(R.id.linked_account_email);
        assertEquals("player@example.com", email.getText().toString());
        assertEquals(View.VISIBLE, email.getVisibility());
    }

    @Test
    public void theListFollowsAReloadedGameState() {
        // The game list is cut to the first server before the dialog opens, so the adapter starts
        // with one row.
        ArrayList<model.ServerInfo> one = new ArrayList<>(GalaxyWarsApplication.getGameList().subList(0, 1));
        GalaxyWarsApplication.setGameList(one);
        RecyclerView.Adapter<?> adapter = list(open().getDialog()).getAdapter();
        assertEquals(1, adapter.getItemCount());

        PushManager.getInstance().send(new GetGameStateRequest(), new GameStateCallback());

        // Reloading the game state through GameStateCallback brings back three servers, and the
        // adapter of the already open dialog reaches 3 without being reopened.
        await("the list to refresh", () -> adapter.getItemCount() == 3);
    }
}
