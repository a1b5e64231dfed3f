/*
 * Base activity that runs a one-time in-app purchase from billing connection through backend
 * verification. purchaseProduct connects the billing client, checks for existing purchases, then
 * either asks the user about them or launches the billing flow for the SKU. handlePurchases
 * consumes each newly PURCHASED token, and onConsumeResponse queues a verification request whose
 * completion comes back as a local broadcast to purchaseReceiver. The static pendingPurchases and
 * consumedTokens sets, keyed by purchase token, keep one token from being consumed or verified
 * twice. Dialogs that arrive while the activity is paused are kept in purchaseProcessed and
 * pendingErrorText, saved across recreation and replayed in onResume.
 */
package app.purchase;

import ui.themed.ThemedActivity;

import app.core.SettingsStore;

import billing.BillingClientListener;

import app.broadcast.LocalBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.PurchaseVerifyTask;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class PurchaseActivity extends ThemedActivity implements BillingClientListener, PurchasesUpdatedListener, ConsumeResponseListener, MessageDialogFragment.DialogListener {

    private static final String TAG = PurchaseActivity.class.getSimpleName();
    /**
     * Set when a successful verification arrives while paused; onResume shows the processed dialog
     * and clears it.
     */
    private boolean purchaseProcessed;
    /**
     * Error message held while paused; onResume shows it ahead of everything else and clears it.
     */
    private String pendingErrorText;

    /**
     * Held together with billingResult while the previous-purchases dialog is open;
     * onPositiveClicked replays both and clears them.
     */
    private List previousPurchases;
    private BillingClient billingClient;
    private BillingResult billingResult;

    /**
     * Maps purchase token to Purchase. An entry is added just before consumeAsync and removed when
     * the backend result broadcast arrives. Because the map is static, it outlives a recreated
     * activity.
     */
    private static final HashMap pendingPurchases = new HashMap<>();
    /**
     * Tokens whose consume response has already started verification, so a repeated consume
     * callback cannot queue a second request.
     */
    private static final HashSet consumedTokens = new HashSet<>();

    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the completion of a purchase-processing request is handled; other backend
            // completions on the same action are ignored.
            if (intent.getAction() != null && "karttaselain_backend_request_complete".equals(intent.getAction()) && "request_process_purchase".equals(intent.getStringExtra("extra_tag"))) {
                PurchaseVerifyTask request = (PurchaseVerifyTask) intent.getSerializableExtra("extra_request");
                BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

                // Settings and the entered subscription token are stored first, because the
                // processed dialog reads the token and expiration date back from SettingsStore.
                if (result == BackendResult.Success) {
                    SettingsStore.updateCoreSettings(PurchaseActivity.this, request.getSettings().toString());
                    SettingsStore.setEnteredSubscriptionToken(PurchaseActivity.this, request.getSubscriptionToken());
                    showPurchaseProcessedDialog();
                } else {
                    showRequestError(result);
                }

                // Both sets drop the token whatever the result, so a later inventory query
                // returning the same token could consume it again.
                PurchaseActivity.pendingPurchases.remove(request.getPurchaseToken());
                PurchaseActivity.consumedTokens.remove(request.getPurchaseToken());
                KarttaselainCoreDialogActivity.sendDismissBroadcast(PurchaseActivity.this, PurchaseActivity.DIALOG_TAG_PROCESSING_PURCHASE);
            }
        }
    };

    public static final String DIALOG_TAG_PREVIOUS_PURCHASES = "dialog_previous_purchases_exist";

    private static final String DIALOG_TAG_PROCESSING_PURCHASE = "dialog_processing_purchase";
    private static final String DIALOG_TAG_PURCHASE_FAILED = "dialog_purchace_failed";
    private static final String DIALOG_TAG_PURCHASE_PROCESSED = "dialog_purchase_processed";

    private static final String SAVED_STATE_PURCHASE_PROCESSED = "isPurchaseProcessed";
    private static final String SAVED_STATE_ERROR_TEXT = "purchaseErrorText";

    /**
     * Runs the callback only when setup returns response code 0 (OK). On failure it dismisses the
     * progress dialog and shows an error only when asked: the quiet inventory check from onResume
     * passes false, and the user-started purchase passes true.
     */
    private void connectBilling(boolean showErrorDialog, Callback2 callback) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {

                if (result.getResponseCode() == 0) {
                    Log.d(TAG, "Billing client connected successfully");
                    callback.run();
                } else {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result.getDebugMessage());
                    KarttaselainCoreDialogActivity.sendDismissBroadcast(PurchaseActivity.this, DIALOG_TAG_PROCESSING_PURCHASE);

                    if (showErrorDialog) {
                        KarttaselainCoreDialogActivity.startMessageDialog(PurchaseActivity.this, DIALOG_TAG_PURCHASE_FAILED,
                                PurchaseActivity.this.getString(R.string.error_purchase_not_available),
                                PurchaseActivity.this.getString(R.string.close));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // no reconnect handling
            }
        });
    }

    private void connectAndQueryInventory() {
        // Quiet check on resume for purchases left unconsumed; results go through handlePurchases
        // like a normal purchase update.
        connectBilling(false, this::queryInappSkus);
    }

    private void queryInappSkus() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::handlePurchases);
    }

    /**
     * Only the first SkuDetails is used; onPurchasesQueried asks for details of exactly one SKU.
     */
    private void onSkuDetailsLoaded(BillingResult billingResult, List skuDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            Log.d(TAG, "Query inventory was successful.");

            SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            billingClient.launchBillingFlow(PurchaseActivity.this, params);
        } else {
            // Handle failure to query inventory.
            Log.d(TAG, "Error querying inventory: " + billingResult.getDebugMessage());
            billingClient.endConnection();
            KarttaselainCoreDialogActivity.sendDismissBroadcast(PurchaseActivity.this, DIALOG_TAG_PROCESSING_PURCHASE);

            // A user cancellation only closes the progress dialog; other failures also show an
            // error.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                KarttaselainCoreDialogActivity.startMessageDialog(PurchaseActivity.this, DIALOG_TAG_PURCHASE_FAILED,
                        getString(R.string.error_purchase_failed),
                        getString(R.string.close));
            }
        }
    }

    /**
     * A non-OK query result ends the flow here with no dialog. If any purchase is PURCHASED the
     * user gets an info dialog instead of a new billing flow; for example, a list of one PENDING
     * and one PURCHASED purchase still counts as active.
     */
    private void onPurchasesQueried(String sku, BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == 0) {
            boolean hasActivePurchases = false;

            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    hasActivePurchases = true;
                }
            }

            if (hasActivePurchases) {

                // Kept until the user confirms the dialog, so onPositiveClicked can hand them to
                // handlePurchases.
                this.previousPurchases = purchases;
                this.billingResult = billingResult;

                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                        DIALOG_TAG_PREVIOUS_PURCHASES,
                        null,
                        null,
                        null,
                        getString(R.string.previous_purchases_info),
                        getString(R.string.close), null, null, null, false,
                        false);

            } else {
                // Details are requested for just the SKU being bought, as an in-app product.
                List skuList = new ArrayList<>();
                skuList.add(sku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(params.build(), (billingResult1, skuDetailsList) -> onSkuDetailsLoaded(billingResult1, skuDetailsList));
            }
        }
    }

    private void queryPurchasesFor(String sku) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> onPurchasesQueried(sku, billingResult1, list));
    }

    private void showPurchaseProcessedDialog() {
        // While paused the dialog is deferred through purchaseProcessed, which onResume checks.
        if (!paused) {
            // The pattern gives day and month without leading zeros and a four-digit year.
            SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");

            String content = String.format(getString(R.string.purchase_processed_text),
                    format.format(SettingsStore.getSubscriptionExpirationDate(this)),
                    SettingsStore.getEnteredSubscriptionToken(this));

            // When an auth token is stored, the auth variant replaces the default text; both take
            // the same date and token arguments.
            if (SettingsStore.hasAuthToken(this)) {
                content = String.format(getString(R.string.purchase_processed_auth_text),
                        format.format(SettingsStore.getSubscriptionExpirationDate(this)),
                        SettingsStore.getEnteredSubscriptionToken(this));
            }

            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), DIALOG_TAG_PURCHASE_PROCESSED, content, getString(R.string.close), null);
        } else {
            // shown from onResume once the activity is visible again
            purchaseProcessed = true;
        }
    }

    private void showRequestError(BackendResult result) {
        // An outdated app marks an update as required and finishes, but the error text below is
        // still looked up and shown or deferred.
        if (result.equals(BackendResult.TooOldApplicationVersion)) {
            SettingsStore.setApplicationUpdateRequired(this, Boolean.TRUE);
            finish();
        }

        String message = result.getErrorDescription(this);
        // A result without a description shows nothing.
        if (message != null) {
            if (!paused) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), DIALOG_TAG_PURCHASE_FAILED, message, getString(R.string.close), null);
            } else {
                pendingErrorText = message;

            }
        }
    }

    @Override
    public void onPositiveClicked(String tag, String text, String value) {
        // Only the previous-purchases dialog acts here: its stored purchases are replayed through
        // handlePurchases so they are consumed, and then the fields are cleared.
        if (DIALOG_TAG_PREVIOUS_PURCHASES.equals(tag)) {
            handlePurchases(billingResult, previousPurchases);
            previousPurchases = null;
            billingResult = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        handlePurchases(billingResult, purchases);
    }

    @Override
    public void handlePurchases(BillingResult billingResult, List purchases) {
        // While paused the whole call is ignored; unconsumed purchases are picked up again by the
        // inventory query that onResume starts.
        if (!paused) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    boolean consumed = false;
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        // Tokens already pending are skipped, and so are purchases not yet in the
                        // PURCHASED state.
                        if (!pendingPurchases.containsKey(purchase.getPurchaseToken()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            // Stored before consumeAsync so onConsumeResponse can find the
                            // purchase by its token.
                            pendingPurchases.put(purchase.getPurchaseToken(), purchase);
                            billingClient.consumeAsync(consumeParams, this);
                            consumed = true;
                        }
                    }
                    // One progress dialog is shown even when several purchases are consumed in one
                    // call.
                    if (consumed) {
                        KarttaselainCoreDialogActivity.startProgressDialog(PurchaseActivity.this, DIALOG_TAG_PROCESSING_PURCHASE, getString(R.string.purchase_process_text), null, null);
                    }
                }
            } else {
                // Handle error
                Log.d(TAG, "Error purchasing: " + billingResult.getDebugMessage());
                KarttaselainCoreDialogActivity.sendDismissBroadcast(PurchaseActivity.this, DIALOG_TAG_PROCESSING_PURCHASE);
                // A disconnected service gets the not-available message, a cancellation gets none,
                // and any other error gets the invalid-purchase message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    KarttaselainCoreDialogActivity.startMessageDialog(PurchaseActivity.this, DIALOG_TAG_PURCHASE_FAILED,
                            getString(R.string.error_purchase_not_available),
                            getString(R.string.close));
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    KarttaselainCoreDialogActivity.startMessageDialog(PurchaseActivity.this, DIALOG_TAG_PURCHASE_FAILED,
                            getString(R.string.error_purchase_failed_invalid),
                            getString(R.string.close));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores deferred dialogs saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            purchaseProcessed = savedInstanceState.getBoolean(SAVED_STATE_PURCHASE_PROCESSED);
            pendingErrorText = savedInstanceState.getString(SAVED_STATE_ERROR_TEXT);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("karttaselain_backend_request_complete");

        // Registered for the activity's whole life and unregistered in onDestroy, so results
        // arrive even while paused.
        LocalBroadcast.getInstance(this).registerReceiver(purchaseReceiver, intentFilter);

        // The activity is the purchase listener, which routes billing-flow results to
        // onPurchasesUpdated; pending purchases are enabled, and handlePurchases skips them until
        // they become PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance(this).unregisterReceiver(purchaseReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only one action runs per resume: a deferred error first, then a deferred success,
        // otherwise the quiet inventory check.
        if (!TextUtils.isEmpty(pendingErrorText)) {
            KarttaselainCoreDialogActivity.sendDismissBroadcast(this, DIALOG_TAG_PROCESSING_PURCHASE);
            KarttaselainCoreDialogActivity.startMessageDialog(this, DIALOG_TAG_PURCHASE_FAILED, pendingErrorText, getString(R.string.close));
        } else if (purchaseProcessed) {
            KarttaselainCoreDialogActivity.sendDismissBroadcast(this, DIALOG_TAG_PROCESSING_PURCHASE);
            showPurchaseProcessedDialog();
        } else {
            connectAndQueryInventory();
        }

        // Cleared after either branch so a deferred dialog is replayed only once.
        pendingErrorText = null;
        purchaseProcessed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so deferred dialogs survive activity recreation.
        outState.putBoolean(SAVED_STATE_PURCHASE_PROCESSED, purchaseProcessed);
        outState.putString(SAVED_STATE_ERROR_TEXT, pendingErrorText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Entry point for subclasses; here the error dialog is shown if billing cannot connect.
     */
    protected void purchaseProduct(String sku) {
        connectBilling(true, () -> queryPurchasesFor(sku));
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        Log.d(TAG, "Purchase consumption finished");
        // No entry exists for a token that handlePurchases did not pass to consumeAsync.
        Purchase purchase = (Purchase) pendingPurchases.get(purchaseToken);

        // Needs a pending purchase, a token not yet handled and at least one SKU. The token is
        // marked as handled before the result is checked, so after a failed consume it stays in
        // both sets and handlePurchases skips it.
        if (purchase != null && !consumedTokens.contains(purchaseToken) && purchase.getSkus().size() > 0) {
            consumedTokens.add(purchaseToken);

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // The verification task carries the active subscription token, the first SKU, the
                // purchase token and the stored coupon code; its result returns to
                // purchaseReceiver under the request_process_purchase tag.
                String token = SettingsStore.getActiveSubscriptionToken(this);
                String sku = (String) purchase.getSkus().get(0);
                String couponCode = SettingsStore.getCouponCode(this);

                KarttaselainBackendRequestIntentService.enqueueRequest(this, "request_process_purchase",
                        new PurchaseVerifyTask(token, sku, purchaseToken, couponCode));

            } else {
                KarttaselainCoreDialogActivity.sendDismissBroadcast(PurchaseActivity.this, DIALOG_TAG_PROCESSING_PURCHASE);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    KarttaselainCoreDialogActivity.startMessageDialog(PurchaseActivity.this, DIALOG_TAG_PURCHASE_FAILED,
                            getString(R.string.error_purchase_failed_uncomplete),
                            getString(R.string.close));
                }
            }
        }
        Log.d(TAG, "End consumption flow.");
    }

    /**
     * No-argument step that connectBilling runs once the billing connection is set up.
     */
    interface Callback2 {
        void run();
    }
}
