/*
 * Builds the about dialog from an inflated layout. It sets a font loaded from the app's assets on
 * the app name, shows this app's sent and received traffic in kilobytes when NetworkTrafficStats
 * reports support, and fills in the version line. All values are read once, each time the dialog
 * is created, so the figures are a snapshot and do not update while it is open.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.network.NetworkTrafficStats;
import util.AppUtils;

import za.co.callevik.mxgalaxywars.R;

public class AboutDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "AboutDialogFragment";

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_about, null);

        // Font
        TextView name = content.findViewById(R.id.app_name);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CarbonBlock.ttf");
        if( typeface != null ) {
            name.setTypeface(typeface);
        } else {
            Log.e(LOG_TAG, "Unable to set font AboutDialog");
        }

        //Network bytes
        TextView tvBytesTx = content.findViewById(R.id.app_bytes_tx);
        TextView tvBytesRx = content.findViewById(R.id.app_bytes_rx);
        // The stats object is built for this app's own uid.
        NetworkTrafficStats networkTrafficStats = new NetworkTrafficStats(requireContext().getApplicationInfo().uid);
        if( networkTrafficStats.isSupported() ) {
            // Integer division by 1024 gives whole kilobytes and drops the remainder; for example,
            // 5000 bytes shows as 4.
            tvBytesTx.setText(String.format(
                    getString(R.string.app_network_tx),
                    networkTrafficStats.getTxBytes() / 1024));
            tvBytesRx.setText(String.format(
                    getString(R.string.app_network_rx),
                    networkTrafficStats.getRxBytes() / 1024));
        } else {
            // Without support, both rows are set to GONE so they take no space in the layout.
            tvBytesTx.setVisibility(View.GONE);
            tvBytesRx.setVisibility(View.GONE);
        }

        //Version info
        TextView version = content.findViewById(R.id.app_version);
        // The version format string takes two arguments: the version from AppUtils and a fixed
        // store label.
        String text = String.format(getString(R.string.app_version), AppUtils.getAppVersion(getActivity()), "google");
        version.setText(text);

        alertDialogBuilder.setView(content);

        return alertDialogBuilder.create();
    }
}
