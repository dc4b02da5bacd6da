/*
 * Handles a tap on one product row. While the activity is alive, it buys that row's SKU if the
 * billing client is ready; otherwise it reconnects billing, and the user must tap again to buy.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.view.View;

import com.android.billingclient.api.SkuDetails;

class ProductClickListener implements View.OnClickListener {

    final BuyCreditsActivity activity;
    final SkuDetails details;

    ProductClickListener(BuyCreditsActivity activity, SkuDetails details) {
        this.activity = activity;
        this.details = details;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (activity.billingClient.isReady()) {
                activity.buyItem(details);
            } else {
                // need to reconnect
                activity.reconnectBilling();
            }
        }
    }
}
