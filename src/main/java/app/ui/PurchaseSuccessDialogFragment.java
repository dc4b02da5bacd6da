/*
 * Confirms a credit purchase with a dialog whose message states how many credits were bought. The
 * amount travels in the fragment arguments, not a field.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import za.co.callevik.mxgalaxywars.R;

/**
 * Show the user a dialog to confirm the purchase of credits.
 */
public class PurchaseSuccessDialogFragment extends DialogFragment {

    protected static final String EXTRA_CREDITS_AMOUNT = "EXTRA_CREDITS_AMOUNT";

    /**
     * Arguments are kept by the framework when it recreates the fragment, for example after
     * rotation, so the amount is not lost.
     */
    public static PurchaseSuccessDialogFragment newInstance(int creditsAmount) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CREDITS_AMOUNT, creditsAmount);
        PurchaseSuccessDialogFragment fragment = new PurchaseSuccessDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_buy_credits_success, null);

        // requireArguments throws if the fragment has no arguments, so instances must come from
        // newInstance; getInt returns 0 if the key is absent.
        int creditsToAdd = requireArguments().getInt(EXTRA_CREDITS_AMOUNT);

        TextView message = content.findViewById(R.id.purchase_success_message);
        // The amount fills the integer placeholder of the credits_purchased_amount format string.
        message.setText(String.format(getString(R.string.credits_purchased_amount), creditsToAdd));

        alertDialogBuilder.setView(content);

        return alertDialogBuilder.create();
    }
}
