/*
 * Exercises BuyCreditsActivity's product list and purchase verification. Reflection reaches two
 * private fields: the product map, which is filled so that verifyPurchase can resolve gc.1000, and
 * the SKU listener, which is called to feed Play's answer. Verification goes to the shared game
 * server, whose credits map shows whether a purchase was credited.
 */
package za.co.callevik.mxgalaxywars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import za.co.callevik.mxgalaxywars.AppTestBase;
import za.co.callevik.mxgalaxywars.R;

/**
 * Play billing answers unpaid here; Play's other answers come from the test's own calls of the
 * listeners the screen gave the billing client, and purchases begin behind the signature check.
 */
public class BuyCreditsActivityTest extends AppTestBase {

    /**
     * For example, sku(1000, "$0.99", 990000) gives productId "gc.1000", description "1000
     * credits" and a 990000-micro USD price.
     */
    private static SkuDetails sku(int credits, String price, long micros) throws Exception {
        return new SkuDetails("{\"productId\":\"gc." + credits + "\",\"type\":\"inapp\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\",\"title\":\"" + credits
                + " credits (MX Galaxy Wars)\",\"description\":\"" + credits + " credits\"}");
    }

    /**
     * Always product gc.1000; only the purchase token varies, so repeating a token tests duplicate
     * handling.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"za.co.callevik.mxgalaxywars\",\"productId\":\"gc.1000\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "signature");
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /**
     * Unlike the inherited start(Class), this signs in and then injects a one-product map so that
     * gc.1000 resolves to 1000 credits.
     */
    private BuyCreditsActivity start() throws Exception {
        signIn();
        BuyCreditsActivity activity = start(BuyCreditsActivity.class);
        HashMap<String, SkuDetails> products = new HashMap<>();
        products.put("gc.1000", sku(1000, "$0.99", 990000));
        field(BuyCreditsActivity.class, "skuDetailsById").set(activity, products);
        return activity;
    }

    @Test
    public void withoutPlayBillingThereIsNothingToBuy() {
        // No sign-in and no injected products, so only the billing-version error path runs.
        BuyCreditsActivity activity = start(BuyCreditsActivity.class);

        AlertDialog dialog = awaitAlert();
        assertEquals(activity.getString(R.string.billing_version_error), message(dialog));
        // The negative button is hidden on this error, and the empty-list view shows instead.
        assertEquals(View.GONE, dialog.getButton(NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_credits_empty).getVisibility());
    }

    @Test
    public void productsAreListedCheapestFirst() throws Exception {
        BuyCreditsActivity activity = start();
        SkuDetailsResponseListener listener = (SkuDetailsResponseListener) field(BuyCreditsActivity.class,
                "skuDetailsListener").get(activity);

        // Passed dearer first (5000 credits, then 1000) to show that the screen reorders by price.
        listener.onSkuDetailsResponse(ok(), new ArrayList<>(Arrays.asList(sku(5000, "$3.99", 3990000), sku(1000, "$0.99", 990000))));
        awaitAlert();

        LinearLayout list = activity.findViewById(R.id.buy_credits_list);
        assertEquals(2, list.getChildCount());
        assertEquals("1000 credits", ((TextView) list.getChildAt(0).findViewById(R.id.product_name)).getText().toString());
        // The second row holds the dearer product.
        assertEquals("$3.99", ((TextView) list.getChildAt(1).findViewById(R.id.product_cost)).getText().toString());
    }

    @Test
    public void aVerifiedPurchaseIsCreditedOnceAndConfirmed() throws Exception {
        BuyCreditsActivity activity = start();

        activity.verifyPurchase(purchase("pt-1"));
        // await polls until the success dialog's fragment has been added.
        await("the success dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("PurchaseSuccessDialogFragment") != null);
        DialogFragment success = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PurchaseSuccessDialogFragment");
        TextView text = success.getDialog().findViewById(R.id.purchase_success_message);
        // The 1000 credits of gc.1000 are formatted into the purchased-amount text.
        assertEquals(String.format(activity.getString(R.string.credits_purchased_amount), 1000), text.getText().toString());
        success.dismiss();

        // The same token again, after the first dialog has been dismissed.
        activity.verifyPurchase(purchase("pt-1"));
        awaitRequests();
        // The balance stays at 1000, so a repeated token is not credited twice and no second
        // success dialog appears.
        assertEquals(1000, (int) server.credits.get(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PurchaseSuccessDialogFragment"));
    }

    @Test
    public void aFailedVerificationOffersARetry() throws Exception {
        BuyCreditsActivity activity = start();
        // Stopping the server makes the verification request fail.
        server.stop();

        activity.verifyPurchase(purchase("pt-2"));

        AlertDialog dialog = awaitAlert();
        assertEquals(activity.getString(R.string.billing_verify_error), message(dialog));
        // On this error, the negative button becomes the retry action.
        assertEquals(activity.getString(R.string.retry), dialog.getButton(NEGATIVE).getText().toString());
        assertFalse(server.credits.containsKey(1));
    }
}
