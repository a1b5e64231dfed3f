/*
 * Account screen for a signed-in user: it shows the email and its confirmation state, and offers
 * logout and profile deletion behind confirmation dialogs. A confirmed choice arrives in
 * onPositiveClicked, which either runs logout or shows a progress dialog and enqueues a delete
 * request on the backend intent service. Each backend request completes later with a local
 * broadcast carrying its tag, request and result. The receiver registered in onCreate matches the
 * tag, parses sync data, removes the matching progress dialog and reports the outcome. The screen
 * closes itself when the stored email or auth token is gone.
 */
package com.melletor.karttaselain.ui.account;

import ui.themed.ThemedActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.DeleteAccountRequest;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncDownloader;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncRequest;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import app.core.SettingsStore;
import app.notification.ResendDialogNotifier;
import push.mqtt.MqttPushHelper;
import app.broadcast.LocalBroadcast;
import session.SessionCleaner;

import io.intercom.android.sdk.Intercom;

import java.util.HashSet;

public class AccountActivity extends ThemedActivity implements
        MessageDialogFragment.DialogListener {

    private static final String TAG = AccountActivity.class.getSimpleName();
    /**
     * Completion broadcasts are routed by "extra_tag", which is the tag given to enqueueRequest;
     * "extra_request" holds the request object with its response and "extra_result" holds the
     * outcome. Because onDestroy unregisters this receiver, results that arrive after that are not
     * handled here.
     */
    private BroadcastReceiver backendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "karttaselain_backend_request_complete": {

                        String requestTag = intent.getStringExtra("extra_tag");
                        // Both logout tags come from logout(), which picks one by hasCustomName,
                        // and they are handled identically. The response is parsed only on
                        // success, but push restart, the logged-out toast and removal of
                        // logout()'s progress dialog happen either way.
                        if ("request_logout_refresh_subscription_status".equals(requestTag)
                                || "request_logout_refresh_subscription_status_and_reset_customization".equals(requestTag)) {

                            SyncRequest syncRequest = (SyncRequest) intent.getSerializableExtra("extra_request");

                            BackendResult backendResult = (BackendResult) intent.getSerializableExtra("extra_result");

                            if (backendResult.equals(BackendResult.Success)) {
                                SyncDownloader.parseSyncData(AccountActivity.this, syncRequest.getResponseBody());
                            } else {
                                Log.d(getLogTag(), "Failed to refresh subscription status. Request failed.");
                            }

                            MqttPushHelper.start(AccountActivity.this);

                            Toast.makeText(AccountActivity.this, getString(R.string.subscription_logged_out), Toast.LENGTH_SHORT).show();

                            MessageDialogFragment.removeDialog(getSupportFragmentManager(),
                                    "dialog_logout_refreshing_subscription_status");

                        } else if ("request_intercom_get_user_hash_sync_download_display_conversations".equals(requestTag)
                                || "request_intercom_get_user_hash_sync_download_display_help_center".equals(requestTag)) {

                            // For the two Intercom tags the sync data is parsed first. Only on
                            // success is the messenger or the help center opened, chosen by which
                            // tag arrived; on failure the dialog is removed and a toast is shown.
                            SyncRequest syncRequest = (SyncRequest) intent.getSerializableExtra("extra_request");

                            BackendResult backendResult = (BackendResult) intent.getSerializableExtra("extra_result");

                            if (backendResult.equals(BackendResult.Success)) {
                                SyncDownloader.parseSyncData(AccountActivity.this, syncRequest.getResponseBody());

                                MessageDialogFragment.removeDialog(getSupportFragmentManager(),
                                        "dialog_intercom_get_user_hash_sync_download");

                                if ("request_intercom_get_user_hash_sync_download_display_conversations".equals(requestTag))
                                    Intercom.client().displayMessenger();
                                else if ("request_intercom_get_user_hash_sync_download_display_help_center".equals(requestTag))
                                    Intercom.client().displayHelpCenter();
                            } else {
                                Log.d(getLogTag(), "Failed to get Intercom user hash. Request failed.");

                                MessageDialogFragment.removeDialog(getSupportFragmentManager(),
                                        "dialog_intercom_get_user_hash_sync_download");

                                Toast.makeText(AccountActivity.this, getString(R.string.intercom_support_content_not_available_send_email), Toast.LENGTH_SHORT).show();
                            }

                        } else if ("request_refresh_subscription_status".equals(requestTag)) {
                            // A plain subscription refresh only parses on success and removes its
                            // own progress dialog, with no toast or push restart.
                            SyncRequest syncRequest = (SyncRequest) intent.getSerializableExtra("extra_request");

                            BackendResult backendResult = (BackendResult) intent.getSerializableExtra("extra_result");

                            if (backendResult.equals(BackendResult.Success)) {
                                SyncDownloader.parseSyncData(AccountActivity.this, syncRequest.getResponseBody());
                            } else {
                                Log.d(getLogTag(), "Failed to refresh subscription status. Request failed.");
                            }

                            MessageDialogFragment.removeDialog(getSupportFragmentManager(),
                                    "dialog_refreshing_subscription_status");

                        } else if ("task_delete_account".equals(requestTag)) {
                            // The progress dialog from onPositiveClicked is removed before either
                            // outcome dialog starts. On success the account is logged out with
                            // trackers stopped, which also starts the post-logout refresh; on
                            // failure the result's own error description is shown.
                            DeleteAccountRequest deleteAccountRequest = (DeleteAccountRequest) intent.getSerializableExtra("extra_request");
                            BackendResult backendResult = (BackendResult) intent.getSerializableExtra("extra_result");

                            MessageDialogFragment.removeDialog(getSupportFragmentManager(),
                                    "dialog_deleting_account");

                            if (backendResult.equals(BackendResult.Success)) {
                                logout(true);
                                KarttaselainCoreDialogActivity.startMessageDialog(AccountActivity.this,
                                        "dialog_deleted_account",
                                        getString(R.string.profile_deleted_title),
                                        getString(R.string.btn_close));
                            } else {
                                KarttaselainCoreDialogActivity.startMessageDialog(AccountActivity.this,
                                        "dialog_tracker_setting_result",
                                        backendResult.getErrorDescription(AccountActivity.this),
                                        getString(R.string.btn_close));
                            }
                        }
                        // Runs after every completion broadcast, whatever its tag. For example,
                        // after a successful delete, logout(true) nulls the auth token, so this
                        // check finishes the activity in the same call.
                        if (!SettingsStore.hasAuthToken(AccountActivity.this))
                            finish();
                        break;
                    }
                    // Both sync broadcasts rebuild the views from stored settings, so email or
                    // confirmation changes appear without reopening the screen, and a now-null
                    // email closes it.
                    case "broadcast_settings_sync_succeeded":
                    case "broadcast_sync_succeeded": {
                        setupViews();
                        break;
                    }

                }
            }
        }
    };

    private String getLogTag() {
        return TAG;
    }

    /**
     * Clears the local session and the account settings, then enqueues a sync request to refresh
     * the subscription state, whose completion the receiver handles. With stopTrackers false, used
     * for unconfirmed accounts, the subscription, shown trackers, tracker switch and map are kept;
     * true clears them and resets the map.
     */
    private void logout(boolean stopTrackers) {
        SessionCleaner.clear(this);
        SettingsStore.setAuthToken(this, null);
        SettingsStore.setUserId(this, null);
        SettingsStore.setEmail(this, null);
        SettingsStore.setEmailConfirmed(this, false);
        SettingsStore.setEmailLastConfirmRemindTime(this, 0L);
        SettingsStore.setLastJournalId(this, null);
        SettingsStore.setSyncDownloadId(this, null);
        SettingsStore.setPendingSyncUploadId(this, null);

        SettingsStore.clearCustomFeatureSettings(this);
        SettingsStore.setRecordedRouteLocalId(this, null);

        if (SettingsStore.getDefaultShareGroupId(this) != null) {
            SettingsStore.setDefaultShareGroupId(this, null);
        }

        if (stopTrackers) {
            SettingsStore.clearSubscription(this);
            SettingsStore.saveShownTrackerIds(this, new HashSet<>());
            SettingsStore.setTrackersEnabled(this, false);
            MapSessionManager.resetMap(this);
        }

        // This dialog's tag matches the one the receiver removes when either logout request
        // completes.
        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                "dialog_logout_refreshing_subscription_status",
                null, null, null, getString(R.string.refreshing_subscription_status),
                null, null, null, null, true, false);

        SyncRequest syncRequest = new SyncRequest(true);

        if (SettingsStore.hasCustomName(this))
            KarttaselainBackendRequestIntentService.enqueueRequest(this,
                    "request_logout_refresh_subscription_status_and_reset_customization",
                    syncRequest);
        else
            KarttaselainBackendRequestIntentService.enqueueRequest(this,
                    "request_logout_refresh_subscription_status",
                    syncRequest);
    }

    /**
     * Called from onCreate and on each sync broadcast, so every run rebinds the click listeners,
     * replacing earlier ones. A null email means no account is stored, and the screen closes
     * without touching the views.
     */
    private void setupViews() {

        String email = SettingsStore.getEmail(this);

        if (email == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.email)).setText(email);

        final View confirmSection = findViewById(R.id.confirm_section);

        // The resend listener is attached only while the email is unconfirmed; once confirmed, the
        // whole section is hidden.
        if (!SettingsStore.getEmailConfirmed(this)) {
            confirmSection.setVisibility(View.VISIBLE);

            Button btnResend = (Button) findViewById(R.id.btn_resend);
            btnResend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ResendDialogNotifier.showResendDialog(AccountActivity.this);
                }

            });
        } else {
            confirmSection.setVisibility(View.GONE);
        }

        Button btnLogout = (Button) findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirmed accounts get a message chosen by priority: unsynced changes first,
                // then a route recording in progress, else the plain confirmation. The dialog tag
                // routes Ok to logout(true) in onPositiveClicked.
                if (SettingsStore.getEmailConfirmed(AccountActivity.this)) {
                    String message = getString(R.string.logout_confirmation);

                    if (!SyncHelper.hasNoUnsyncedChanges())
                        message = getString(R.string.logout_confirmation_unsynced);
                    else if (SettingsStore.getRecordedRouteLocalId(AccountActivity.this) != null)
                        message = getString(R.string.logout_confirmation_recording_in_progress);

                    MessageDialogFragment.showTitledDialog(getSupportFragmentManager(),
                            "dialog_confirm_logout",
                            getString(R.string.logout),
                            message,
                            getString(R.string.Ok),
                            getString(R.string.Cancel));
                } else {
                    // Unconfirmed account, show the other logout dialog with different explanation.
                    MessageDialogFragment.showTitledDialog(getSupportFragmentManager(),
                            "dialog_confirm_logout_retain_user_data",
                            getString(R.string.logout),
                            getString(R.string.logout_confirmation_retain_user_data),
                            getString(R.string.Ok),
                            getString(R.string.Cancel));
                }
            }

        });

        // This click only asks for confirmation; deletion itself starts from onPositiveClicked.
        Button btnDeleteProfile = (Button) findViewById(R.id.btn_delete_proile);
        btnDeleteProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageDialogFragment.showTitledDialog(getSupportFragmentManager(),
                        "dialog_confirm_delete_account",
                        getString(R.string.title_delete_profile),
                        getString(R.string.confirm_delete_profile),
                        getString(R.string.Ok),
                        getString(R.string.Cancel));
            }

        });
    }

    /**
     * Dispatches on the dialog tag. The retain-data logout keeps trackers and subscription, and
     * the normal logout clears them. Delete shows a progress dialog before enqueuing the request
     * the receiver handles under "task_delete_account". Other tags, such as those of outcome
     * dialogs, are ignored.
     */
    @Override
    public void onPositiveClicked(String dialogTag, String data, String data2) {
        switch (dialogTag) {
            case "dialog_confirm_logout_retain_user_data":
                logout(false);
                break;
            case "dialog_confirm_logout":
                logout(true);
                break;
            case "dialog_confirm_delete_account":
                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                        "dialog_deleting_account",
                        null, null, null, getString(R.string.deleting_account),
                        null, null, null, null, true, false);
                KarttaselainBackendRequestIntentService.enqueueRequest(AccountActivity.this, "task_delete_account", new DeleteAccountRequest());
                break;
        }
    }

    /**
     * Neutral, negative and cancel need no handling, because dismissing a confirmation leaves the
     * account unchanged.
     */
    @Override
    public void onNeutralClicked(String dialogTag, String data, String data2) {
    }

    @Override
    public void onNegativeClicked(String dialogTag, String data) {
    }

    @Override
    public void onCancelled(String dialogTag, String data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout must be set before setupViews, which looks up its views; setupViews may
        // already call finish here if no email is stored.
        setContentView(R.layout.activity_account);
        setupViews();

        IntentFilter filter = new IntentFilter();

        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");
        filter.addAction("karttaselain_backend_request_complete");

        // The filter covers the three actions the receiver switches on.
        LocalBroadcast.getInstance(this).registerReceiver(backendReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcast.getInstance(this).unregisterReceiver(backendReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

}
