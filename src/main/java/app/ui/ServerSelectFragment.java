/*
 * Shows the server picker dialog. onCreateDialog builds the server list from the application's
 * game list, plus either a sign-in button or the linked account label. While the dialog is
 * resumed, a Timer toggles the sign-in button's blink state and the fragment listens on the
 * EventBus. Picking an allowed server stores its id, posts ReloadWebViewEvent and closes the
 * dialog; a server caught by the clone or emulator checks shows an error instead. Sticky server
 * list events refresh the adapter.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import events.ReloadWebViewEvent;
import app.event.ServerListUpdatedEvent;
import model.ServerInfo;
import app.tracking.CrashLogger;
import app.util.ViewUtils;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;
import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ui.SignInActivity;

/**
 * This class shows a list of game servers and lets the player pick a server or sign in.
 */
public class ServerSelectFragment extends DialogFragment implements ServerAdapter.ServerSelectListener {

    public static ServerSelectFragment newInstance() {
        return new ServerSelectFragment();
    }

    /**
     * Non-null exactly while blinking; startBlinking and stopBlinking use it as the on/off guard.
     */
    private Timer blinkTimer;
    /**
     * Written only on the UI thread inside the posted runnable. It starts false, so the first
     * toggle passes 1.
     */
    private boolean blinkState;

    private View signInButton;
    private ServerAdapter adapter;

    private void startBlinking() {

        if (signInButton == null)
            return;

        /* Already blinking */
        if (blinkTimer != null)
            return;

        // The timer task runs on the Timer's background thread. The view change is posted to the
        // UI thread, and skipped when getActivity() returns null.
        TimerTask blinkTask = new TimerTask() {
            @Override
            public void run() {

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blinkState = !blinkState;
                            ViewUtils.setBlinkState(signInButton,blinkState ? 1 : 0);
                        }
                    });
                }
            }
        };

        blinkTimer = new Timer();
        // The first toggle comes after 5000 ms and then one every 5000 ms, so a full on/off cycle
        // of the button takes 10 seconds.
        blinkTimer.schedule(blinkTask, 5000,  5000);
    }


    private void stopBlinking() {

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            // Clearing the field lets the next onResume create a fresh Timer, since a cancelled
            // Timer cannot schedule again.
            blinkTimer = null;
        }
    }

    /**
     * Shows a separate alert with the given message over the picker, which stays open; OK only
     * dismisses the alert.
     */
    private void showServerError(String message) {

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.server_access_denied)
                .setMessage(message);

        Drawable errorIcon = ContextCompat.getDrawable(requireContext(),R.drawable.ic_error_outline_white_24px);
        errorIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        errorDialog.setIcon(errorIcon);

        errorDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        CrashLogger.logMessage("Dialog : ServerSelectDialogError");
        errorDialog.show();
    }

    /**
     * Undoes onResume in reverse order: it unregisters from the bus and then stops the timer.
     */
    @Override
    public void onPause() {

        EventBus.getDefault().unregister(this);
        stopBlinking();
        super.onPause();
    }

    /**
     * Blinking starts here and stops in onPause, so no timer is left running between the two.
     */
    @Override
    public void onResume() {
        super.onResume();
        startBlinking();
        // Sticky registration delivers the latest retained ServerListUpdatedEvent at once, so an
        // update posted while the dialog was paused or not yet shown is not missed.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The sign-in button and the linked-account label are mutually exclusive.
        // With a linked account, signInButton stays null and startBlinking does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflated with a null root because the dialog supplies the container later.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_select_server, null);
        RecyclerView recyclerView = view.findViewById(R.id.select_server_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        ArrayList<ServerInfo> gameList = GalaxyWarsApplication.getGameList();
        adapter = new ServerAdapter(requireContext(), this);
        adapter.setServers(gameList);
        recyclerView.setAdapter(adapter);

        if (!GalaxyWarsApplication.hasLinkedAccount()) {

            ViewGroup signInButtonContainer = view.findViewById(R.id.sign_in_button_container);
            // attachToRoot true adds the button layout into the container, so the button is then
            // looked up inside the container.
            inflater.inflate(R.layout.button_signin,signInButtonContainer,true);
            signInButton = signInButtonContainer.findViewById(R.id.sign_in_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dismiss(); //Dismiss the ServerSelectDialog

                    /* Show the sign in activity */
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    intent.putExtra("EXTRA_LAUNCH_REASON", 1);
                    startActivity(intent);
                }
            });

            signInButtonContainer.setVisibility(View.VISIBLE);

        } else {

            TextView linkedAccountName = view.findViewById(R.id.linked_account_email);
            linkedAccountName.setText(GalaxyWarsApplication.getLinkedAccount());
            linkedAccountName.setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onServerSelected(ServerInfo server) {

        // Checks run in order: the clone exclusion with flag 1 first, then the emulator exclusion
        // with flag 2. A server that fails either check keeps the picker open and stores nothing.
        if (GalaxyWarsApplication.isCloneExcluded() && server.hasFlag(1)) {
            showServerError(getString(R.string.server_denied_clone));

        } else if (GalaxyWarsApplication.isEmulatorExcluded() && server.hasFlag(2)) {
            showServerError(getString(R.string.server_denied_emulator));

        } else {

            /* Set the server id in prefs */
            Prefs.ServerIdPrefs.setServerId(requireContext(),server.getId());

            /* Tell the web view we want it to be re-loaded */
            EventBus.getDefault().post(new ReloadWebViewEvent());

            // Allowing state loss keeps the dismiss from throwing if the selection lands after the
            // activity has saved its state.
            dismissAllowingStateLoss();
        }
    }

    /**
     * EventBus posts SubscriberExceptionEvent when a subscriber method throws; it is recorded here
     * and not rethrown.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        CrashLogger.recordException(event.throwable);
    }

    /**
     * The MainThread suffix makes EventBus deliver this on the UI thread, where touching the
     * adapter is allowed. The adapter exists by then because onCreateDialog runs before onResume
     * registers.
     */
    public void onEventMainThread(ServerListUpdatedEvent event) {

        // Removing the sticky event stops it from being delivered again on the next registerSticky
        // in onResume.
        EventBus.getDefault().removeStickyEvent(event);

        // A failed update leaves the current list on screen.
        if (event.isSuccess()) {
            adapter.setServers(GalaxyWarsApplication.getGameList());
            adapter.notifyDataSetChanged();
        }
    }
}
