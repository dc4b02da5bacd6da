/*
 * Runs a Google sign-in for one of two purposes, chosen by the EXTRA_LAUNCH_REASON int extra:
 * reason 1 logs the player in with the Google ID token, and reason 2 offers to link that Google
 * account to the current user. onCreate builds the Google client and starts the sign-in intent,
 * either directly or after a Google signOut(). onActivityResult passes the result to
 * handleSignInResult, which sends the server request. The outcomes are handled by the
 * onEventMainThread methods for AuthResultEvent and LinkResultEvent, which receive sticky EventBus
 * events between onResume and onPause. progressDialog, accountEmail and errorShown carry state
 * from the request step to those handlers.
 */
package za.co.callevik.mxgalaxywars.ui;

import static java.net.HttpURLConnection.HTTP_CONFLICT;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_GONE;
import static java.net.HttpURLConnection.HTTP_PRECON_FAILED;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.Auth;

import app.api.request.LinkUserCredentialsRequest;
import app.api.request.LoginUserRequest;
import app.api.request.RegisterPushTokenRequest;

import app.ui.DialogFragmentHelper;

import app.tracking.Analytics;
import app.tracking.CrashLogger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import util.AppUtils;

import api.PushManager;

import event.AuthResultEvent;
import event.LinkResultEvent;

import callback.AuthResultCallback;
import callback.LinkCredentialsCallback;

import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.Prefs.AccessTokenPrefs;
import za.co.callevik.mxgalaxywars.Prefs.DeviceInfoPrefs;
import za.co.callevik.mxgalaxywars.Prefs.PushTokenPrefs;
import za.co.callevik.mxgalaxywars.Prefs.ServerIdPrefs;
import za.co.callevik.mxgalaxywars.Prefs.UserIdPrefs;

public class SignInActivity extends AppCompatActivity {
    private static final String TAG = SignInActivity.class.getSimpleName();

    /**
     * onActivityResult matches this code, so only the result started by startSignInIntent is
     * handled.
     */
    private static final int RC_SIGN_IN = 9002; // Unique request code

    /**
     * Set by showErrorDialog. Until it is set, onBackPressed ignores the back key.
     */
    private boolean errorShown = false; // Determines whether to allow user to cancel an alert or not

    private ProgressDialog progressDialog;

    /**
     * 1 means log in and 2 means link credentials. 0, which is also the value when the extra is
     * absent, makes onCreate finish. On a successful sign-in, handleSignInResult does nothing for
     * any other value.
     */
    private int launchReason;
    private GoogleSignInClient googleSignInClient;
    /**
     * Filled only by a successful Google sign-in. It is used later in error messages and in
     * setLinkedAccount.
     */
    private String accountEmail;


    /**
     * Handles a parsed Google result. Success stores the email and, depending on launchReason,
     * sends a login request or opens the link confirmation dialog. Failure either finishes quietly
     * or shows an error dialog.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            // The ID token exists because onCreate asked for it with requestIdToken. It is the
            // credential sent to the server.
            String accessToken = acct.getIdToken();
            Log.d(TAG, "Google Account Token received");

            this.accountEmail = acct.getEmail();
            Log.d(TAG, "Google Account Email:" + accountEmail);

            // Launched to log in
            if (launchReason == 1) {
                // The progress dialog stays up until the auth result handler dismisses it.
                progressDialog.setMessage(getString(R.string.signin_progress));
                progressDialog.show();

                // 2: Google as OAuth provider
                PushManager.getInstance().send(new LoginUserRequest(2, accessToken), new AuthResultCallback());
            } else if (launchReason == 2) // Launched to link credentials
                showLinkAccountDialog(acct);
        } else {
            // A user cancel finishes silently. Any other status code shows a cancellable provider
            // error with no recover button.
            int status = result.getStatus().getStatusCode();
            String replyReason = GoogleSignInStatusCodes.getStatusCodeString(status);
            String message = result.getStatus().getStatusMessage();
            Log.d(TAG, "onSignInCompleted: status=" + status + " reason=" + replyReason + " message=" + message);

            // Sign in cancelled by the user
            if (status == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                finish();
            } else
                showErrorDialog(getString(R.string.sign_in), String.format(getString(R.string.signin_error_provider), getString(R.string.google)), true, false);
        }
    }

    /**
     * Skipped once finishing, so no dialog fragment is attached to a closing activity. A null getPhotoUrl()
     * value is passed as null rather than calling toString on it.
     */
    private void showLinkAccountDialog(GoogleSignInAccount acct) {
        if (isFinishing())
            return;

        LinkAccountDialog linkAccountFragment = LinkAccountDialog.newInstance(
                getString(R.string.google),
                acct.getEmail(),
                acct.getDisplayName(),
                acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null,
                acct);

        DialogFragmentHelper.showDialogFragment(this, linkAccountFragment, "LinkAccountConfirmDialog");
    }

    /**
     * errorShown is set before the finishing check, so back still finishes the activity when the
     * dialog is skipped. Every way out of the dialog (button press or cancel) finishes the
     * activity.
     */
    private void showErrorDialog(String title, String message, boolean showCancelButton, boolean showRecoverButton) {
        errorShown = true;
        if (isFinishing())
            return;
        // Any request still in progress is hidden so that only the error or result dialog shows.
        progressDialog.dismiss();
        // Held in a final local so the anonymous listeners can finish the activity.
        final Activity activity = this;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);

        // showCancelButton marks the dialog as an error: it gets a red icon and a Cancel label
        // instead of OK.
        if (showCancelButton) {
            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_24px);
            // SRC_ATOP tints the white icon red while keeping its shape.
            icon.setColorFilter(android.graphics.Color.RED, PorterDuff.Mode.SRC_ATOP);
            dialogBuilder.setIcon(icon);
        }

        dialogBuilder.setPositiveButton(showCancelButton ? R.string.cancel : R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        // Recover relaunches this activity to log in (reason 1) with EXTRA_FORCE_ACCOUNT_SELECTION
        // false. onCreate then goes straight to startSignInIntent without the signOut() call, and this
        // instance finishes.
        if (showRecoverButton)
            dialogBuilder.setNegativeButton(R.string.recover_account, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, SignInActivity.class);
                    intent.putExtra("EXTRA_LAUNCH_REASON", 1);
                    intent.putExtra("EXTRA_FORCE_ACCOUNT_SELECTION", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    activity.finish();
                }
            });

        CrashLogger.logMessage("Dialog : SignInActivity");
        dialogBuilder.show();
    }

    /**
     * The result returns through onActivityResult with RC_SIGN_IN.
     */
    private void startSignInIntent() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The sign-in intent starts only from the listener passed to signOut().addOnCompleteListener(...), and it starts without
     * looking at the task result.
     */
    private void signOutAndSignIn() {
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                startSignInIntent();
            }
        });
    }

    /**
     * The sign-out result is ignored. The listener body is empty, so nothing waits on this call.
     */
    private void signOut() {
        googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent
        if (requestCode == RC_SIGN_IN) {
            // RESULT_OK is parsed and handled. RESULT_CANCELED finishes the activity. Other result
            // codes leave the activity open with nothing shown.
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during sign-in and while progress is showing. It only closes the
        // activity once an error or result dialog has been shown.
        if (errorShown) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        launchReason = getIntent().getIntExtra("EXTRA_LAUNCH_REASON", 0);
        if (launchReason == 0) {
            finish();
        }

        // Defaults to true when absent. The recover button passes false to skip the signOut() call.
        boolean forceAccountSelection = getIntent().getBooleanExtra("EXTRA_FORCE_ACCOUNT_SELECTION", true);

        // requestEmail supplies accountEmail. requestIdToken with the client id string makes the
        // account carry the ID token that handleSignInResult and linkAccount send.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.signin_clientid))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // The dialog is not cancellable, so a login or link request cannot be dismissed by the
        // user. Only the event handlers, showErrorDialog and onDestroy dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        if (forceAccountSelection)
            signOutAndSignIn();
        else
            startSignInIntent();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Exceptions thrown inside subscriber methods reach the crash logger.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        CrashLogger.recordException(event.throwable);
    }

    /**
     * Handles the link outcome. On failure, network availability is checked first and then the
     * HTTP status. For example, 410 shows the another-account message with a Recover button, 409
     * reports already linked, 412 reports an unverified email, and anything else shows a generic
     * error.
     */
    public void onEventMainThread(LinkResultEvent event) {
        progressDialog.dismiss();

        if (event.isSuccess()) {
            // Records the Google email as linked. The following dialog has no Cancel, so its OK
            // button only closes the activity.
            GalaxyWarsApplication.setLinkedAccount(accountEmail);
            showErrorDialog(getString(R.string.link_account), getString(R.string.link_success), false, false);
        } else {
            if (!AppUtils.isNetworkAvailable(this))
                showErrorDialog(getString(R.string.link_account), getString(R.string.network_error_no_internet), true, false);
            else if (event.getStatusCode() == HTTP_CONFLICT)
                showErrorDialog(getString(R.string.link_account), String.format(getString(R.string.link_error_already_linked), getString(R.string.google)), true, false);
            else if (event.getStatusCode() == HTTP_GONE)
                showErrorDialog(getString(R.string.link_account), String.format(getString(R.string.link_error_another_account), getString(R.string.google), accountEmail), true, true);
            else if (event.getStatusCode() == HTTP_PRECON_FAILED)
                showErrorDialog(getString(R.string.link_account), String.format(getString(R.string.signin_email_unverified), getString(R.string.google)), true, false);
            else
                showErrorDialog(getString(R.string.link_account), getString(R.string.link_error_generic), true, false);
        }

        // Removed so that registerSticky in a later onResume does not deliver the same result
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers a result that was posted while the activity was paused.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * signOut() is only started; finish() runs without waiting for it.
     */
    void signOutAndFinish() {
        signOut();
        this.finish();
    }

    /**
     * The argument must be a GoogleSignInAccount, or the cast throws. Its ID token is sent with
     * provider code 2, the same code used for login.
     */
    void linkAccount(Object googleSignInAccount) {
        GoogleSignInAccount acct = (GoogleSignInAccount) googleSignInAccount;

        progressDialog.setMessage(getString(R.string.link_progress));
        progressDialog.show();

        PushManager.getInstance().send(new LinkUserCredentialsRequest(2, acct.getIdToken()), new LinkCredentialsCallback());
    }

    /**
     * On success the stored session is replaced: a push token registration is sent with no
     * callback, the server id is reset to 0, the stored push token is cleared, the new access
     * token and user id are saved and tagged in crash and analytics logging, cookies are cleared,
     * and SplashActivity restarts the flow. Failures check network availability first, then 403
     * (account not found for accountEmail), 412, then a generic server error.
     */
    public void onEventMainThread(AuthResultEvent event) {
        progressDialog.dismiss();

        if (event.isSuccess()) {
            // Sign in succeeded
            PushManager.getInstance().send(new RegisterPushTokenRequest(2, null), null);

            ServerIdPrefs.setServerId(this, 0);
            DeviceInfoPrefs.setDeviceInfoSet(this, true);
            PushTokenPrefs.clearPushToken(this);

            AccessTokenPrefs.setAccessToken(this, event.getAccessToken());
            UserIdPrefs.setUserId(this, event.getUserId());
            CrashLogger.setUserId(event.getUserId());
            Analytics.setUserId(this, event.getUserId());

            // Clear cookies
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies exists from API 21. Older devices use removeAllCookie.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.removeAllCookies(null);
            else
                cookieManager.removeAllCookie();

            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK empties the task, so SplashActivity becomes its only
            // activity and back cannot return to pre-login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            this.finish();
        } else {
            if (!AppUtils.isNetworkAvailable(this))
                showErrorDialog(getString(R.string.recover_account), getString(R.string.network_error_no_internet), true, false);
            else if (event.getStatusCode() == HTTP_FORBIDDEN)
                showErrorDialog(getString(R.string.recover_account), String.format(getString(R.string.signin_error_not_found), getString(R.string.google), accountEmail), true, false);
            else if (event.getStatusCode() == HTTP_PRECON_FAILED)
                showErrorDialog(getString(R.string.recover_account), String.format(getString(R.string.signin_email_unverified), getString(R.string.google)), true, false);
            else
                showErrorDialog(getString(R.string.recover_account), getString(R.string.signin_error_server), true, false);
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

}
