/*
 * Reminds the user to link their account, naming the app store in the message. The positive button
 * starts SignInActivity with a launch-reason extra. The negative button saves, through Prefs,
 * either the current time or -1 when the never-again box is ticked. Both buttons then close the
 * dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import util.AppUtils;

import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;
import za.co.callevik.mxgalaxywars.ui.SignInActivity;

public class LinkAccountReminderDialogFragment extends DialogFragment {

    public LinkAccountReminderDialogFragment() {}

    /**
     * The checks run in order and the first match wins; if none matches, the name stays empty and
     * the message is formatted with an empty string.
     */
    private String getStoreName() {
        String storeName = "";

        if( AppUtils.isGoogle() ) {
            storeName = getString(R.string.google);
        }

        else if( AppUtils.isAmazon() ) {
            storeName = getString(R.string.amazon);
        }

        else if( AppUtils.isHuawei() ) {
            storeName = getString(R.string.huawei);
        }

        return storeName;
    }

    public static LinkAccountReminderDialogFragment newInstance() {
        return new LinkAccountReminderDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_link_account_reminder, null);

        // Message
        TextView message = view.findViewById(R.id.link_reminder_text);
        String text = getString(R.string.link_remind_text);
        String store = getStoreName();
        // The reminder text is a format string whose placeholder receives the store name.
        text = String.format(text, store);
        message.setText(text);

        builder.setPositiveButton(R.string.link_account, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                intent.putExtra("EXTRA_LAUNCH_REASON", 2);

                startActivity(intent);

                // dismissAllowingStateLoss does not throw if the fragment's state has already been
                // saved, which can happen once the new activity is on screen.
                dismissAllowingStateLoss();
            }

        });

        // The checkbox is looked up once and captured by the negative-button listener, which reads
        // its state only when the button is pressed.
        final CheckBox neverAgain = view.findViewById(R.id.never_again);

        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A ticked never-again box stores -1; otherwise the current time in epoch
                // milliseconds is stored.
                long time = neverAgain.isChecked() ? -1 : System.currentTimeMillis();
                Prefs.LinkAccountReminderPrefs.setLinkAccountReminder(getActivity(), time);
                dismissAllowingStateLoss();
            }

        });

        builder.setView(view);

        return builder.create();
    }
}
