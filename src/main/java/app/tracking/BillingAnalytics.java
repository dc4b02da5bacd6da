/*
 * Converts the price in Play Billing SkuDetails from micros to a decimal amount and forwards it,
 * with the SKU and description, to the purchase or checkout event inherited from Analytics.
 */
package app.tracking;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Date;

public class BillingAnalytics extends Analytics {

    public static void trackPurchase(Context context, SkuDetails skuDetails, Purchase purchase) {
        String currency = skuDetails.getPriceCurrencyCode();
        double value = skuDetails.getPriceAmountMicros();
        // Micros are millionths of the currency unit, so 4990000 becomes 4.99.
        value = value / 1000000.;
        logPurchase(context, currency, value, "Google", skuDetails.getSku(), skuDetails.getDescription(),
                new Date(purchase.getPurchaseTime()));
    }

    public static void trackBeginCheckout(Context context, SkuDetails skuDetails) {
        String currency = skuDetails.getPriceCurrencyCode();
        double value = skuDetails.getPriceAmountMicros();
        value = value / 1000000.;
        logBeginCheckout(context, currency, value, "Google", skuDetails.getSku(), skuDetails.getDescription());
    }
}
