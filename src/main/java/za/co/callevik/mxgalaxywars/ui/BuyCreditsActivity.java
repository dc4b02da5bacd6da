/*
 * Runs an in-app purchase screen for consumable credit packs. It connects a BillingClient, queries
 * five fixed product IDs, shows them as tappable rows sorted by price, and then looks up purchases
 * the user still holds. Each purchase is first checked locally with PurchaseVerifier and then sent
 * to the server through PushManager. The server's answer arrives later as a sticky
 * PurchaseVerificationEvent on the EventBus, which leads to consumption and a success dialog. The
 * steps run in order: connect, query products, query inventory, then buy, verify and consume. A
 * failed step opens an error dialog whose retry button maps a RetryAction back to that step.
 */
package za.co.callevik.mxgalaxywars.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import billing.PurchaseVerifier;

import app.ui.DialogFragmentHelper;
import app.ui.PurchaseSuccessDialogFragment;

import events.PurchaseVerificationEvent;

import api.PushManager;

import app.api.request.GooglePurchaseRequest;

import response.PurchaseResponse;

import app.tracking.BillingAnalytics;
import app.tracking.CrashLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;


import za.co.callevik.mxgalaxywars.Prefs;
import za.co.callevik.mxgalaxywars.R;

/**
 * Acts as its own PurchasesUpdatedListener, so the result of any flow launched in buyItem() comes
 * back to onPurchasesUpdated(). UI changes go through the runOnUiThread wrappers showProgress,
 * showError and updateProductList, so listener callbacks can call them from any thread.
 */
public class BuyCreditsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "BuyCreditsActivity";

    /**
     * Package-private so ProductClickListener can check isReady(). It is created in
     * connectBilling() and set to null in onDestroy().
     */
    BillingClient billingClient;

    private ProgressDialog progressDialog;

    /**
     * Maps a product ID to its details. It is filled only by a successful product query and read
     * in onEventMainThread() to give BillingAnalytics the details of a verified purchase.
     */
    private HashMap<String, SkuDetails> skuDetailsById;

    /**
     * Receives the product query started by queryProducts(). On OK it indexes the results, shows
     * them, and then chains straight into queryInventory(), so owned purchases are looked up only
     * after the products have loaded. On failure it either recreates the activity or empties the
     * list and offers a retry of just the product query.
     */
    private final SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skus) {
            Log.d(TAG, "Query products finished.");

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Query products was successful.");

                // Rebuilt on each success, so a retried query replaces the previous map rather
                // than merging into it.
                skuDetailsById = new HashMap<>();
                for (SkuDetails skuDetails : skus) {
                    skuDetailsById.put(skuDetails.getSku(), skuDetails);
                }

                // show list of available products
                updateProductList(skus);

                // get owned products
                queryInventory();
            } else {
                // A disconnected service is not retried in place. Recreating the activity starts
                // again from connectBilling() with a new client.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    showError(getString(R.string.billing_products_error), RetryAction.RELOAD_ACTIVITY, null);
                } else {
                    Log.e(TAG, "Failed query products: code=" + result.getResponseCode() + " : " + result.getDebugMessage());
                    CrashLogger.recordTrimmedException("Failed to load products: code=" + result.getResponseCode(), result.getDebugMessage());

                    // show the error and allow retry
                    updateProductList(null);
                    showError(getString(R.string.billing_products_error), RetryAction.GET_PRODUCTS, null);
                }
            }
        }
    };

    /**
     * Receives the result of queryInventory(). An empty list only hides the progress dialog.
     * Otherwise the purchases go to processPurchases() with isInventory true, which sends each
     * valid one for server verification.
     */
    private final PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {

        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            Log.d(TAG, "Query purchases finished.");

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Query purchases was successful.");

                if (purchases.isEmpty()) {
                    // no need to report error, we will show remaining product UI
                    showProgress(false, null);
                } else {
                    // need to verify any existing purchases before showing full product UI
                    // this will handle purchase consumption and remaining products
                    processPurchases(purchases, true);
                }
            } else {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    showError(getString(R.string.billing_inventory_error), RetryAction.RELOAD_ACTIVITY, null);
                } else {
                    Log.e(TAG, "Failed to query purchases: code=" + result.getResponseCode() + " : " + result.getDebugMessage());
                    CrashLogger.recordTrimmedException("Failed to load purchases: code=" + result.getResponseCode(), result.getDebugMessage());

                    // show the error and allow retry
                    showError(getString(R.string.billing_inventory_error), RetryAction.GET_INVENTORY, null);
                }
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The progress dialog has to exist before connectBilling() runs, because that call shows it
     * first. It is made non-cancelable so the user cannot dismiss it while a billing step is in
     * progress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        connectBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog here keeps it from staying attached to the window of the destroyed
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (billingClient != null) {
            // unregister from service
            billingClient.endConnection();
            // Cleared after endConnection() so the old client is not used again. A recreate builds a fresh
            // one.
            billingClient = null;
        }
    }

    /**
     * EventBus posts a SubscriberExceptionEvent when one of this object's subscriber methods
     * throws. This handler forwards the throwable to CrashLogger.
     */
    public void onEvent(SubscriberExceptionEvent event) {
        CrashLogger.recordException(event.throwable);
    }

    /**
     * Handles the outcome of a flow launched by buyItem(). On OK the purchases go to
     * processPurchases() with isInventory false. ITEM_ALREADY_OWNED reloads the inventory so the
     * owned item is verified and consumed there. A disconnect requires recreating the activity.
     * Any other code shows an error without retry, and NETWORK_ERROR is the only such code kept
     * out of CrashLogger.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // called when the user has purchased something
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase successful.");

            processPurchases(purchases, false);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showProgress(false, null);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(TAG, "Failed to buy product - already owned");
            queryInventory();
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            showError(getString(R.string.billing_buy_error), RetryAction.RELOAD_ACTIVITY, null);
        } else {
            Log.e(TAG, "Failed to buy product: code=" + result.getResponseCode() + " : " + result.getDebugMessage());

            if (result.getResponseCode() != BillingClient.BillingResponseCode.NETWORK_ERROR) {
                CrashLogger.recordTrimmedException("Failed to buy product: code=" + result.getResponseCode(), result.getDebugMessage());
            }

            showError(getString(R.string.billing_buy_error), RetryAction.NONE, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registerSticky(this) call in onResume. Keep the two in step across pause and resume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky hands this subscriber the last PurchaseVerificationEvent still held as
        // sticky. A server answer posted while the activity was paused is therefore handled as
        // soon as it resumes.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Handles the server's verification answer on the main thread. A valid result is consumed,
     * tracked, and shown if credits were granted. An already processed or rejected result is only
     * consumed, which frees the product to be bought again without a success dialog. Any other
     * result offers a VERIFY retry for the same purchase. The sticky event is removed at the end
     * in every branch, so it is not delivered again on the next resume.
     */
    public void onEventMainThread(PurchaseVerificationEvent result) {
        // called when we have a response for a purchase validation
        Purchase purchase = (Purchase) result.getData();

        if (result.isValid()) {
            Log.i(TAG, "Purchase validated from server: " + purchase.getSkus());

            // consume it
            consumePurchase(purchase);

            // log the purchase event
            BillingAnalytics.trackPurchase(this, skuDetailsById.get(purchase.getSkus().get(0)), purchase);

            // show validation message
            int serverCredits = result.getCredits();
            // A credit count of zero or less skips the success dialog, but consumption has already
            // been started either way.
            if (serverCredits > 0) {
                showPurchaseSuccess(purchase, serverCredits);
            }
        }
        else if (result.isAlreadyProcessed() ||
                result.isRejected()) {
            consumePurchase(purchase);
        }
        else {
            Log.e(TAG, "Purchase verification failed from server: " + result.getMessage());

            // show error and allow retry
            showError(getString(R.string.billing_verify_error), RetryAction.VERIFY, purchase);
        }

        EventBus.getDefault().removeStickyEvent(result);
    }

    /**
     * Builds a new client with this activity as the purchase listener and pending purchases
     * enabled, then connects it. Only a successful setup starts queryProducts().
     * BILLING_UNAVAILABLE shows a message with no retry, while NETWORK_ERROR and other codes offer
     * to recreate the activity. Every failure also switches to the empty product view.
     */
    private void connectBilling() {
        showProgress(true, getString(R.string.billing_connecting));

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // once we are connected we can load our inventory
                    Log.d(TAG, "Successfully connected to Google Play billing.");
                    queryProducts();
                } else {
                    Log.e(TAG, "Unable to initialize billing: code=" + result.getResponseCode() + " : " + result.getDebugMessage());
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                        showError(getString(R.string.billing_network_error), RetryAction.RELOAD_ACTIVITY, null);
                    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        showError(getString(R.string.billing_version_error), RetryAction.NONE, null);
                    } else {
                        showError(getString(R.string.billing_generic_error), RetryAction.RELOAD_ACTIVITY, null);
                        CrashLogger.recordTrimmedException("Cannot init billing : code=" + result.getResponseCode(), result.getDebugMessage());
                    }

                    updateProductList(null);
                }
            }

            // Only logs here. Reconnection is handled by ProductClickListener, which calls
            // reconnectBilling() when a tap finds the client not ready.
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service disconnected");
            }
        });
    }

    /**
     * The dialog fragment is shown only while the activity is neither finishing nor destroyed.
     */
    private void showPurchaseSuccess(Purchase purchase, int serverCredits) {
        Log.i(TAG, "=== PURCHASED ===: sku=" + purchase.getSkus() + " serverCredits=" + serverCredits + " token=" + purchase.getPurchaseToken());

        if (!isFinishing() && !isDestroyed()) {
            DialogFragmentHelper.showDialogFragment(
                    this,
                    PurchaseSuccessDialogFragment.newInstance(serverCredits),
                    "BuyCreditsSuccessDialog");
        }
    }

    /**
     * Joins the fixed chunks into one string on every call. processPurchases() passes the result
     * to PurchaseVerifier together with each purchase's JSON and signature.
     */
    private String getPublicKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApNwUn");
        sb.append("uDcglGurWBZ9eOy64wtTzTcw+lIGzBejI4UpwzFlXn1kvsSQq");
        sb.append("09EUy8pgP9IHz3rwajEsBzLuerM3CB2OeIJ4K+4C73+pIr91G");
        sb.append("bsfqkKVXSEmPvef1JdxI9i0fGZUJJ76M1jqiPNhpgfHw78gdG");
        sb.append("83oed/E79rYDppkA6Bw0RHX69bdZG5eFD6YaBpre1pcgEUN9N");
        sb.append("6ZNYTpj/A3l+foT8G1I/XiNeGgTIeEHKHbt1boaHiyyeAfnQy");
        sb.append("OXTNWdBLTr6noPMo5K43sNnOWPLFiJTQyxYtcraMg0oBtRAeR");
        sb.append("EbL5cSRhnkpOyiPUTbx9TCh2kE/Gf7WZpPD9YzZyQowIDAQAB");

        return sb.toString();
    }

    /**
     * On OK the progress dialog stays shown, and onPurchasesUpdated() takes over once the flow reports back. Every
     * non-OK launch result, including a cancel, is recorded to CrashLogger.
     */
    final void buyItem(SkuDetails skuDetails) {
        Log.d(TAG, "Buying item: " + skuDetails.getSku());

        showProgress(true, getString(R.string.billing_progress_buy));

        // identify the buyer and server for this purchase
        String accountId = "u=" + Prefs.UserIdPrefs.getUserId(this) + ";s="
                + Prefs.ServerIdPrefs.getServerId(this);

        // Checkout is tracked before the launch, so it is recorded even when the launch result is
        // not OK.
        BillingAnalytics.trackBeginCheckout(this, skuDetails);

        // accountId is passed to setObfuscatedAccountId(); for user 42 on server 3 it reads "u=42;s=3".
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(accountId)
                .build();

        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            CrashLogger.recordTrimmedException("Buy Item failed. code=" + result.getResponseCode(), result.getDebugMessage());

            // These branches mirror onPurchasesUpdated() for failures reported at launch time. A
            // cancel only hides the progress dialog, and an owned item reloads the inventory so it
            // gets processed.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                showProgress(false, null);
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                queryInventory();
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                showError(getString(R.string.billing_buy_error), RetryAction.RELOAD_ACTIVITY, null);
            } else {
                Log.e(TAG, "Failed to buy product: code=" + result.getResponseCode() + " : " + result.getDebugMessage());
                showError(getString(R.string.billing_buy_error), RetryAction.NONE, null);
            }
        }
    }

    /**
     * Requests details for the fixed in-app product IDs, and the results arrive in
     * skuDetailsListener. If the client is not ready at this point, the error offers a full
     * recreate rather than a reconnect.
     */
    final void queryProducts() {
        Log.d(TAG, "Querying products...");

        showProgress(true, getString(R.string.billing_progress_products));

        List<String> skuList = new ArrayList<>();
        skuList.add("gc.1000");
        skuList.add("gc.2000");
        skuList.add("gc.5000");
        skuList.add("gc.10000");
        skuList.add("gc.25000");

        if (billingClient.isReady()) {
            SkuDetailsParams queryProductDetailsParams =
                    SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(skuList)
                    .build();

            billingClient.querySkuDetailsAsync(queryProductDetailsParams, skuDetailsListener);
        } else {
            showError(getString(R.string.billing_products_error), RetryAction.RELOAD_ACTIVITY, null);
        }
    }

    /**
     * Asks for the in-app purchases the user currently holds, with results going to
     * purchasesListener. It is called after the products load, after ITEM_ALREADY_OWNED, and from
     * a GET_INVENTORY retry.
     */
    final void queryInventory() {
        Log.d(TAG, "Querying inventory...");

        showProgress(true, getString(R.string.billing_progress_inventory));

        if (billingClient.isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesListener);
        } else {
            showError(getString(R.string.billing_inventory_error), RetryAction.RELOAD_ACTIVITY, null);
        }
    }

    /**
     * Only PURCHASED items whose signature passes PurchaseVerifier are sent to the server. A
     * signature mismatch is only logged. PENDING items are logged and not acted on here, and any
     * other state is reported to CrashLogger. isInventory marks purchases found by
     * queryInventory() rather than by a new flow, and only adds extra crash logging.
     */
    private void processPurchases(List<Purchase> purchases, boolean isInventory) {
        for (Purchase purchase : purchases) {
            // check to make sure purchase is in PURCHASED state
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // validate signature
                boolean verified = PurchaseVerifier.verifyPurchase(getPublicKey(),
                        purchase.getOriginalJson(), purchase.getSignature());

                if (verified) {
                    if (isInventory) {
                        Log.d(TAG, "We have bought credits which have not been processed yet: " + purchase.getSkus());
                        CrashLogger.logMessage(purchase.toString());
                        // Diff is in whole seconds: a purchase made 90500 ms ago logs "Diff: 90".
                        CrashLogger.logMessage("Purchase Time: " + purchase.getPurchaseTime() + " Now: " + System.currentTimeMillis()
                            + " Diff: " + (System.currentTimeMillis() - purchase.getPurchaseTime()) / 1000);
                        CrashLogger.recordTrimmedException("BuyCreditsActivity", "Verify old purchase " + purchase.getSkus());
                    }

                    // verify purchase with server
                    verifyPurchase(purchase);
                } else {
                    Log.d(TAG, "Purchase Signature mismatch.");
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "Received pending purchase of sku=" + purchase.getSkus());
            } else {
                Log.d(TAG, "Purchase state unknown: " + purchase.getPurchaseState());
                CrashLogger.recordTrimmedException("Unknown purchase state: "
                        + purchase.getPurchaseState(), purchase.toString());
            }
        }
    }

    /**
     * Consumes the purchase by its token so the same product can be bought again. The callback
     * hides the progress dialog, and a failure offers a CONSUME retry that carries the same
     * Purchase.
     */
    final void consumePurchase(Purchase purchase) {
        Log.d(TAG, "Starting consumption: " + purchase.getSkus());

        showProgress(true, getString(R.string.billing_progress_consume));

        // consume purchase to allow further purchases
        if (billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(consumeParams, (result, purchaseToken) -> {
                showProgress(false, null);

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Successfully consumed sku=" + purchase.getSkus());
                } else {
                    Log.e(TAG, "Failed to consume item: code=" + result.getResponseCode() + " : " + result.getDebugMessage());
                    CrashLogger.recordTrimmedException("Consume failed: code=" + result.getResponseCode(), result.getDebugMessage());

                    showError(getString(R.string.billing_consume_error), RetryAction.CONSUME, purchase);
                }

            });
        }
    }

    /**
     * Sends the purchase JSON, its signature and the Purchase object to the server. Nothing is
     * returned here; the answer comes back as a PurchaseVerificationEvent, and onEventMainThread()
     * reads a Purchase from that event's data.
     */
    final void verifyPurchase(Purchase purchase) {
        showProgress(true, getString(R.string.billing_progress_verifying));

        // send request to verify purchase - this will be processed and we will get a message with the response
        PushManager.getInstance().send(new GooglePurchaseRequest(
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase), new PurchaseResponse());

    }

    /**
     * Restarts the connection of the existing client without querying products again. On success
     * it only hides the progress dialog, so the user taps a product again to buy. A failure offers
     * another RECONNECT.
     */
    final void reconnectBilling() {
        showProgress(true, getString(R.string.billing_progress_reconnecting));

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                showProgress(false, null);

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    CrashLogger.recordTrimmedException("Reconnect failed: code=" + result.getResponseCode(), result.getDebugMessage());

                    // need to reconnect and retry
                    showError(getString(R.string.billing_reconnect_error), RetryAction.RECONNECT, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service disconnected");
            }
        });
    }

    /**
     * Posts to the UI thread because showProducts() changes views, and this is called from billing
     * callbacks.
     */
    private void updateProductList(List<SkuDetails> skus) {
        runOnUiThread(() -> {
            showProducts(skus, this);
        });
    }

    private void showError(String errorMessage, RetryAction action, Purchase purchase) {
        runOnUiThread(() -> {
            showErrorDialog(this, errorMessage, action, purchase);
        });
    }

    /**
     * A null or empty list shows the empty view. Otherwise the list is sorted in place with
     * PriceComparator, so 990000 micros comes before 4990000. The rows are then rebuilt after
     * removeAllViews(), so repeated loads do not add duplicates. Each row shows the description
     * and formatted price, and a tap on it buys that SKU.
     */
    private void showProducts(List<SkuDetails> skus, Activity activity) {
        View emptyView = findViewById(R.id.buy_credits_empty);

        if (skus == null || skus.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // update the list
            emptyView.setVisibility(View.GONE);

            // sort the list by price
            Collections.sort(skus, new PriceComparator(this));

            // create a list of buttons
            findViewById(R.id.buy_credits_scroll).setVisibility(View.VISIBLE);
            LinearLayout creditsLayout = findViewById(R.id.buy_credits_list);
            creditsLayout.removeAllViews();

            // now create buttons
            for (SkuDetails sku : skus) {
                View product = LayoutInflater.from(activity)
                        .inflate(R.layout.buy_credits_item,
                                creditsLayout, false);

                TextView nameView = product.findViewById(R.id.product_name);
                TextView costView = product.findViewById(R.id.product_cost);

                nameView.setText(sku.getDescription());
                costView.setText(sku.getPrice());

                // add order option
                product.setOnClickListener(new ProductClickListener(this, sku));

                // add to our view
                creditsLayout.addView(product);
            }
        }
    }

    /**
     * Names the step that the error dialog's retry button runs again through RetryClickListener.
     * NONE leaves the dialog with only an OK button.
     */
    enum RetryAction {
        NONE,
        RELOAD_ACTIVITY,
        RECONNECT,
        GET_PRODUCTS,
        GET_INVENTORY,
        VERIFY,
        CONSUME
    }

    /**
     * Dismisses the progress dialog first so it cannot cover the error, then shows the dialog only
     * while the activity is alive. OK simply closes the dialog, and Retry is set as the negative
     * button for any action other than NONE.
     */
    private void showErrorDialog(Activity activity, String errorMessage, RetryAction retryAction, Purchase purchase) {
        // need to show this on the UI thread
        progressDialog.dismiss();
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage);

            // add a red error icon
            Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_error_outline_white_24px);
            // SRC_ATOP paints red only where the drawable has pixels, keeping the icon's shape.
            icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

            // show the dialog
            builder.setIcon(icon);
            builder.setPositiveButton(R.string.ok, null);
            if (retryAction != RetryAction.NONE) {
                builder.setNegativeButton(R.string.retry, new RetryClickListener(this, activity, retryAction, purchase));
            }

            CrashLogger.logMessage("Dialog : BuyCreditsActivity");
            builder.show();
        }
    }

    /**
     * Toggles the single shared ProgressDialog. Calling it again while the dialog is shown only
     * changes the message, so successive steps reuse one dialog.
     */
    private void showProgress(boolean isVisible, String message) {
        runOnUiThread(() -> {
            if (isVisible) {
                progressDialog.setMessage(message);
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        });
    }
}
