/*
 * Exercises MainActivity's WebView hosting of the game: which URL loads and with which headers,
 * how links and new windows are routed, error recovery, the menu bar and popup menu, and overlay
 * detection. The @Before method opens main through startMain, and every test then calls the
 * clients that Robolectric recorded on the WebView shadow, just as the WebView would. Started
 * activities are popped one by one from main's shadow, so tests that open several screens must
 * read them in order.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

public class MainActivityTest extends AppTestBase {

    /**
     * Server 1's home as served on localhost:8085; HOME_2 is the home of server 2, which the
     * server button moves to.
     */
    private static final String HOME_1 = "http://localhost:8085/game/1";
    private static final String HOME_2 = "http://localhost:8085/game/2";

    private MainActivity main;
    private WebView webView;

    @Before
    public void openMain() {
        main = startMain();
        webView = main.findViewById(R.id.main_webview);
    }

    private String subtitle() {
        // String.valueOf turns a null subtitle into "null" rather than throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.main_toolbar)).getSubtitle());
    }

    private String startedActivity() {
        // Each call pops one intent. An explicit intent yields its class name, an implicit one its
        // data URL, and no intent yields null.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void loadsTheChosenServersHomeWithItsHeaders() {
        assertEquals(HOME_1, shadowOf(webView).getLastLoadedUrl());
        // Every load of the server's home carries the bearer token and the "GW" requested-with
        // header.
        assertEquals("Bearer " + TOKEN, shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("GW", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
        assertEquals("Andromeda", subtitle());
        // The progress bar stays visible because no page has finished loading.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_progressbar).getVisibility());
    }

    @Test
    public void headersGoOnlyToTheSelectedServersHost() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The host compare ignores case. The client returns true because it reloads the URL itself
        // with the headers.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://LOCALHOST:8085/game/1/fleet"));
        assertEquals("http://LOCALHOST:8085/game/1/fleet", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getLastAdditionalHttpHeaders());

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://forum.example.com/topic"));
        assertEquals("http://forum.example.com/topic", shadowOf(webView).getLastLoadedUrl());
        // A foreign host is loaded with no extra headers, so the token stays on the selected
        // server's host.
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    @Test
    public void aFailedPageOffersRetryAndExit() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME_1 + "/fleet");

        AlertDialog dialog = latestAlert();
        assertEquals(main.getString(R.string.connection_failure_heading), title(dialog));
        // On error, the page is blanked.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        click(dialog, POSITIVE);
        // Retry reloads the failing URL, not the home page.
        assertEquals(HOME_1 + "/fleet", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME_1);
        click(latestAlert(), NEGATIVE);
        // Exit finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void inPageLinksOpenTheirScreens() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.shouldOverrideUrlLoading(webView, "activity://help");
        assertEquals(HelpActivity.class.getName(), startedActivity());

        client.shouldOverrideUrlLoading(webView, "activity://buycredits");
        assertEquals(BuyCreditsActivity.class.getName(), startedActivity());

        client.shouldOverrideUrlLoading(webView,
                "activity://profilepic?width=64&height=48&server=http://localhost:8085/profile/picture&cookie=abc&aspect=free");
        Intent upload = assertStarted(main, UploadPictureActivity.class);
        assertEquals(64, upload.getIntExtra("EXTRA_IMAGE_WIDTH", 0));
        assertEquals(48, upload.getIntExtra("EXTRA_IMAGE_HEIGHT", 0));
        assertEquals("abc", upload.getStringExtra("EXTRA_SERVER_COOKIES"));
        assertFalse(upload.getBooleanExtra("EXTRA_IMAGE_FIXED_ASPECT", true));

        // Other schemes go to the system as an implicit intent carrying the URL as data.
        client.shouldOverrideUrlLoading(webView, "market://details?id=some.game");
        assertEquals("market://details?id=some.game", startedActivity());
    }

    @Test
    public void newWindowLinksOpenOutsideOnlyOnAUserGesture() {
        // The new-window request carries no URL, so the link comes from the hit test result.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://example.com/news"));

        // The third argument is the user-gesture flag; without a gesture, the call returns false
        // and nothing starts.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, false, Message.obtain()));
        assertNull(startedActivity());
        // With a gesture, the link's URL is opened outside the app.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain());
        assertEquals("https://example.com/news", startedActivity());
    }

    @Test
    public void menuBarButtonsLoadHomeRefreshAndTheNextServer() {
        // The finished page becomes the one that refresh reloads.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME_1 + "/fleet");
        main.findViewById(R.id.menubar_button_refresh).performClick();
        assertEquals(HOME_1 + "/fleet", shadowOf(webView).getLastLoadedUrl());

        main.findViewById(R.id.menubar_button_home).performClick();
        // Home loads the server's home whatever the current page is.
        assertEquals(HOME_1, shadowOf(webView).getLastLoadedUrl());

        main.findViewById(R.id.menubar_button_server).performClick();
        // The server button steps from server 1 to server 2, saves id 2 and shows Orion as the
        // subtitle.
        assertEquals(HOME_2, shadowOf(webView).getLastLoadedUrl());
        assertEquals(2, Prefs.ServerIdPrefs.getServerId(app));
        assertEquals("Orion", subtitle());
    }

    @Test
    public void longClickOnTheServerButtonOpensTheServerList() {
        main.findViewById(R.id.menubar_button_server).performLongClick();
        // Idling lets the posted fragment transaction commit.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ServerSelectFragment"));
    }

    /**
     * Opens the popup menu and clicks the item at the given position: 0 is settings, 1 is credits
     * and 2 is help.
     */
    private void chooseFromMenu(int position) {
        main.findViewById(R.id.menubar_button_menu).performClick();
        // The popup's content comes from the most recent popup window Robolectric has recorded.
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView list = find(content, ListView.class);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Same depth-first search as in StartApp, with the ViewGroup check folded into the loop
        // condition.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void thePopupMenuOpensSettingsCreditsAndHelp() {
        chooseFromMenu(0);
        assertEquals(SettingsActivity.class.getName(), startedActivity());
        chooseFromMenu(1);
        assertEquals(BuyCreditsActivity.class.getName(), startedActivity());
        chooseFromMenu(2);
        assertEquals(HelpActivity.class.getName(), startedActivity());
    }

    /** A tap that another app's window obscured, as Android marks it. */
    private static MotionEvent obscuredTap() {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Arguments in order: down and event time 0, ACTION_UP, 1 pointer, meta and button state
        // 0, precision 1 by 1, device, edge flags and source 0, then the obscured flag.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0,
                MotionEvent.FLAG_WINDOW_IS_OBSCURED);
    }

    @Test
    public void anAppThatDrawsOverTheGameIsReportedAndWarnedAbout() {
        // Makes the package look like an overlay app: it is installed and requests
        // SYSTEM_ALERT_WINDOW.
        PackageInfo suspect = new PackageInfo();
        suspect.packageName = "com.overlay.clicker";
        suspect.applicationInfo = new ApplicationInfo();
        suspect.applicationInfo.packageName = suspect.packageName;
        suspect.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        shadowOf(app.getPackageManager()).installPackage(suspect);
        // The package is listed as an enabled accessibility service both in secure settings and in
        // AccessibilityManager.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.overlay.clicker/.TapService");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = suspect.packageName;
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        service.setResolveInfo(resolveInfo);
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(service));

        // onTouch returns true, so the obscured tap is consumed and never reaches the page.
        assertTrue(shadowOf(webView).getOnTouchListener().onTouch(webView, obscuredTap()));

        AlertDialog dialog = latestAlert();
        assertEquals(main.getString(R.string.screen_overlay_title), title(dialog));
        // The warning names the suspect package first.
        assertTrue(message(dialog).startsWith("com.overlay.clicker"));
        // The report reaches the server asynchronously. The test polls for a log with type 3, the
        // suspect package and detection "1".
        await("the report", () -> server.logs.stream().anyMatch(log -> Long.valueOf(3).equals(log.get("type"))
                && "com.overlay.clicker".equals(log.get("suspect")) && "1".equals(log.get("detection"))));
    }
}
