/*
 * Shows the user's subscription state on one screen and lets them buy a plan, enter an activation
 * code or clear an activated one. onCreate builds the layout, fills every section from
 * SettingsStore through updateViews, registers a local broadcast receiver and asks for a settings
 * sync. Each backend action (activating a code, refreshing status, fetching coupon info) enqueues
 * a tagged request with KarttaselainBackendRequestIntentService, usually behind a progress dialog.
 * The completion broadcast comes back through requestReceiver to handleResult, which routes on the
 * request tag, writes results into SettingsStore and redraws with updateViews. Dialog button
 * presses return through the MessageDialogFragment listener methods, keyed by dialog tag.
 */
package com.melletor.karttaselain.ui.license;


import app.purchase.PurchaseActivity;

import app.core.SettingsStore;

import subscription.SubscriptionStatus;

import app.broadcast.LocalBroadcast;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.CouponCodeInfoRequest;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.sync.SyncDownloader;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncRequest;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchasing itself is inherited from PurchaseActivity; this class supplies the screen, the code
 * entry and the backend result handling.
 */
public class LicenseActivity extends PurchaseActivity implements MessageDialogFragment.DialogListener {
    private static final String TAG2 = LicenseActivity.class.getSimpleName();

    /**
     * Emptied and refilled with the inflated plan item on every updateViews call.
     */
    LinearLayout plansContainer;

    /**
     * These fields point into the list item inflated by the latest updateViews call and are
     * reassigned each time, so the coupon branch of handleResult updates whichever item was
     * inflated last.
     */
    LinearLayout planButtonsLayout;
    LinearLayout couponProgressLayout;
    LinearLayout couponResultLayout;
    TextView couponResultText;

    LinearLayout couponCodeLayout;
    TextView couponCodeText;

    /**
     * One purchasable plan read from a product's "items" entry; price and months only feed the
     * button label, and productId is what gets purchased.
     */
    private class ProductOption {
        String productId;
        String price;
        int months;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow delivers android.R.id.home, which onOptionsItemSelected turns into
        // finish().
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_license);

        plansContainer = findViewById(R.id.plans_container);

        Button activateButton = findViewById(R.id.activate_button);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateCode();
            }
        });

        EditText codeText = findViewById(R.id.activate_code_text);
        // Uppercases while typing; activateCode still uppercases and strips the text itself, so
        // pasted or filtered input ends up the same.
        codeText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // Draws the cached state before any sync result arrives, so the screen is filled right
        // away.
        updateViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("karttaselain_backend_request_complete");
        intentFilter.addAction("broadcast_sync_succeeded");
        intentFilter.addAction("broadcast_settings_sync_succeeded");
        intentFilter.addAction("CLOUD_SETTINGS_CHANGED");
        intentFilter.addAction("coupon_code_changed");

        LocalBroadcast localBroadcast = LocalBroadcast.getInstance(this);
        // Registered on the local broadcast singleton, so it must be unregistered in onDestroy or
        // the singleton keeps a reference to this activity.
        localBroadcast.registerReceiver(requestReceiver, intentFilter);

        // A finished settings sync reaches requestReceiver as CLOUD_SETTINGS_CHANGED, which
        // redraws the screen with the fresh values.
        SyncHelper.requestSettingsSync(this);
    }

    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped before the switch, which would otherwise fail
            // on a null string.
            if (action == null) return;
            // Only three actions get a case here; any other action in the filter leaves the screen
            // untouched.
            switch(action) {
                case "karttaselain_backend_request_complete":
                    handleResult(context, intent);
                    break;
                case "CLOUD_SETTINGS_CHANGED":
                    updateViews();
                    // Redraws from the changed settings and then asks for one more settings sync.
                    SyncHelper.requestSettingsSync(context);
                    break;
                case "coupon_code_changed":
                    updateViews();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcast localBroadcast = LocalBroadcast.getInstance(this);
        // Pairs with the registration in onCreate.
        localBroadcast.unregisterReceiver(requestReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Finishes the screen, but the item still goes on to the parent's handler.
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void onPlanClicked(ProductOption option, View clickedButton) {
        // Only the product id is passed to the parent's purchaseProduct; the outcome comes back as
        // a "request_process_purchase" result that only redraws the screen.
        purchaseProduct(option.productId);
    }

    /**
     * Hides the keyboard, shows a progress dialog and asks the backend for the current
     * subscription status; the refresh branch of handleResult removes the dialog and redraws.
     */
    private void refreshSubscriptionStatus() {
        InputMethodManager inputManager = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // This tag must match the one removed in the refresh branch of handleResult, or the
        // progress dialog stays up.
        MessageDialogFragment.showDialogWithOptions(this.getSupportFragmentManager(), "dialog_refreshing_subscription_status",
                null, null, null, getString(R.string.progress_refreshing_subscription_status),
                null, null, null, null, true, false);

        KarttaselainBackendRequestIntentService.enqueueRequest(this,
                "request_refresh_subscription_status", new com.melletor.karttaselaincore.sync.SyncRequest(true));
    }

    /**
     * Cleans the typed code, rejects empty or short ones with a dialog and sends the rest to the
     * backend. Example: " ab-12 cd3 " becomes "AB-12 CD3", then "AB-12CD3" without spaces, then
     * "AB12CD3" with only letters and digits, seven characters, so it is sent.
     */
    private void activateCode() {
        EditText codeText = findViewById(R.id.activate_code_text);
        String code = codeText.getText().toString();
        code = code.toUpperCase();
        code = code.replaceAll("\\s+", "");
        code = code.replaceAll("[^a-zA-Z0-9]+", "");

        // Catches input that is empty or has no letters or digits, such as "--", which the
        // replacements above reduce to "".
        if (TextUtils.isEmpty(code)) {
            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_purchace_failed",
                    getString(R.string.activate_code_none_entered), getString(R.string.dialog_ok), null);

            return;
        }

        // Length counts after cleaning: "AB1-2" becomes "AB12", four characters, and is rejected.
        if (code.length() < 6) {
            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_purchace_failed",
                    getString(R.string.activate_code_too_short), getString(R.string.dialog_ok), null);

            return;
        }

        // Hides the keyboard so the progress dialog is not covered and the field stops taking
        // input.
        InputMethodManager inputManager = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // The activation branch of handleResult removes this dialog by its tag and then reuses the
        // tag for the result dialog.
        MessageDialogFragment.showDialogWithOptions(this.getSupportFragmentManager(), "dialog_activating_code",
                null, null, null, getString(R.string.progress_activating_code),
                null, null, null, null, true, false);

        KarttaselainBackendRequestIntentService.enqueueRequest(this,
                "request_process_activation_code", new com.melletor.karttaselaincore.sync.SyncRequest(code));
    }

    /**
     * Routes a backend completion by its "extra_tag"; a tag matching none of the four branches
     * leaves the screen unchanged.
     */
    private void handleResult(Context context, Intent intent) {
        String tag = intent.getStringExtra("extra_tag");
        // A finished purchase only needs a redraw, since the stored subscription values are read
        // again in updateViews.
        if ("request_process_purchase".equals(tag)) {
            updateViews();
        }
        else if ("request_get_coupon_code_info".equals(tag)) {
            // Success shows the coupon description and expiry; CouponCodeNotValid forgets the
            // stored code; any other result shows a general error. Each case then swaps the
            // spinner back for the plan buttons.
            CouponCodeInfoRequest request = (CouponCodeInfoRequest)intent.getSerializableExtra("extra_request");
            BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");

            if (result.equals(BackendResult.Success)) {
                Date expirationDate = new Date(request.getCouponInfo().expiration_date);

                String expireText = getString(R.string.dialog_coupon_code_success_text, request.getCouponInfo().coupon_description,
                        app.ui.dialog.DialogUtils.formatDateTime(expirationDate, false));

                couponResultText.setText(expireText);
                couponResultLayout.setVisibility(View.VISIBLE);
            }
            else if (result.equals(BackendResult.CouponCodeNotValid)) {
                // With no stored coupon code, later updateViews calls skip the coupon query and
                // show the plan buttons directly.
                SettingsStore.setCouponCode(this, null);
                couponResultLayout.setVisibility(View.GONE);
            }
            else {
                couponResultText.setText(R.string.dialog_coupon_code_error_text);
                couponResultLayout.setVisibility(View.VISIBLE);
            }

            // Same promo text rule as the no-coupon branch of updateViews: shown only when the
            // stored text is not empty.
            if (!SettingsStore.getSubscriptionPromoText(this).isEmpty()){
                couponCodeText.setText(SettingsStore.getSubscriptionPromoText(this));
                couponCodeLayout.setVisibility(View.VISIBLE);
            }else{
                couponCodeLayout.setVisibility(View.GONE);
            }
            // Undoes the state updateViews set while the coupon query was running.
            couponProgressLayout.setVisibility(View.GONE);
            planButtonsLayout.setVisibility(View.VISIBLE);
        }
        else if ("request_process_activation_code".equals(tag)) {
            SyncRequest request = (SyncRequest)intent.getSerializableExtra("extra_request");
            BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");

            // The progress dialog is removed for every result, but only a successful request goes
            // on to show a result dialog.
            MessageDialogFragment.removeDialog(this.getSupportFragmentManager(), "dialog_activating_code");

            String currentActivationCode = request.getToken();

            if (result.equals(BackendResult.Success)) {
                // Response data is stored first, so the status read next and the redraw below see
                // the new values.
                SyncDownloader.parseSyncData(this, request.getResponseBody());

                SubscriptionStatus subscriptionStatus = request.getSubscriptionStatus();

                // On a valid code the token is saved as the entered one, the "attached to another
                // account" flag is reset and the input field is emptied.
                if (subscriptionStatus.equals(SubscriptionStatus.valid)) {
                    SettingsStore.setEnteredSubscriptionToken(this, currentActivationCode);
                    SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(this, false);

                    Log.d(TAG2, "Successfully activated subsription code");
                    EditText codeText = findViewById(R.id.activate_code_text);
                    codeText.setText("");
                    codeText.clearFocus();
                }
                else {
                    Log.d(TAG2, "Failed to activate subsription code : " + subscriptionStatus.toString());

                    // The stored token is dropped only when it is the same code that just failed,
                    // so a different code activated earlier is kept.
                    if (currentActivationCode.equals(SettingsStore.getEnteredSubscriptionToken(this))) {
                        SettingsStore.setEnteredSubscriptionToken(this, null);
                    }

                    SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(this, false);
                }

                updateViews();

                // The status description is shown under the same tag the progress dialog had,
                // which was removed above.
                MessageDialogFragment.showTextDialog(this.getSupportFragmentManager(), "dialog_activating_code",
                        subscriptionStatus.getDescription(this), getString(R.string.dialog_ok), null);
            }
        }
        else if ("request_refresh_subscription_status".equals(tag)) {
            SyncRequest request = (SyncRequest)intent.getSerializableExtra("extra_request");
            BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");

            // Removes the dialog shown by refreshSubscriptionStatus.
            MessageDialogFragment.removeDialog(this.getSupportFragmentManager(), "dialog_refreshing_subscription_status");

            if (result.equals(BackendResult.Success)) {
                SyncDownloader.parseSyncData(this, request.getResponseBody());

                updateViews();
            }
            else {
                Log.d(TAG2, "Failed to refresh subscription status. Request failed.");

                // On failure the backend's error description is shown, and the stored settings
                // stay as they were.
                MessageDialogFragment.showTextDialog(this.getSupportFragmentManager(), "dialog_refreshing_subscription_status",
                        result.getErrorDescription(this), getString(R.string.dialog_close), null);
            }

            // Sent after both success and failure.
            Intent broadcast = new Intent("license_cleared");
            LocalBroadcast.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Rebuilds the whole screen from SettingsStore and can run many times: click listeners are set
     * again, shared views are reset first, and plansContainer is emptied before the plan item is
     * added again.
     */
    private void updateViews() {
        SettingsStore.getActiveSubscriptionToken(this);

        String subscriptionType = SettingsStore.getSubscriptionType(this);
        String status = SettingsStore.getSubscriptionStatus(this);

        Date expirationDate = SettingsStore.getSubscriptionExpirationDate(this);
        String extendedSubscriptionDeviceCount = SettingsStore.getExtendedSubscriptionDeviceCountExceeded(this);

        boolean hasValidSubscription = SettingsStore.isSubscriptionValid(this);

        // Without an auth token the user is asked to enter an email; with a token but an
        // unconfirmed email, the confirm section is shown instead.
        View enterEmailLayout = findViewById(R.id.enter_email_layout);
        if (SettingsStore.hasAuthToken(this))
            enterEmailLayout.setVisibility(View.GONE);
        else
            enterEmailLayout.setVisibility(View.VISIBLE);

        View confirmEmailLayout = findViewById(R.id.confirm_email_layout);
        if (SettingsStore.hasAuthToken(this) && !SettingsStore.getEmailConfirmed(this))
            confirmEmailLayout.setVisibility(View.VISIBLE);
        else
            confirmEmailLayout.setVisibility(View.GONE);

        View enterEmailButton = findViewById(R.id.enter_email_button);
        enterEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LicenseActivity.this, LoginActivity.class));
            }
        });

        View reSendConfirmationEmailButton = findViewById(R.id.resend_confirmation_email_button);
        reSendConfirmationEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showSyncConfirmDialog(LicenseActivity.this, "dialog_resend_email_confirmation");
            }
        });

        TextView subscriptionTypeText = findViewById(R.id.subscription_type_text);
        TextView subscriptionErrorText = findViewById(R.id.subscription_status_text);
        // The error text and its click listener carry over between calls, so both are reset before
        // one of the cases below sets them again.
        subscriptionErrorText.setVisibility(View.GONE);
        subscriptionTypeText.setOnClickListener(null);

        if (hasValidSubscription) {
            // Plus and organization subscriptions both show the plus label; any other type with a
            // valid subscription shows the trial label.
            if ("plus".equals(subscriptionType) || "organization".equals(subscriptionType)) {
                subscriptionTypeText.setText(getString(R.string.subscription_type_plus));
            }
            else {
                subscriptionTypeText.setText(getString(R.string.subscription_type_trial));
            }
        }
        else {
            subscriptionTypeText.setText(getString(R.string.license_no_license));
        }

        // Only the first matching case shows: the device limit first, then a token attached to
        // another account while logged out, then an expired subscription with a known date.
        if (!hasValidSubscription && !TextUtils.isEmpty(extendedSubscriptionDeviceCount)) {
            subscriptionErrorText.setText(getString(R.string.extended_device_count_reached));
            subscriptionErrorText.setVisibility(View.VISIBLE);
            subscriptionErrorText.setOnClickListener(subscriptionInfoClickListener);
        }
        else if (!SettingsStore.hasAuthToken(this) && SettingsStore.isSubscriptionTokenAttachedToAnotherAccount(this)) {
            subscriptionErrorText.setText(getString(R.string.subscription_token_attached_to_another_account));
            subscriptionErrorText.setVisibility(View.VISIBLE);

            subscriptionErrorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(LicenseActivity.this, LoginActivity.class));
                }
            });
        }
        else if ("expired".equals(status) && expirationDate != null) {
            subscriptionErrorText.setVisibility(View.VISIBLE);
            // The date shows as two-digit day, two-digit month and four-digit year, separated by
            // dots.
            subscriptionErrorText.setText(getString(R.string.subscription_expired_with_date, new SimpleDateFormat("dd.MM.yyyy").format(expirationDate)));
        }

        TextView activeText = findViewById(R.id.subscription_active_text);
        activeText.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        // The trial type wins over a "valid" status here; the expiry check further down can hide
        // this text again.
        if ("trial".equals(subscriptionType)) {
            activeText.setText(getString(R.string.subscription_trial_active));
            activeText.setVisibility(View.VISIBLE);
        }
        else if ("valid".equals(status)) {
            activeText.setText(getString(R.string.subscriptions_active));
            activeText.setVisibility(View.VISIBLE);
        }
        else {
            activeText.setVisibility(View.GONE);
        }

        TextView activateCodeText = findViewById(R.id.activate_code_token_text);
        Button clearCodeButton = findViewById(R.id.clear_activation_code);

        String enteredToken = SettingsStore.getEnteredSubscriptionToken(this);

        // Tokens starting with "ANDROID_STARTER" are hidden together with the clear button, the
        // same as having no token.
        if (TextUtils.isEmpty(enteredToken) || enteredToken.startsWith("ANDROID_STARTER")) {
            activateCodeText.setVisibility(View.GONE);
            clearCodeButton.setVisibility(View.GONE);
        }
        else {
            activateCodeText.setVisibility(View.VISIBLE);
            clearCodeButton.setVisibility(View.VISIBLE);

            activateCodeText.setText(String.format(getString(R.string.activated_code_format), enteredToken));

            clearCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Confirming this dialog reaches onPositiveClicked with the
                    // "dialog_confirm_clear_subscription" tag.
                    MessageDialogFragment.showTextDialog(LicenseActivity.this.getSupportFragmentManager(), "dialog_confirm_clear_subscription",
                            getString(R.string.clear_activation_code_warning), getString(R.string.clear_activation_code_confirm), getString(R.string.dialog_cancel));
                }
            });
        }

        TextView subscriptionExpiryText = findViewById(R.id.subscription_expiry_text);
        // Without an expiration date or a valid subscription, both the expiry and the active text
        // are hidden, even if the active text was shown above.
        if (expirationDate != null && hasValidSubscription) {
            subscriptionExpiryText.setVisibility(View.VISIBLE);
            subscriptionExpiryText.setText(new SimpleDateFormat("dd.MM.yyyy").format(expirationDate));
        }
        else {
            subscriptionExpiryText.setVisibility(View.GONE);
            activeText.setVisibility(View.GONE);
        }

        // A new item is inflated with no parent on each call, and the coupon and plan fields below
        // are pointed at it.
        View itemView = LayoutInflater.from(this).inflate(R.layout.license_list_item, null);

        planButtonsLayout = itemView.findViewById(R.id.plan_buttons_layout);
        couponProgressLayout = itemView.findViewById(R.id.coupon_progress_layout);
        couponResultLayout = itemView.findViewById(R.id.coupon_result_view);
        couponResultText = itemView.findViewById(R.id.coupon_result_text);
        couponCodeLayout = itemView.findViewById(R.id.coupon_code_layout);
        couponCodeText = itemView.findViewById(R.id.coupon_code_text);
        couponCodeLayout.setVisibility(View.GONE);
        couponResultLayout.setVisibility(View.GONE);

        // With a stored coupon code the plan buttons wait behind a spinner until the coupon branch
        // of handleResult reports back.
        if (SettingsStore.getCouponCode(this) != null) {
            couponProgressLayout.setVisibility(View.VISIBLE);
            planButtonsLayout.setVisibility(View.GONE);

            KarttaselainBackendRequestIntentService.enqueueRequest(this,
                    "request_get_coupon_code_info", new CouponCodeInfoRequest(SettingsStore.getCouponCode(this)));
        }
        else {
            if (!SettingsStore.getSubscriptionPromoText(this).isEmpty()){
                couponCodeText.setText(SettingsStore.getSubscriptionPromoText(this));
                couponCodeLayout.setVisibility(View.VISIBLE);
            }else{
                couponCodeLayout.setVisibility(View.GONE);
            }
            couponProgressLayout.setVisibility(View.GONE);
            planButtonsLayout.setVisibility(View.VISIBLE);
        }

        plansContainer.removeAllViews();

        try {
            JSONArray products = SettingsStore.getInAppProductsList(this);

            // The language code picks localized keys such as "title_" plus the code, falling back
            // to the plain "title" and "description" keys.
            String lang1 = getResources().getConfiguration().locale.getLanguage();

            for (int i = 0; i < products.length(); ++i) {
                JSONObject product = products.getJSONObject(i);

                TextView titleText = itemView.findViewById(R.id.license_title_text);

                String title;
                if (product.has("title_" + lang1))
                    title = product.getString("title_" + lang1);
                else title = product.getString("title");

                // Holders of a valid non-trial subscription see "extend" wording; everyone else
                // sees "buy".
                if (SettingsStore.isSubscriptionValid(this) && !"trial".equals(subscriptionType))
                    titleText.setText(String.format(getString(R.string.subscription_extend), title));
                else
                    titleText.setText(String.format(getString(R.string.subscription_buy), title));

                TextView featureText = itemView.findViewById(R.id.license_text);
                String text;

                if (product.has("description_" + lang1))
                    text = product.getString("description_" + lang1);
                else text = product.getString("description");


                String detailsText;

                // Details are built by appending string resources to the product text and shown as
                // HTML with LinkMovementMethod, so any links in them can be tapped.
                if (SettingsStore.isSubscriptionValid(this)) {
                    if ("organization".equals(subscriptionType))
                        detailsText = text + getString(R.string.organization_details);
                    else if ("trial".equals(subscriptionType))
                        detailsText = text + getString(R.string.license_details_trial) + " " + getString(R.string.subscription_title_part4);
                    else
                        detailsText = text + getString(R.string.license_details) + " " + getString(R.string.subscription_title_part4);
                }
                else {
                    detailsText = text + getString(R.string.license_details_expired);
                    detailsText += getString(R.string.subscription_title_part4);
                }

                featureText.setText(Html.fromHtml(detailsText));
                featureText.setMovementMethod(LinkMovementMethod.getInstance());

                // Each plan entry fills the button at the same index, so the plan buttons layout
                // needs at least as many Button children as the product has items.
                JSONArray plans = product.getJSONArray("items");

                for (int planIndex = 0; planIndex < plans.length(); ++planIndex) {
                    JSONObject planEntry = plans.getJSONObject(planIndex);

                    final ProductOption option = new ProductOption();
                    option.productId = planEntry.getString("product_id");
                    option.price = planEntry.getString("price");
                    option.months = planEntry.getInt("subscription_length_months");

                    Button planButton = (Button) planButtonsLayout.getChildAt(planIndex);
                    planButton.setVisibility(View.VISIBLE);
                    // The label is filled from the plan's month count and price string, in the
                    // order the format resource expects.
                    planButton.setText(String.format(getString(R.string.buy_option_format), option.months, option.price));
                    // A new final option is made on every pass, so each button's listener keeps
                    // its own plan.
                    planButton.setOnClickListener(view -> onPlanClicked(option, view));

                }
                plansContainer.addView(itemView);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        ImageButton infoButton = findViewById(R.id.subscription_info_button);

        // The info button shows only when the status is not "valid" and a device limit text is
        // stored, the same test the click listener repeats.
        if ("valid".equals(status) || TextUtils.isEmpty(extendedSubscriptionDeviceCount)) {
            infoButton.setVisibility(View.GONE);
        }
        else {
            infoButton.setVisibility(View.VISIBLE);

            infoButton.setOnClickListener(subscriptionInfoClickListener);
        }
    }

    /**
     * Reads the settings again at click time, so the dialog opens only if the device limit still
     * applies.
     */
    private View.OnClickListener subscriptionInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String extendedSubscriptionDeviceCount = SettingsStore.getExtendedSubscriptionDeviceCountExceeded(LicenseActivity.this);

            String status = SettingsStore.getSubscriptionStatus(LicenseActivity.this);

            if (!"valid".equals(status) && !TextUtils.isEmpty(extendedSubscriptionDeviceCount)) {
                MessageDialogFragment.showSubtitledDialog(LicenseActivity.this.getSupportFragmentManager(), "dialog_subscription_info",
                        null, null, String.format(getString(R.string.subscriptions_limit_reached2), extendedSubscriptionDeviceCount),
                        getString(R.string.read_more), getString(R.string.dialog_close));
            }
        }
    };

    @Override
    public void onCancelled(String dialogTag, String requestTag) {

    }

    @Override
    public void onPositiveClicked(String dialogTag, String requestTag, String text) {
        // The parent handles its own dialogs first; the tags below belong to this screen.
        super.onPositiveClicked(dialogTag, requestTag, text);

        if ("dialog_confirm_clear_subscription".equals(dialogTag)) {
            // The stored subscription is cleared and the input emptied, then
            // refreshSubscriptionStatus fetches the server's view so the screen shows it.
            SettingsStore.clearSubscription(this);

            SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(this, false);

            EditText codeText = findViewById(R.id.activate_code_text);
            codeText.setText("");
            codeText.clearFocus();

            refreshSubscriptionStatus();
        }
        else if ("dialog_subscription_info".equals(dialogTag)) {
            // The "read more" button of the device limit dialog opens a help page in a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/fi/articles/588994-plus-tilauksen-laitteiden-vaihtaminen"));
            startActivity(intent);
        }
    }

    @Override
    public void onNegativeClicked(String dialogTag, String requestTag) {
        // Logged-in users keep their subscription data and only have the entered token set to an
        // empty string; logged-out users have the subscription cleared.
        if ("token_attached_to_another_account".equals(dialogTag)) {
            if (SettingsStore.hasAuthToken(this)) {
                SettingsStore.setEnteredSubscriptionToken(this, "");
            }
            else {
                SettingsStore.clearSubscription(this);
            }
        }
    }

    @Override
    public void onNeutralClicked(String dialogTag, String requestTag, String text) {

    }
}
