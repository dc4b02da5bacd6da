package za.co.callevik.mxgalaxywars.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import callbacks.ReportCallback;

import com.google.android.material.snackbar.Snackbar;

import app.clone.CloneDetector;
import app.clone.EmulatorDetector;
import app.clone.OverlayDetector;

import app.ui.DialogFragmentHelper;
import app.ui.LinkAccountReminderDialogFragment;
import app.ui.ServerSelectFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import events.OutOfSyncEvent;
import events.ReloadWebViewEvent;
import events.ServerMessageEvent;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import notifications.NotificationUtils;

import api.PushManager;

import app.api.request.LogMessageRequest;
import app.api.request.UpdateDeviceInfoRequest;

import model.ServerInfo;

import app.tracking.Analytics;
import app.tracking.CrashLogger;

import util.AppUtils;
import utils.PermissionUtils;

import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ReferrerTracker;
import za.co.callevik.mxgalaxywars.UpdateChecker;
import za.co.callevik.mxgalaxywars.UpdateListener;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String logTag = MainActivity.class.getSimpleName();

    private final int requestCodeStartup = 8000;
    private final int requestCodeProfilePic = 8001;
    private final int requestCodeBuyCredits = 8002;
    private final int requestCodeUpdate = 8003;
    private final int requestCodeReview = 8004;

    private final int timeoutMillis = 30 * 1000;

    private WebView webView;
    private MainActivity activity;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private Timer timeoutTimer;

    private OverlayDetector webViewTracker;
    private UpdateListener updatePrompt;
    private UpdateChecker reviewPrompt;
    private ActionMode actionMode;

    private Map<String, String> headers;
    private ServerInfo selectedServer;

    /**
     * Registered as a field initializer because the launcher must exist before the activity is
     * started. The callback feeds the granted flag into the denial count used by
     * requestNotificationPermission.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> applyNotificationSetting(granted));

    /**
     * Returns true only when the update prompt was started, so onCreate shows no other prompt on
     * the same start. A stored 0 means no reminder yet: the first call only records the current
     * time, so the prompt can appear no sooner than one week (604,800,000 ms) later.
     */
    private boolean maybeShowUpdatePrompt() {
        // skip prompt if app update not supported
        if (!UpdateListener.isSupported(this))
            return false;

        // check when the reminder was last set or reset
        long reminder = Prefs.UpdateReminderPrefs.getUpdateReminder(this);
        if (reminder == 0) {
            // initialise the reminder to now
            Prefs.UpdateReminderPrefs.setUpdateReminder(this, System.currentTimeMillis());
        }
        else {
            // if activity is not being destroyed and 1 week reminder interval has expired
            if (!isFinishing() && !isDestroyed() &&
                System.currentTimeMillis() > reminder + DateUtils.WEEK_IN_MILLIS) {
                // show the update prompt
                updatePrompt = new UpdateListener(this, requestCodeUpdate);
                updatePrompt.checkForUpdates();

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the review check was started. A stored 0 records the current time and
     * shows nothing, and a stored -1 is never prompted again. Otherwise the prompt needs 30 days
     * (2,592,000,000 ms) since the stored time. DAY_IN_MILLIS is a long, so the product does not
     * overflow.
     */
    private boolean maybeShowReviewPrompt() {
        // skip prompt if app review not supported
        if (!UpdateChecker.isReviewSupported(this))
            return false;

        // check when the reminder was last set or reset
        long reminder = Prefs.ReviewReminderPrefs.getReviewReminder(this);
        if (reminder == 0) {
            // initialise the reminder to now
            Prefs.ReviewReminderPrefs.setReviewReminder(this, System.currentTimeMillis());
        }
        else if (reminder != -1) {
            // if activity is not being destroyed and 30 day reminder interval has expired
            if (!isFinishing() && !isDestroyed() &&
                System.currentTimeMillis() > reminder + 30 * DateUtils.DAY_IN_MILLIS) {
                // show the review prompt
                reviewPrompt = new UpdateChecker(this, requestCodeReview);
                reviewPrompt.startReviewFlow();

                return true;
            }
        }

        return false;
    }

    /**
     * "system" is resolved against the current night mode, so only a concrete theme name reaches
     * the GW-Theme header and applyBackground. Other stored values are returned as they are.
     */
    private String getThemeName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("PREF_THEME", getString(R.string.theme_value_default));

        // handle the system based theme
        if (theme.equals("system")) {
            Configuration config = getResources().getConfiguration();
            if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
                theme = "dark";
            }
            else {
                theme = "light";
            }
        }

        return theme;
    }

    /**
     * The preference is stored as a string. A missing or non-numeric value falls back to 16.
     */
    private int getTextSize() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            return Integer.parseInt(preferences.getString("PREF_TEXT_SIZE", "16"));
        }
        catch (Exception e) {
            return 16;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        buildRequestHeaders();

        WebSettings settings = webView.getSettings();

        // disable limiting of WebView scaling due to large text size
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // Text zoom is pinned at 100% so the system font scale does not multiply the user's chosen
        // default font size.
        settings.setTextZoom(100);

        // set preferred sans-serif font
        settings.setStandardFontFamily("sans-serif");

        // set the base font size
        settings.setDefaultFontSize(getTextSize());

        settings.setSaveFormData(false);
        // Multiple-window support is what makes onCreateWindow fire for links that ask for a new
        // window. Those links are then opened externally instead.
        settings.setSupportMultipleWindows(true);

        // restrict available options in text selection menu (API level >= 24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            settings.setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_SHARE);
        }

        // ensure JavaScript is enabled or disabled as appropriate
        settings.setJavaScriptEnabled(GalaxyWarsApplication.isJsEnabled());

        // apply any custom theme
        applyBackground();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // Popups not started by a user gesture are dropped without opening anything.
                if (isUserGesture) {
                    String openUrl = null;
                    WebView.HitTestResult hitTestResult = view.getHitTestResult();

                    // check whether this is a link or a link with an image
                    if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        openUrl = hitTestResult.getExtra();
                    }
                    else if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // try get a URL from the image link
                        Handler handler = new Handler();
                        // requestFocusNodeHref puts the link under the "url" key of this message's
                        // data. A missing key leaves openUrl null, so nothing is opened.
                        Message message = handler.obtainMessage();
                        webView.requestFocusNodeHref(message);
                        openUrl = message.getData().getString("url");
                    }

                    // open the link using an app external to the WebView
                    if (!AppUtils.isNullOrEmpty(openUrl)) {
                        try {
                            Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                            view.getContext().startActivity(externalIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            // suppress the error
                        }
                    }
                }

                // NOT creating a new popup window
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // skip for a blank page
                String url = view.getUrl();
                // about:blank is loaded while error dialogs show, so it must not start the
                // progress bar or the timeout.
                if (url != null && url.equals("about:blank")) {
                    return;
                }

                // check whether the web page is still loading
                if (newProgress < 100) {
                    // show the page is loading and
                    // start the timer to check for timeout while loading
                    showProgress();
                    // startTimeout does nothing while a timer is pending, so repeated progress
                    // callbacks do not extend the 30 s limit. It counts from the first start.
                    startTimeout();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // skip for a blank page
                if (!url.equals("about:blank")) {
                    cancelTimeout();
                    hideProgress();

                    // History is cleared after every finished page, so the WebView keeps no back
                    // stack.
                    webView.scrollTo(0, 0);
                    webView.clearHistory();

                    // save the last successfully loaded url for the selected server
                    if (selectedServer != null) {
                        selectedServer.setLastUrl(url);
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // skip for a blank page
                if (!url.equals("about:blank")) {
                    showProgress();
                    startTimeout();
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // The timeout is cancelled first, so its task cannot raise a second error dialog
                // for the same load.
                cancelTimeout();
                hideProgress();

                // examine the error
                if (!AppUtils.isNetworkAvailable(activity)) {
                    showErrorDialog(getString(R.string.no_internet_heading),
                        getString(R.string.network_error_no_internet), failingUrl);
                    // With no network the error is reported with code 0, not the WebView's error
                    // code.
                    Analytics.logWebViewError(activity, 0);
                }
                else {
                    showErrorDialog(getString(R.string.connection_failure_heading),
                        String.format(getString(R.string.error_network_web), errorCode, description), failingUrl);
                    Analytics.logWebViewError(activity, errorCode);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String errorText = getString(R.string.error_network_ssl);

                // determine whether this is an expired certificate
                if (error.hasError(SslError.SSL_NOTYETVALID) ||
                    error.hasError(SslError.SSL_EXPIRED) ||
                    error.hasError(SslError.SSL_DATE_INVALID)) {
                    errorText = getString(R.string.error_network_ssl_expired);
                }

                cancelTimeout();
                hideProgress();

                showErrorDialog(getString(R.string.connection_failure_heading), errorText, error.getUrl());
                // Cancelling refuses the page with the bad certificate. The dialog offers a retry
                // of the failing URL.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.endsWith("/favicon.ico")) {
                    return new WebResourceResponse("", "", null);
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded here with loadUrl instead of by the WebView itself, so the
                // headers are attached only when isSelectedServerUrl matches. Returning true stops
                // the WebView from also loading the URL without headers.
                Uri uri = Uri.parse(url);

                // process in-app and external links
                if (uri.getScheme().equals("market")) {
                    try {
                        // load installed google play store app
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        // load play store in the default web browser app
                        String storeUrl =
                            "https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery();
                        AppUtils.openUrl(activity, storeUrl);
                    }

                    return true;
                }
                else if (uri.getScheme().equals("amzn")) {
                    try {
                        // load installed amazon store app
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        // load amazon store in the default web browser app
                        String storeUrl =
                            "https://www.amazon.com/gp/mas/dl/android?" + uri.getQuery();
                        AppUtils.openUrl(activity, storeUrl);
                    }

                    return true;
                }
                else if (uri.getScheme().equals("appmarket")) {
                    try {
                        // load installed huawei app gallery app
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        // gracefully ignore if app gallery is not installed
                        Snackbar.make(findViewById(android.R.id.content), R.string.no_appgallery, Snackbar.LENGTH_SHORT).show();
                    }

                    return true;
                }
                else if (uri.getScheme().equals("activity")) {
                    // check for "activity://profilepic"
                    if (uri.getHost().equals("profilepic")) {
                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);

                        // start the upload picture activity and wait for it to finish
                        Intent intent = new Intent(activity, UploadPictureActivity.class);
                        // The width and height query values must be present and numeric, otherwise
                        // parseInt throws a NumberFormatException.
                        intent.putExtra("EXTRA_IMAGE_WIDTH", Integer.parseInt(sanitizer.getValue("width")));
                        intent.putExtra("EXTRA_IMAGE_HEIGHT", Integer.parseInt(sanitizer.getValue("height")));
                        intent.putExtra("EXTRA_SERVER_URL", sanitizer.getValue("server"));
                        intent.putExtra("EXTRA_SERVER_COOKIES", sanitizer.getValue("cookie"));

                        // image aspect ratio is fixed unless a free aspect is requested
                        String value = sanitizer.getValue("aspect");
                        // Any aspect value other than "free" leaves the extra unset.
                        if (!AppUtils.isNullOrEmpty(value) && value.equals("free")) {
                            intent.putExtra("EXTRA_IMAGE_FIXED_ASPECT", false);
                        }

                        startActivityForResult(intent, requestCodeProfilePic);
                    }
                    // check for "activity://buycredits"
                    else if (uri.getHost().equals("buycredits")) {
                        Intent intent = new Intent(activity, BuyCreditsActivity.class);
                        startActivityForResult(intent, requestCodeBuyCredits);
                    }
                    // check for "activity://help"
                    else if (uri.getHost().equals("help")) {
                        // show the help page
                        Intent intent = new Intent(activity, HelpActivity.class);
                        startActivity(intent);
                    }

                    // the app handles all activity URLs itself
                    return true;
                }
                else if (url.equals("about:blank")) {
                    // let the web view load the blank page
                    return false;
                }

                showProgress();
                startTimeout();

                // load the URL, with the required headers only for the selected server
                if (isSelectedServerUrl(url)) {
                    view.loadUrl(url, headers);
                }
                else {
                    view.loadUrl(url);
                }

                // tell Android it doesn't need to process the URL
                return true;
            }
        });
    }

    /**
     * Sends the bearer token and other headers only to the selected server. The URL's host is
     * matched, ignoring case, against the hosts of the server URL and the home URL; scheme, port
     * and path are ignored. A null server, URL or host always gives false.
     */
    private boolean isSelectedServerUrl(String url) {
        if (selectedServer == null || url == null) {
            return false;
        }

        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }

        String serverUrl = selectedServer.getUrl();
        String homeUrl = selectedServer.getHomeUrl();
        return (serverUrl != null && host.equalsIgnoreCase(Uri.parse(serverUrl).getHost()))
            || (homeUrl != null && host.equalsIgnoreCase(Uri.parse(homeUrl).getHost()));
    }

    /**
     * A new map is built each time, so a removed header such as GW-Emu does not linger. It must
     * run before any loadServerUrl call and again whenever the theme changes.
     */
    private void buildRequestHeaders() {
        // replace any existing headers
        headers = new HashMap<>();

        // add the authorization header
        headers.put("Authorization", "Bearer " + Prefs.AccessTokenPrefs.getAccessToken(this));

        // add the current version and device id
        headers.put("GW-Ver", AppUtils.getAppVersion(this) + "/google");
        headers.put("GW-Dev", AppUtils.getDeviceId(this));

        // add the user's theme
        headers.put("GW-Theme", getThemeName());

        // add the emulator flags header
        if (EmulatorDetector.getEmulatorType(this) == 2) {
            // GW-Emu is sent only when the emulator type is exactly 2.
            headers.put("GW-Emu", Long.toString(EmulatorDetector.getFlags()));
        }

        // add other headers which should be set by default
        headers.put("X-Requested-With", "GW");
        headers.put("User-Agent", "GW");
    }

    /**
     * A grant resets the denial count and a denial increments it. requestNotificationPermission
     * stops asking once the count reaches 2.
     */
    private void applyNotificationSetting(Boolean isGranted) {
        if (isGranted) {
            Prefs.NotifyPermissionPrefs.clearPermissionCount(this);
        }
        else {
            Prefs.NotifyPermissionPrefs.incrementPermissionCount(this);
        }
    }

    private void onHomeClick(View view) {
        // trigger the button animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menubar_button_click));

        if (selectedServer != null) {
            loadServerUrl(selectedServer.getHomeUrl());
        }
    }

    private void showMenu(View view) {
        // trigger the button animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menubar_button_click));

        // use the popup menu with the custom style
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.menu_action_settings) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
                else if (id == R.id.menu_action_buy_credits) {
                    if (selectedServer != null && selectedServer.isBillingEnabled()) {
                        Intent intent = new Intent(activity, BuyCreditsActivity.class);
                        startActivityForResult(intent, requestCodeBuyCredits);
                    }
                    else {
                        Snackbar.make(findViewById(android.R.id.content), R.string.billing_not_available,
                            Snackbar.LENGTH_LONG).show();
                    }

                    return true;
                }
                else if (id == R.id.menu_action_help) {
                    Intent intent = new Intent(activity, HelpActivity.class);
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        });
        CrashLogger.logMessage("Dialog : MenuBar");
        popup.show();
    }

    private void onRefreshClick(View view) {
        // trigger the button animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menubar_button_rotate));

        if (selectedServer != null) {
            loadServerUrl(selectedServer.getUrl());
        }
    }

    /**
     * A short click cycles to the next available server. A long click, or having no server, always
     * opens the selection dialog.
     */
    private void onServerClick(View view, boolean showDialog) {
        // trigger the button animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menubar_button_click));

        if (selectedServer == null || showDialog) {
            // show the dialog for the user to select a server
            showServerSelectDialog(true);
        }
        else {
            // determine the next available server
            ServerInfo nextServer = GalaxyWarsApplication.findNextAvailable(selectedServer.getId());

            // switch when a different server is available
            if (nextServer != null && nextServer.getId() != selectedServer.getId()) {
                // The new id is saved before loading, so a restart or ReloadWebViewEvent picks the
                // same server.
                Prefs.ServerIdPrefs.setServerId(this, nextServer.getId());
                selectedServer = nextServer;
                toolbar.setSubtitle(selectedServer.getName());

                // now load the new server
                loadBlankPage();
                loadServerUrl(selectedServer.getUrl());
            }
            else {
                // show the helper message for switching servers
                Snackbar.make(findViewById(R.id.snackbar_layout), R.string.server_select_help,
                    Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The image goes behind a transparent WebView background. Without an image, the colour follows
     * the resolved theme. Any failure is logged and recorded, and the previous background stays.
     */
    private void applyBackground() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String filename = preferences.getString("PREF_BACKGROUND_IMAGE", null);

            if (filename != null) {
                // load the background image as a drawable
                FileInputStream fis = openFileInput(filename);
                Drawable drawable = Drawable.createFromStream(fis, filename);
                fis.close();

                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setBackground(drawable);
            }
            else {
                if (getThemeName().equals("dark")) {
                    // set black background
                    webView.setBackgroundColor(Color.BLACK);
                }
                else {
                    // set white background
                    webView.setBackgroundColor(Color.WHITE);
                }
            }
        }
        catch (Exception e) {
            Log.e(logTag, "Unable to set background image", e);
            CrashLogger.recordException(e);
        }
    }

    /**
     * onCreate calls this before webView is assigned, hence the null check. The dialog cannot be
     * cancelled, so the user must retry or exit. Retry is offered only when a URL is known.
     */
    private void showErrorDialog(String title, String message, final String retryUrl) {
        if (webView != null) {
            // display a blank page in the WebView whilst the error dialog is shown
            loadBlankPage();
        }

        // ensure the activity is not destroyed
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);

            // show an error icon
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_24px);
            icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            builder.setIcon(icon);
            if (!AppUtils.isNullOrEmpty(retryUrl)) {
                builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A retry click can arrive after the activity started finishing, so the
                        // reload is skipped then.
                        if (!isFinishing() && !isDestroyed()) {
                            dialog.dismiss();
                            loadServerUrl(retryUrl);
                        }
                    }
                });
                builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
            }
            else {
                // only provide option to exit
                builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
            }

            CrashLogger.logMessage("Dialog : MainActivity Error");
            builder.show();
        }
    }

    /**
     * A linked account suppresses the reminder. 0 and -1 follow the same rules as the review
     * reminder, with a 4 day interval (345,600,000 ms). Returns true only when the dialog was shown.
     */
    private boolean maybeShowLinkAccountReminder() {
        if (GalaxyWarsApplication.hasLinkedAccount()) {
            return false;
        }

        // check when the reminder was last set or reset
        long reminder = Prefs.LinkAccountReminderPrefs.getLinkAccountReminder(this);
        if (reminder == 0) {
            // initialise the reminder for the first run
            Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(this, System.currentTimeMillis());
        }
        else if (reminder != -1) {
            // if activity is not being destroyed and 4 day reminder interval has expired
            if (!isFinishing() && !isDestroyed() &&
                System.currentTimeMillis() > reminder + (4 * DateUtils.DAY_IN_MILLIS)) {
                // show the link account reminder dialog
                DialogFragment dialog = LinkAccountReminderDialogFragment.newInstance();
                // Not cancelable, so the user must answer the dialog.
                dialog.setCancelable(false);
                DialogFragmentHelper.showDialogFragment(this, dialog, "LinkAccountReminderDialog");

                return true;
            }
        }

        return false;
    }

    /**
     * Only API 33 and above need the runtime permission. Returns true only when the system request
     * was launched: at most twice after denials, as counts 0 and 1 still ask.
     */
    private boolean requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // check whether the required permission has already been granted
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // clear the permission count
                Prefs.NotifyPermissionPrefs.clearPermissionCount(this);
            }
            // otherwise skip requesting permission if the user already denied twice
            else {
                int timesDenied = Prefs.NotifyPermissionPrefs.getPermissionCount(this);

                // only request permission twice at most
                if (timesDenied < 2) {
                    // launch the permission request.
                    // the result is handled by the launcher's callback
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

                    return true;
                }
            }
        }

        return false;
    }

    private void showServerSelectDialog(boolean cancelable) {
        // ensure the activity is not destroyed
        if (!isFinishing() && !isDestroyed()) {
            // create the dialog for the user to select a server
            DialogFragment dialog = ServerSelectFragment.newInstance();

            dialog.setCancelable(cancelable);
            DialogFragmentHelper.showDialogFragment(this, dialog, "ServerSelectDialog");
        }
    }

    /**
     * Runs on the Timer's own thread, so all UI and WebView work is posted to the UI thread.
     * Clearing the field first lets the next startTimeout create a fresh Timer, since each Timer
     * handles only one pending load. The field is cleared on the UI thread too, and only while it
     * still holds this task's Timer, so a load that started meanwhile keeps its own timeout.
     */
    private class WebViewTimeoutTask extends TimerTask {
        private final Timer timer = timeoutTimer;

        @Override
        public void run() {
            // timer has expired
            Log.d(logTag, "WebView expired");

            // create a runnable to access the UI thread
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a load that cancelled this timer meanwhile gets no timeout error
                    if (timeoutTimer != timer) return;

                    // the task has expired and the timer has been cancelled
                    timeoutTimer = null;

                    hideProgress();

                    webView.stopLoading();

                    showErrorDialog(getString(R.string.connection_failure_heading),
                        getString(R.string.error_network_timeout), webView.getUrl());
                    // Timeouts are reported with code 100.
                    Analytics.logWebViewError(getApplication(), 100);
                }
            });
        }
    }

    /**
     * At most one timeout is pending. cancelTimeout must be called when a load finishes or fails,
     * or a later load reuses a running timer.
     */
    private void startTimeout() {
        // start task to check timeout if it hasn't been started yet
        if (timeoutTimer == null) {
            // start the timer for the page not loading before a certain timeout
            timeoutTimer = new Timer();

            // schedule task to execute in the specified timeout
            timeoutTimer.schedule(new WebViewTimeoutTask(), timeoutMillis);
        }
    }

    private void showProgress() {
        // show the progressbar whilst the page is loading
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nulling the field lets the next load schedule a new Timer, as a cancelled Timer cannot be
     * reused.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void hideProgress() {
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // loads a blank page to a WebView
    private void loadBlankPage() {
        // not passing authorization headers here
        webView.loadUrl("about:blank");
    }

    // loads a server URL to a WebView
    private void loadServerUrl(String url) {
        // start the timer for the page not loading before a certain timeout
        showProgress();
        startTimeout();

        // load the URL, with the required headers only for the selected server
        if (isSelectedServerUrl(url)) {
            webView.loadUrl(url, headers);
        }
        else {
            webView.loadUrl(url);
        }
    }

    /**
     * On API 21 to 25 the night bits are cleared, so those versions always use non-night
     * resources.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // override the dark mode for api >= lollipop and < oreo
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP && apiLevel <= Build.VERSION_CODES.N_MR1) {
            overrideConfiguration.uiMode =
                overrideConfiguration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);

        // clear the action mode
        actionMode = null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);

        // keep track of the active action mode
        actionMode = mode;
    }

    /**
     * The profile picture and credit purchase results are not examined. Either one just reloads
     * the selected server's URL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check whether an activity for a particular request has finished
        if (requestCode == requestCodeProfilePic || requestCode == requestCodeBuyCredits) {
            // refresh the active server when either one of the activities has finished
            if (selectedServer != null) {
                loadServerUrl(selectedServer.getUrl());
            }
        }
        // pass the result to the update prompt
        else if (requestCode == requestCodeUpdate) {
            if (updatePrompt != null) {
                updatePrompt.handleActivityResult(requestCode, resultCode, data);
            }
        }
        // pass the result to the review prompt
        else if (requestCode == requestCodeReview) {
            if (reviewPrompt != null) {
                reviewPrompt.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            // pass the activity result to the super
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.menubar_button_server) {
            onServerClick(view, false);
        }
        else if (id == R.id.menubar_button_home) {
            onHomeClick(view);
        }
        else if (id == R.id.menubar_button_refresh) {
            onRefreshClick(view);
        }
        else if (id == R.id.menubar_button_menu) {
            showMenu(view);
        }
    }

    /**
     * The order matters: the layout and views come first, then the game-data check, then the
     * WebView setup and headers, and only then any URL load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An InflateException here usually means the WebView could not be created. webView stays
        // null, which the lifecycle methods check for.
        try {
            setContentView(R.layout.activity_main);
        }
        catch (InflateException e) {
            Log.e(logTag, "Unable to inflate MainActivity", e);

            // there appears to have been a problem setting the webview.
            // stop here and show the user an error dialog
            showErrorDialog(getString(R.string.error), getString(R.string.error_webview_inflate), null);

            return;
        }

        activity = this;
        webView = findViewById(R.id.main_webview);
        toolbar = findViewById(R.id.main_toolbar);
        progressBar = findViewById(R.id.main_progressbar);

        // ensure the progress bar is white in colour below api 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getIndeterminateDrawable()
                .mutate()
                .setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        }

        // abort further onCreate processes if there is no game data
        if (GalaxyWarsApplication.getGameList().isEmpty()) {
            // notify the app must be resynced when the main activity resumes
            EventBus.getDefault().postSticky(new OutOfSyncEvent());
            return;
        }

        // request permissions on a fresh start if required
        if (savedInstanceState == null && PermissionUtils.shouldRequestPermission(this, requestCodeStartup)) {
            PermissionUtils.requestPermission(this);
        }

        // listen to changes in the preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // add event listeners for the menu bar buttons
        View button = findViewById(R.id.menubar_button_server);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        button = findViewById(R.id.menubar_button_home);
        button.setOnClickListener(this);
        button = findViewById(R.id.menubar_button_refresh);
        button.setOnClickListener(this);
        button = findViewById(R.id.menubar_button_menu);
        button.setOnClickListener(this);

        // ensure notification channels are created
        NotificationUtils.createChannels(this);

        configureWebView();

        if (GalaxyWarsApplication.isOverlayEnabled()) {
            // start monitoring the web view
            webViewTracker = new OverlayDetector(this, webView);
            webViewTracker.startMonitoring();
        }

        // find and use the last selected server id
        if (selectedServer == null) {
            int serverId = Prefs.ServerIdPrefs.getServerId(this);
            selectedServer = GalaxyWarsApplication.findAvailable(serverId);
        }

        // display the server name
        if (selectedServer != null) {
            toolbar.setSubtitle(selectedServer.getName());
        }

        // on a fresh start load the server's home page or show a dialog to select the server
        if (savedInstanceState == null) {
            if (selectedServer != null) {
                // load the last selected server
                loadServerUrl(selectedServer.getHomeUrl());

                // At most one prompt is shown per fresh start, tried in this order.
                boolean requested;

                // remind the user to link their account
                requested = maybeShowLinkAccountReminder();

                // request notification permission if the reminder was not shown
                if (!requested) {
                    requested = requestNotificationPermission();
                }

                // prompt the user to update if no other prompt was shown
                if (!requested) {
                    requested = maybeShowUpdatePrompt();
                }

                // prompt the user to rate the app if no other prompt was shown
                if (!requested) {
                    requested = maybeShowReviewPrompt();
                }
            }
            // there is no active server so prompt the user to choose one
            else {
                showServerSelectDialog(false);
            }

            // apply any filter mode
            int emuMode = EmulatorDetector.getEmulatorType(getApplication());
            int cloneMode = CloneDetector.getCloneType(getApplication());
            GalaxyWarsApplication.setFilterModes(emuMode, cloneMode);

            // ensure the device info is updated on the server
            if (Prefs.DeviceInfoPrefs.isDeviceInfoSet(activity)) {
                UpdateDeviceInfoRequest request = new UpdateDeviceInfoRequest(activity, getApplication());
                PushManager.getInstance().send(request, new ReportCallback());

                // collect device info if not a development build
                if (!AppUtils.isDebugBuild()) {
                    if (cloneMode >= 1) {
                        // A failure while collecting clone info is recorded and does not stop
                        // onCreate.
                        try {
                            LogMessageRequest logRequest = new LogMessageRequest(2);
                            logRequest.addExtra("build.product", Build.PRODUCT);
                            logRequest.addExtra("build.manufacturer", Build.MANUFACTURER);
                            logRequest.addExtra("build.model", Build.MODEL);
                            logRequest.addExtra("build.brand", Build.BRAND);
                            logRequest.addExtra("build.device", Build.DEVICE);
                            logRequest.addExtra("build.hardware", Build.HARDWARE);
                            logRequest.addExtra("build.fingerprint", Build.FINGERPRINT);
                            logRequest.addExtra("build.board", Build.BOARD);
                            logRequest.addExtra("build.os_version", Build.VERSION.RELEASE);
                            logRequest.addExtra("build.os_sdk", Integer.toString(Build.VERSION.SDK_INT));
                            logRequest.addExtras(CloneDetector.getInfo());
                            logRequest.addExtra("PluginResult", Integer.toString(cloneMode));

                            // send the request without a callback
                            PushManager.getInstance().send(logRequest, null);
                        }
                        catch (Exception e) {
                            CrashLogger.recordException(e);
                        }
                    }

                    if (emuMode >= 1) {
                        // log the emulator properties
                        LogMessageRequest logRequest = new LogMessageRequest(1);
                        logRequest.addExtras(EmulatorDetector.getProperties());

                        // send the request without a callback
                        PushManager.getInstance().send(logRequest, null);
                    }
                }
            }
            else {
                // attempt to ensure referrer is set
                ReferrerTracker.ensureReferrer(this);
            }

            // change the title to mention emulator or clone
            if (emuMode == 2) {
                toolbar.setTitle(String.format("%1$s [%2$s]",
                    getString(R.string.app_name), getString(R.string.emulator)));
            }
            else if (cloneMode == 2) {
                toolbar.setTitle(String.format("%1$s [%2$s]",
                    getString(R.string.app_name), getString(R.string.clone)));
            }
        }
        else {
            // the app is restarting from a previous state
            if (selectedServer == null) {
                // show a dialog to select a server
                showServerSelectDialog(false);
            }
            else {
                // reload the server's last url
                loadServerUrl(selectedServer.getUrl());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        cancelTimeout();

        if (webViewTracker != null) {
            webViewTracker.stopMonitoring();
        }
    }

    public void onEvent(SubscriberExceptionEvent event) {
        // log the exception reported by the event bus
        CrashLogger.recordException(event.throwable);
    }

    public void onEventMainThread(OutOfSyncEvent event) {
        Log.e(logTag, "App out of sync, need to restart");

        // The handled event is removed, so it is not delivered again.
        EventBus.getDefault().removeStickyEvent(event);

        // cookies can interfere with the WebView
        CookieManager manager = CookieManager.getInstance();

        // removeAllCookies exists from API 21. Older devices use the removeAllCookie call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.removeAllCookies(null);
        }
        else {
            manager.removeAllCookie();
        }

        // restart the app from the splash activity
        Intent intent = new Intent(this, SplashActivity.class);

        // clear existing activities and start a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // finish this activity
        finish();
    }

    public void onEventMainThread(ReloadWebViewEvent event) {
        Log.d(logTag, "App must reload the WebView");

        // Blanking first hides the old page in case the server changes or none is available.
        loadBlankPage();

        // find and use the last selected server id
        selectedServer = GalaxyWarsApplication.findAvailable(Prefs.ServerIdPrefs.getServerId(this));

        if (selectedServer != null) {
            // show the chosen server and load it
            toolbar.setSubtitle(selectedServer.getName());

            loadServerUrl(selectedServer.getHomeUrl());

            // request notification permission if not already requested
            requestNotificationPermission();
        }
        else {
            // clear the subtitle and show the server select dialog
            // for the user to select a server
            toolbar.setSubtitle(null);

            showServerSelectDialog(false);
        }

        // The handled event is removed, so it is not delivered again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(ServerMessageEvent event) {
        String prefix = "";

        // indicate message is for a non-selected server
        if (selectedServer != null && event.getServerId() != selectedServer.getId()) {
            prefix = String.format(Locale.getDefault(), "[S%1$d] ", event.getServerId());
        }

        // show the message
        Snackbar.make(findViewById(R.id.snackbar_layout),
            prefix + event.getMessage(), Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
            .setActionTextColor(Color.WHITE)
            .show();

        // dismiss the notifications
        NotificationUtils.dismissNotifications(this);
    }

    @Override
    public boolean onLongClick(View view) {
        onServerClick(view, true);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove this class from listening to events
        EventBus.getDefault().unregister(this);

        // dismiss any active action mode
        if (actionMode != null) {
            actionMode.finish();
        }

        if (webView != null) {
            // forces JavaScript and other processing to pause
            webView.onPause();
            // pauseTimers affects every WebView in the process, not just this one. onResume must
            // call resumeTimers.
            webView.pauseTimers();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore the WebView state
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // make this class listen for event bus events
        EventBus.getDefault().registerSticky(this);

        if (webView != null) {
            // resumes JavaScript and other processing from before
            webView.onResume();
            webView.resumeTimers();
        }

        // The update prompt is resumed after returning, e.g. from the update flow.
        if (updatePrompt != null)
            updatePrompt.resumeCheck();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the WebView state
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are applied right away. Only the theme forces a reload, since it alters the
        // request headers.
        if (key.equals("PREF_TEXT_SIZE")) {
            webView.getSettings().setDefaultFontSize(getTextSize());
        }
        else if (key.equals("PREF_BACKGROUND_IMAGE")) {
            applyBackground();
        }
        else if (key.equals("PREF_THEME")) {
            loadBlankPage();

            applyBackground();

            // refresh the request headers to reflect the new theme
            buildRequestHeaders();

            if (selectedServer != null) {
                loadServerUrl(selectedServer.getUrl());
            }
        }
    }
}
