/*
 * Backs the retry button of the error dialog built in BuyCreditsActivity. It closes the dialog and
 * runs the step named by its RetryAction again, passing the stored purchase for VERIFY and
 * CONSUME. RELOAD_ACTIVITY recreates the dialog's activity, which rebuilds the billing client
 * through onDestroy() and onCreate(). NONE matches no branch, and showErrorDialog() adds the
 * button only for other actions.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.android.billingclient.api.Purchase;

class RetryClickListener implements DialogInterface.OnClickListener {

    final Activity dialogActivity;
    final BuyCreditsActivity activity;
    final BuyCreditsActivity.RetryAction action;
    final Purchase purchase;

    RetryClickListener(BuyCreditsActivity activity, Activity dialogActivity, BuyCreditsActivity.RetryAction action, Purchase purchase) {
        this.activity = activity;
        this.dialogActivity = dialogActivity;
        this.action = action;
        this.purchase = purchase;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!dialogActivity.isFinishing() && !dialogActivity.isDestroyed()) {
            dialog.dismiss();

            if (action == BuyCreditsActivity.RetryAction.RELOAD_ACTIVITY) {
                dialogActivity.recreate();
            } else if (action == BuyCreditsActivity.RetryAction.RECONNECT) {
                activity.reconnectBilling();
            } else if (action == BuyCreditsActivity.RetryAction.GET_PRODUCTS) {
                activity.queryProducts();
            } else if (action == BuyCreditsActivity.RetryAction.GET_INVENTORY) {
                activity.queryInventory();
            } else if (action == BuyCreditsActivity.RetryAction.VERIFY) {
                activity.verifyPurchase(purchase);
            } else if (action == BuyCreditsActivity.RetryAction.CONSUME)  {
                activity.consumePurchase(purchase);
            }
        }
    }
}
