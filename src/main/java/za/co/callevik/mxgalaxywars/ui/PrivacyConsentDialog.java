/*
 * Shows a privacy consent dialog whose link text opens the privacy policy URL, and reports the
 * user's choice to the host ConsentActivity: OK calls acceptConsent, Exit calls declineConsent,
 * and both then dismiss the dialog.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import util.AppUtils;
import za.co.callevik.mxgalaxywars.R;

public class PrivacyConsentDialog extends DialogFragment {
    public static PrivacyConsentDialog newInstance() {
        return new PrivacyConsentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Kept as a final local so the link listener can pass it to openUrl. The host must be a
        // ConsentActivity for the button casts to succeed.
        final Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_privacy_consent, null);
        TextView urlText = v.findViewById(R.id.privacy_policy_url);
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(activity, getString(R.string.privacy_policy_url));
            }
        });
        // Each button reports the choice to the activity first and only then dismisses, leaving
        // what happens next to the activity.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ConsentActivity)getActivity()).acceptConsent();
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ConsentActivity)getActivity()).declineConsent();
                dismiss();
            }
        });
        builder.setView(v);

        return builder.create();
    }
}
