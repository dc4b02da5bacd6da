/*
 * Builds Firebase Analytics events. Purchase and begin-checkout events carry a currency, a value,
 * an affiliation and a one-item array, while the consent and web view error events carry one
 * parameter each. Each event method catches any exception and passes it to
 * CrashLogger.recordException, so a tracking failure does not reach the caller; setUserId has no
 * such guard. The purchase and checkout methods are package-private and are reached through the
 * subclass BillingAnalytics.
 */
package app.tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class Analytics {

    /**
     * The single item has quantity 1 and the full event value as its price, so price times
     * quantity equals the event value; for example, value 4.99 gives one item priced 4.99.
     */
    static void logPurchase(Context context, String currency, double value, String affiliation,
                            String itemId, String itemName, Date purchaseDate) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("currency", currency);
            bundle.putDouble("value", value);
            bundle.putString("affiliation", affiliation);
            Bundle item = new Bundle();
            item.putString("item_category", "GC");
            item.putString("item_id", itemId);
            item.putString("item_name", itemName);
            item.putLong("quantity", 1);
            item.putDouble("price", value);
            // Bundle implements Parcelable, so the item bundle can be placed in the Parcelable
            // array stored under items.
            bundle.putParcelableArray("items", new Parcelable[]{item});
            FirebaseAnalytics.getInstance(context).logEvent("purchase", bundle);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    /**
     * Builds the same parameters as logPurchase but takes no date and logs them under
     * begin_checkout.
     */
    static void logBeginCheckout(Context context, String currency, double value, String affiliation,
                                 String itemId, String itemName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("currency", currency);
            bundle.putDouble("value", value);
            bundle.putString("affiliation", affiliation);
            Bundle item = new Bundle();
            item.putString("item_category", "GC");
            item.putString("item_id", itemId);
            item.putString("item_name", itemName);
            item.putLong("quantity", 1);
            item.putDouble("price", value);
            bundle.putParcelableArray("items", new Parcelable[]{item});
            FirebaseAnalytics.getInstance(context).logEvent("begin_checkout", bundle);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    public static void logConsent(Context context, boolean consentGranted) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("granted", consentGranted);
            FirebaseAnalytics.getInstance(context).logEvent("user_data_consent", bundle);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    /**
     * Sends the id as its decimal string. Unlike the other methods, any exception from getInstance
     * or setUserId propagates to the caller.
     */
    public static void setUserId(Context context, int userId) {
        FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(userId));
    }

    public static void logWebViewError(Context context, int errorCode) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("errorcode", errorCode);
            FirebaseAnalytics.getInstance(context).logEvent("webview_error", bundle);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }
}
