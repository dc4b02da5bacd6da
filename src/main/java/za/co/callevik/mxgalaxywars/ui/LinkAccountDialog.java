/*
 * Builds a confirmation dialog that shows an account's picture, name and email and asks whether to
 * link it, with the provider name filled into the explanation text. The factory stores every value
 * in the fragment arguments, and onCreateDialog reads them back to fill the layout. Linking passes
 * the stored account to the host SignInActivity. Every other way out, whether the cancel button,
 * back or a touch outside, asks the host to sign out and finish.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import util.AppUtils;
import za.co.callevik.mxgalaxywars.R;

public class LinkAccountDialog extends DialogFragment {

    /**
     * Values go into the arguments bundle rather than fields so the framework can restore them
     * when it recreates the fragment, which is also why the account must be Parcelable.
     */
    public static LinkAccountDialog newInstance(String providerName, String email, String realName,
                                                String pictureUrl, Parcelable account) {
        Bundle args = new Bundle();
        args.putString("EXTRA_PROVIDER_NAME", providerName);
        args.putString("EXTRA_EMAIL", email);
        args.putString("EXTRA_REALNAME", realName);
        args.putString("EXTRA_PICTURE_URL", pictureUrl);
        args.putParcelable("EXTRA_ACCOUNT", account);

        LinkAccountDialog f = new LinkAccountDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_link_account_confirm, null);
        String url = getArguments().getString("EXTRA_PICTURE_URL");
        ImageView linkAccountImage = v.findViewById(R.id.link_account_image);
        // A null or empty picture URL falls back to a bundled drawable, so the image view is not
        // left blank.
        if (!AppUtils.isNullOrEmpty(url)) {
            Glide.with(this)
                    .load(url)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(linkAccountImage);
        } else {
            // Fallback to Google logo
            Glide.with(this)
                    .load(R.drawable.googleg_standard_color_18)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(linkAccountImage);
        }
        ((TextView) v.findViewById(R.id.link_account_name)).setText(getArguments().getString("EXTRA_REALNAME"));
        ((TextView) v.findViewById(R.id.link_account_email)).setText(getArguments().getString("EXTRA_EMAIL"));
        ((TextView) v.findViewById(R.id.link_explanation_text))
                .setText(String.format(getString(R.string.link_explanation), getArguments().getString("EXTRA_PROVIDER_NAME")));
        // Read once here and captured by both listeners. The host must be a SignInActivity or the
        // casts in the listeners fail.
        final Object account = getArguments().getParcelable("EXTRA_ACCOUNT");
        builder.setPositiveButton(R.string.link_account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((SignInActivity) getActivity()).linkAccount(account);
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((SignInActivity) getActivity()).signOutAndFinish();
                dismiss();
            }
        });
        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Back presses and outside touches arrive here rather than at the buttons. Calling dismiss()
     * from a button does not trigger onCancel, so sign-out runs once for each exit.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((SignInActivity) getActivity()).signOutAndFinish();
    }
}
