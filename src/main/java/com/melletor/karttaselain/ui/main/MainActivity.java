/*
 * Runs the app's main screen: a map fragment, an annotations or menu tab picked from a bottom
 * navigation bar, and a bottom sheet, all kept in step with flags stored in SettingsStore.
 * onCreate may send the user to a migration, welcome or setup screen; otherwise it registers one
 * local broadcast receiver and starts push, sync and route services. onResume rebuilds the screen
 * through refreshMapState, then passes the stored launch intent to the intent handler and the
 * dynamic link lookup. Most later changes arrive as local broadcasts or as dialog button callbacks
 * keyed by tag. These callbacks update settings or the database and then refresh the map. The
 * stateSaved and fragmentsPending flags hold back fragment swaps that arrive after
 * onSaveInstanceState until the next resume.
 */
package com.melletor.karttaselain.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import annotation.ui.AnnotationsFragment;
import app.annotations.BottomSheetController;
import categories.CategorySearchProvider;
import cloud.CloudSettingsRefresher;
import app.ui.dialog.AppFolders;
import app.ui.dialog.BackgroundTask;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.ui.dialog.LocationPermissions;
import app.ui.dialog.NetworkUtils;
import app.ui.dialog.TaskFragment;
import app.ui.dialog.WeekPickerDialog;
import config.CloudSettingsApplier;
import config.MapSourceChecker;
import config.Provisioning;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import dialog.NotificationPermissionDialog;
import dialog.ResetDataDialog;
import app.drawer.MenuFragment;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import util.FeaturesVersion;
import com.melletor.karttaselaincore.utils.DialogUtils;
import app.intent.KsIntentHandler;
import app.broadcast.LocalBroadcast;
import app.map2.MapFragment;
import app.map2.MapFragment2;
import app.map2.MapSettingsDialog;
import app.map2.MapViewCallback;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.map.overlay.MapOverlayController;
import push.mqtt.MqttPushHelper;
import routes.Route;
import routes.RouteRecorder;
import routes.RouteSession;
import app.core.MapSelection;
import app.core.MapSource;
import app.core.SettingsBroadcaster;
import app.core.SettingsStore;
import startup.StartupTasks;
import terms.TermsAndConditionsDialog;
import ui.themed.ThemedActivity;
import app.offline.OfflineTileLayer;
import app.notification.TopicSubscriber;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.db_migration.AppVersionMigrationIntentService;
import com.melletor.karttaselain.legacy.LegacyPrefs;
import com.melletor.karttaselain.migration.status.MigrationStatus;
import com.melletor.karttaselain.migration.MigrationIntentService;
import com.melletor.karttaselain.ui.license.LicenseActivity;
import com.melletor.karttaselain.ui.map.StatusView;
import com.melletor.karttaselain.ui.map.scaleview.KsMapScaleView;
import com.melletor.karttaselain.ui.welcome.AppVersionMigrationActivity;
import com.melletor.karttaselain.ui.welcome.InitialDownloadPendingActivity;
import com.melletor.karttaselain.ui.welcome.WelcomeActivity;
import com.melletor.karttaselain.ui.welcome.WhatsNewActivity;
import com.melletor.karttaselaincore.backend.SetTrackingIntervalRequest;
import com.melletor.karttaselaincore.backend.ShareLocationRequest;
import com.melletor.karttaselaincore.backend.StartLiveTrackingRequest;
import com.melletor.karttaselaincore.backend.StopLiveTrackingRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.json.StartLiveTrackingResponse;
import com.melletor.karttaselaincore.backend.SetTrackerModeRequest;
import com.melletor.karttaselaincore.features.FeaturesDbDownloadIntentService;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.MapSession;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadIntentService;
import com.melletor.karttaselaincore.notifications.SnoozeNotifier;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.offline.OfflineDownloadIntentService;
import com.melletor.karttaselaincore.search.CoordinateSearchProvider;
import com.melletor.karttaselaincore.search.GeocodeSearchProvider;
import com.melletor.karttaselaincore.search.PlaceSearchProvider;
import com.melletor.karttaselaincore.search.SearchActivity;
import com.melletor.karttaselaincore.search.SearchResult;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncRequest;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.melletor.karttaselaincore.utils.RouteDialogs;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Besides being the screen, the activity listens for message dialogs, background tasks, the
 * Intercom unread count, the snooze week picker and the map control buttons, so all of those
 * callbacks land in the methods below.
 */
public class MainActivity extends ThemedActivity implements MessageDialogFragment.DialogListener,
        TaskFragment.TaskListener, UnreadConversationCountListener, WeekPickerDialog.SnoozeTimeListener,
        MapControls.MapControlsListener {

    public static final String LOG_TAG = "MainActivity";

    /**
     * Registered in onCreate, which registerForActivityResult requires to happen before the
     * activity starts. It only ever asks for the notification permission, in
     * requestNotificationPermission, and its answer is passed to onLocationPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Map control bar. refreshMapState sets its state from the settings flags each time it runs,
     * and the control buttons call back into the MapControlsListener methods at the end of this
     * class.
     */
    private MapControls mapState;
    private BottomNavigationView bottomNavigation;
    private BottomSheetController bottomSheetManager;
    /**
     * Badge on the menu tab item that shows the Intercom unread conversation count. It is created
     * once in onCreate and refreshed by updateUnreadBadge.
     */
    private BadgeDrawable unreadBadge;

    /**
     * True while a dialog held back at startup or the What's new dialog is pending. While it is
     * set, StartupTasks, the layers tutorial and the delayed map tab switch are all skipped. It is
     * cleared only when the What's new dialog is confirmed, declined, cancelled or reported
     * dismissed.
     */
    boolean dialogShowing;

    /**
     * Set by the receiver when the map fragment must be rebuilt after state was saved. The next
     * refreshMapState removes the old map fragment, clears this flag and then adds a fresh one.
     */
    private boolean fragmentsPending;
    /**
     * True from onSaveInstanceState until the next onResume. Committing a fragment transaction in
     * that window throws, so the receiver and onCountUpdate check this flag before touching
     * fragments.
     */
    private boolean stateSaved;
    /**
     * Whether a map fragment has been added. It is saved in the instance state, handed to the menu
     * fragment as map_displayed, and set to false just before the map fragment is removed.
     */
    private boolean mapDisplayed;

    /**
     * Static, so it outlives recreation of the activity. onCreate stores the launch intent only
     * when none is waiting, and onNewIntent replaces it. onResume hands it to KsIntentHandler and
     * to processDynamicLink, and scheduleShowMapTab sets it back to null once link processing has
     * finished.
     */
    private static Intent pendingIntent;

    /**
     * Interface to callbacks from the dynamic link request.
     */
    private interface DynamicLinkCallback {

        /**
         * Executed after the dynamic link result is processed.
         */
        void onProcessed();
    }


    /**
     * One receiver for every local action registered in onCreate, dispatched on the action string.
     * Several actions share a case, and the offline map case falls through into the map reload
     * case. The receiver is unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            // Any registered action without a case of its own reaches default and is only logged.
            switch (intent.getAction()) {
                case "import_succeeded":
                    // Dialogs change only when this extra is true. The progress dialog removed
                    // here is the one shown before GpxImportIntentService.enqueueUriImport in
                    // onPositiveClicked.
                    boolean isImporting = intent.getBooleanExtra("extra_import_started_from_file_click", false);
                    // Both GPX import outcomes change dialogs only when
                    // extra_import_started_from_file_click is true. Imports started elsewhere
                    // leave the screen untouched.
                    String keyword = intent.getStringExtra("extra_import_keyword");
                    if (isImporting) {
                        MessageDialogFragment.removeDialog(
                                getSupportFragmentManager(),
                                "dialog_importing_gpx");
                        // An import that succeeded but found nothing to add gets its own fixed
                        // message. Otherwise the success title is a format string with the import
                        // keyword inserted.
                        if (intent.getBooleanExtra("extra_import_success_empty", false)) {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_finished_gpx_import",
                                    getString(R.string.result_gpx_import_empty_title),
                                    getString(R.string.button_ok),
                                    null);
                        } else {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_finished_gpx_import",
                                    String.format(getString(R.string.result_gpx_import_success_title), keyword),
                                    getString(R.string.button_ok),
                                    null);
                        }
                    }
                    break;

                case "import_failed":
                    // On failure the progress dialog is removed as well, so it never stays open
                    // whatever the outcome.
                    boolean importing = intent.getBooleanExtra("extra_import_started_from_file_click", false);
                    if (importing) {
                        MessageDialogFragment.removeDialog(
                                getSupportFragmentManager(),
                                "dialog_importing_gpx");
                        MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                "dialog_finished_gpx_import",
                                getString(R.string.label_gpx_import_failed),
                                getString(R.string.button_ok),
                                null);
                    }
                    break;
                case "karttaselain_backend_request_complete":
                    // extra_tag names the backend request that finished. Each branch casts
                    // extra_request back to its own request type and reads the BackendResult. Each
                    // branch then closes its own progress dialog before looking at the result, so
                    // the progress dialog goes away on success and on failure alike.
                    String tag = intent.getStringExtra("extra_tag");
                    if ("task_start_live_tracking".equals(tag)) {
                        StartLiveTrackingRequest startLiveTrackingRequest = (StartLiveTrackingRequest)
                                intent.getSerializableExtra("extra_request");
                        BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                        KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_start_live_tracking_progress");
                        // On success the live tracking end time from the server response is stored
                        // for that tracker. The map is then redrawn through onConfirm before the
                        // success dialog opens.
                        if (result.equals(BackendResult.Success)) {
                            StartLiveTrackingResponse startLiveTrackingResponse = startLiveTrackingRequest.getResponse();
                            SyncDatabase db = SyncDatabase.getInstance(MainActivity.this);
                            db.setTrackerLiveTrackingUntil(startLiveTrackingResponse.tracker_id,
                                    startLiveTrackingResponse.live_tracking_active_until);
                            getMapFragmentOf(MainActivity.this).onConfirm();
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_tracker_setting_result",
                                    getString(R.string.dialog_tracker_setting_success),
                                    getString(R.string.button_ok),
                                    null);
                        } else {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_tracker_setting_result",
                                    getString(R.string.dialog_tracker_setting_failed),
                                    getString(R.string.button_ok),
                                    null);
                        }
                    } else if ("task_stop_live_tracking".equals(tag)) {
                        StopLiveTrackingRequest stopLiveTrackingRequest = (StopLiveTrackingRequest)
                                intent.getSerializableExtra("extra_request");
                        BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                        KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_stop_live_tracking_progress");
                        if (result.equals(BackendResult.Success)) {
                            SyncDatabase db = SyncDatabase.getInstance(MainActivity.this);
                            // Stopping stores null as the live tracking end time for the tracker.
                            // It uses the tracker id from the request, because the stop request
                            // yields no response object here.
                            db.setTrackerLiveTrackingUntil(stopLiveTrackingRequest.getTrackerId(), null);
                            getMapFragmentOf(MainActivity.this).onConfirm();
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_tracker_setting_result",
                                    getString(R.string.dialog_tracker_setting_success),
                                    getString(R.string.button_ok),
                                    null);
                        } else {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_tracker_setting_result",
                                    getString(R.string.dialog_tracker_setting_failed),
                                    getString(R.string.button_ok),
                                    null);
                        }
                    } else if ("task_set_tracker_mode".equals(tag)) {
                        SetTrackerModeRequest setTrackingModeRequest = (SetTrackerModeRequest)
                                intent.getSerializableExtra("extra_request");
                        BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                        KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_set_tracker_mode_progress");
                        if (result.equals(BackendResult.Success)) {
                            SyncDatabase db = SyncDatabase.getInstance(MainActivity.this);
                            db.setTrackerMode(setTrackingModeRequest.getTrackerId(), setTrackingModeRequest.getMode());
                            getMapFragmentOf(MainActivity.this).onConfirm();
                            // The database gets the mode that was sent. The message then depends
                            // on that mode: power_saving has its own text, and any other mode gets
                            // the normal mode text. On success the bottom sheet is shown again
                            // after the dialog.
                            if ("power_saving".equals(setTrackingModeRequest.getMode())) {
                                MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                        "dialog_tracker_setting_result",
                                        getString(R.string.dialog_tracker_set_power_saving_mode_success_message),
                                        getString(R.string.button_ok),
                                        null);
                            } else {
                                MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                        "dialog_tracker_setting_result",
                                        getString(R.string.dialog_tracker_set_normal_mode_success_message),
                                        getString(R.string.button_ok),
                                        null);
                            }
                            getBottomSheetManager(MainActivity.this).showBottomSheet(MainActivity.this);
                        } else {
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "dialog_tracker_setting_result",
                                    getString(R.string.dialog_tracker_setting_failed),
                                    getString(R.string.button_ok),
                                    null);
                        }
                    } else if ("task_set_tracking_interval".equals(tag)) {
                        SetTrackingIntervalRequest setTrackingIntervalRequest = (SetTrackingIntervalRequest)
                                intent.getSerializableExtra("extra_request");
                        BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                        KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_set_tracking_interval_progress");
                        if (result.equals(BackendResult.Success)) {
                            // On success the interval dialog itself is closed too, not only its
                            // progress dialog. Failures leave it open and show the backend error
                            // text through the dialog activity, not through a fragment dialog.
                            KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_set_tracking_interval");
                            SyncDatabase db = SyncDatabase.getInstance(MainActivity.this);
                            db.setTrackerReportingInterval(setTrackingIntervalRequest.getTrackerId(),
                                    setTrackingIntervalRequest.getTrackingInterval());
                            getMapFragmentOf(MainActivity.this).onConfirm();
                            getBottomSheetManager(MainActivity.this).showBottomSheet(MainActivity.this);
                        } else {
                            KarttaselainCoreDialogActivity.startMessageDialog(MainActivity.this,
                                    "dialog_tracker_setting_result",
                                    result.getErrorDescription(MainActivity.this),
                                    getString(R.string.button_ok));
                        }

                    } else if ("task_share_location".equals(tag)) {
                        ShareLocationRequest shareLocationRequest = (ShareLocationRequest)
                                intent.getSerializableExtra("extra_request");
                        BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                        KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "dialog_share_location_progress");
                        if (result.equals(BackendResult.Success)) {
                            String shareLocationResponse = shareLocationRequest.getShareResponse();
                            // The info format string gets three values: an extra sentence only
                            // when sharing is enabled (otherwise an empty string), then the share
                            // response twice. The response is also the dialog's data, so its
                            // button in onPositiveClicked shares that text.
                            String nodesWithoutNames = shareLocationRequest.isShareEnabled()
                                    ? getString(R.string.dialog_shared_location_info_all) : "";
                            String message = String.format(getString(R.string.dialog_shared_location_info), nodesWithoutNames,
                                    shareLocationResponse, shareLocationResponse);
                            MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                                    "dialog_shared_location_info",
                                    shareLocationResponse,
                                    null,
                                    null,
                                    message,
                                    getString(R.string.button_close),
                                    null,
                                    null,
                                    null,
                                    false,
                                    true);
                        } else {
                            KarttaselainCoreDialogActivity.startMessageDialog(MainActivity.this,
                                    "dialog_tracker_setting_result",
                                    result.getErrorDescription(MainActivity.this),
                                    getString(R.string.button_ok));
                        }
                    }
                    break;
                case "broadcast_show_popup_message":
                    // The message extra is passed to showMessage with 4000 as its duration
                    // argument. A missing extra is passed on as null.
                    String message = intent.getStringExtra("message");
                    showMessage(message, 4000);
                    break;
                case "broadcast_sync_succeeded":
                    // Each successful sync makes SnoozeNotifier recompute its alarm from the
                    // stored annotations.
                    SnoozeNotifier.refreshSnoozeAlarm(MainActivity.this);
                    break;
                // These four setting changes need nothing beyond a full refreshMapState, which
                // reads every mode flag again.
                case "PLANNED_ROUTE_ID":
                    refreshMapFragment(MainActivity.this);
                    break;
                case "BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION":
                    refreshMapFragment(MainActivity.this);
                    break;
                case "SELECTED_MARKER_ID":
                    refreshMapFragment(MainActivity.this);
                    break;
                case "MAP_AUTO_ROTATION_ENABLED":
                    refreshMapFragment(MainActivity.this);
                    break;
                case "marker_added":
                    // The week picker opens only when all three hold: the broadcast carries an id,
                    // it asks for snooze, and the Snooze feature is enabled. The current epoch
                    // time goes along with the id. The chosen time comes back in
                    // onSnoozeTimeSelected.
                    if (intent.hasExtra("id")) {
                        if (intent.getBooleanExtra("query_snooze", false)) {
                            if (SettingsStore.isFeatureEnabled(MainActivity.this, SettingsStore.FeatureKey.Snooze)) {
                                WeekPickerDialog.show(getSupportFragmentManager(),
                                        intent.getStringExtra("id"),
                                        new Date().getTime(),
                                        true);
                            }
                        }
                    }
                    break;
                // Entering or leaving annotation or route creation refreshes the whole screen,
                // then tells the map fragment through onConfirm.
                case "CREATING_ANNOTATION":
                case "CREATING_ROUTE":
                    refreshMapFragment(MainActivity.this);
                    getMapFragmentOf(MainActivity.this).onConfirm();
                    break;

                case "broadcast_offline_maps_transfer_finished":
                case "new_offline_map_created":
                case "offline_maps_deleted":
                case "DPI_SCALING_ENABLED":
                    // Only offline maps with status ready are collected. The list is rebuilt from
                    // the store every time and handed to OfflineTileLayer before the map fragment
                    // is rebuilt by the fall-through below.
                    OfflineMapStore mapStore = OfflineMapStore.getInstance(MainActivity.this);
                    List<String> statuses = new ArrayList<>(Arrays.asList("ready"));
                    ArrayList<OfflineMap> offlineMaps = mapStore.getOfflineMaps(statuses.toArray(new String[0]),
                            null);
                    OfflineTileLayer.setOfflineLayers(MainActivity.this, offlineMaps);
                    // Falls through: the map fragment is reloaded as well
                case "map_type_changed":
                case "license_cleared":
                case "map_cache_cleared":
                case "subscription_validity_changed":
                    // Rebuilding needs fragment commits, which are not allowed once state is
                    // saved. Before that point the old map fragment is removed and flushed with
                    // executePendingTransactions, so addMapFragment starts with an empty
                    // container. After it, only fragmentsPending is set, and refreshMapState does
                    // the rebuild on the next resume.
                    if (!isStateSaved(MainActivity.this)) {
                        setMapDisplayed(MainActivity.this, false);
                        getSupportFragmentManager().beginTransaction()
                                .remove(getSupportFragmentManager().findFragmentById(R.id.main_view_fragment))
                                .commit();
                        getSupportFragmentManager().executePendingTransactions();
                        addMapFragmentNow(MainActivity.this);
                    } else {
                        setFragmentsPending(MainActivity.this, true);
                    }
                    break;

                case "annotation_icon_and_color_selected":
                    // Both extras default to 0 when missing and are passed unchanged to the map
                    // controls.
                    int type = intent.getIntExtra("annotation_icon", 0);
                    int color = intent.getIntExtra("annotation_color", 0);
                    getMapStateController(MainActivity.this).setMarkerPosition(type, color);
                    break;

                case "map_position_changed_delayed":
                    // Delayed map moves only ask the status view to update; the map fragment is
                    // not touched.
                    StatusView.broadcastUpdate(MainActivity.this);
                    break;
                case "CUSTOMIZATION_NAME":
                    // Restart the activity
                    Intent startActivity = new Intent(MainActivity.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK leaves a task holding only the new MainActivity.
                    // This instance finishes first, so onCreate runs again from the start with the
                    // changed customization.
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(startActivity);
                    break;
                case "LICENSE_CLOUD_SETTINGS":
                    // paused is consulted here only; onResume calls CloudSettingsRefresher.refresh
                    // itself, so a skipped refresh is made up on the next resume.
                    if (!paused) {
                        CloudSettingsRefresher.refresh(MainActivity.this);
                    }
                    break;
                case "CLOUD_SETTINGS_CHANGED":
                    CloudSettingsApplier.apply(getApplication());
                    break;
                case "SHOW_MAP_TAB":
                    // Selecting the item runs onBottomNavItemSelected, which updates the system
                    // bars and switches the visible tab.
                    getBottomNavigation(MainActivity.this).setSelectedItemId(R.id.main_activity_show_map);
                    break;
                case "BROADCAST_KSCORE_SETTING_UPDATED_PUSH_NOTIFICATIONS_ENABLED":
                    // Changing the push setting resubscribes notification topics and queues a
                    // settings sync.
                    TopicSubscriber.syncTopics(MainActivity.this);
                    SyncHelper.requestSettingsSync(MainActivity.this);
                    break;

                case "ACTIVE_SUBSCRIPTION_TOKEN": {
                    // A new subscription token starts the push client again and resyncs topics, as
                    // onCreate does at startup.
                    MqttPushHelper.start(MainActivity.this);
                    TopicSubscriber.syncTopics(MainActivity.this);
                    break;
                }
                case "features_db_download_status":
                    // The status comes from the service's static getter, not from the intent, and
                    // null means nothing to report. When finished, the progress dialog closes, a
                    // notice appears and the map redraws. Otherwise progress and maximum are sent
                    // on as a broadcast_dialog_progress broadcast.
                    FeaturesDbDownloadIntentService.DownloadStatus status = FeaturesDbDownloadIntentService.getDownloadStatus();
                    if (status != null) {
                        if (status.finished) {
                            KarttaselainCoreDialogActivity.sendDismissBroadcast(MainActivity.this, "downloading_features_db_progress");
                            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                                    "features_db_update_downloaded",
                                    MainActivity.this.getString(R.string.dialog_title_update_available_features_data),
                                    MainActivity.this.getString(R.string.button_ok),
                                    null);
                            getMapFragmentOf(MainActivity.this).onConfirm();
                        } else {
                            // Send progress update broadcast
                            Intent progressIntent = new Intent("broadcast_dialog_progress");
                            // Both values are copied unchanged; for example progress 40 with max
                            // 200 is sent as 40 and 200.
                            progressIntent.putExtra("extra_dialog_progress", status.progress);
                            progressIntent.putExtra("extra_dialog_progress_max", status.max);
                            LocalBroadcast.getInstance(MainActivity.this).sendBroadcast(progressIntent);
                        }
                    }
                    break;

                default:
                    Log.e(LOG_TAG, "Broadcast registered but not handled.");
                    break;
            }
        }
    };

    /**
     * The count argument is not used; updateUnreadBadge asks Intercom again. The update is skipped
     * after state is saved, and onResume calls updateUnreadBadge itself.
     */
    @Override
    public void onCountUpdate(int i) {
        if (!stateSaved) {
            updateUnreadBadge();
            updateMenuFragment(mapDisplayed);
        }
    }

    /**
     * The count stays 0 when Intercom is disabled in settings, which hides the badge. For example,
     * 3 unread conversations show 3 on the menu tab, and 0 hides the badge.
     */
    private void updateUnreadBadge() {
        int count = 0;
        if (SettingsStore.isIntercomEnabled(this)) {
            count = Intercom.client().getUnreadConversationCount();
        }
        if (count > 0) {
            unreadBadge.setNumber(count);
            unreadBadge.setVisible(true);
        } else {
            unreadBadge.setVisible(false);
        }
    }

    @Override
    public void onPositiveClicked(String tag, String data, String text) {

        // Every positive click goes to the map fragment first, which handles tags of its own. The
        // tags owned by this activity are then handled below, so one tag can be acted on in both
        // places.
        getMapFragment().onPositiveClicked(tag, data, text);
        switch (tag) {
            // Turns on seven feature categories by id, tells the layer screen that the selection
            // changed, and records the tutorial as shown. Cancelling the same dialog in
            // onCancelled only records it as shown.
            case "dialog_tutorial_retkeilyaineistot_enable":
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "retkeily_ja_luonto", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "uimarannat", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "laavut", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "veneily", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "retkeilyreitit", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "hiihtoladut", true);
                SettingsStore.setFeatureCategoryShown(
                        MainActivity.this,
                        "moottorikelkkareitit", true);
                LayersActivity.sendSelectionsChanged(MainActivity.this);
                SettingsStore.addShownTutorialId(MainActivity.this,
                        "tutorial_retkeilyaineistot_enable");
                break;
            case "car_directions_confirm":
                // data is the destination text, appended without encoding as the destination query
                // of a maps directions URL and opened with ACTION_VIEW. Without data nothing
                // opens.
                if (data != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + data));
                    startActivity(intent);
                }
                break;
            case "features_db_update_available":
                // Records the server version as already suggested. This keeps the check in
                // onResume, which needs a server version above the suggested one, from asking
                // again for the same version.
                SettingsStore.setSuggestedFeaturesDbVersionDownload(
                        MainActivity.this,
                        SettingsStore.getFeatureCategoriesServerVersion(MainActivity.this));
                // The progress dialog's positive button cancels the download. Progress arrives as
                // features_db_download_status broadcasts, handled in the receiver.
                KarttaselainCoreDialogActivity.startProgressDialog(
                        MainActivity.this,
                        "downloading_features_db_progress",
                        getString(R.string.dialog_title_downloading_features_data),
                        getString(R.string.dialog_progressbar_message_downloading_data),
                        new MessageDialogFragment.DialogListener() {

                            @Override
                            public void onPositiveClicked(String tag, String data, String result) {
                                FeaturesDbDownloadIntentService.cancelDownload(MainActivity.this);
                            }

                            @Override
                            public void onNegativeClicked(String tag, String data) {
                            }

                            @Override
                            public void onNeutralClicked(String tag, String data, String result) {
                            }

                            @Override
                            public void onCancelled(String tag, String data) {
                            }
                        });
                FeaturesDbDownloadIntentService.startDownload(MainActivity.this);
                break;
            case "dialog_offline_download_guide":

                // Confirming the guide only records it as shown.
                SettingsStore.setCreatingOfflineMapGuideShown(this, true);
                break;
            case "dialog_start_offline_download":

                // This dialog is shown when the custom offline map name is completed
                if (text.length() > 200) {
                    // Names longer than 200 characters only get a centered short toast; no map is
                    // created and no further dialog opens.
                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.toast_message_offline_map_name_too_long),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!NetworkUtils.isWifiConnected(MainActivity.this)) {
                    // Off Wi-Fi a confirmation comes first. The data is packed as "time;name": for
                    // example "1700000000000;Lake" is a map named Lake created at that epoch
                    // millisecond. It is unpacked in the no-Wi-Fi branch.
                    MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                            "dialog_start_offline_download_confirm_no_wifi",
                            data + ";" + text,
                            getString(R.string.title_offline_map_download_confirm),
                            null,
                            getString(R.string.offline_maps_no_wifi_download),
                            getString(R.string.button_yes),
                            getString(R.string.button_cancel),
                            null,
                            null,
                            false,
                            true);
                } else {
                    // On Wi-Fi the map is created immediately. data must hold the creation time as
                    // a decimal long, or Long.valueOf throws.
                    OfflineMap map = new OfflineMap();
                    map.id = UUID.randomUUID().toString();
                    map.name = text;
                    map.mapId = SettingsStore.getMapType(MainActivity.this).id;
                    // Overlay ids are copied from getMapOverlaysByGroup at this moment. The base
                    // map id and version are read from the currently selected map type.
                    List<String> overlays = new ArrayList<>();
                    for (MapSource overlay : SettingsStore.getMapOverlaysByGroup(MainActivity.this)) {
                        overlays.add(overlay.id);
                    }
                    map.mapOverlayIds = overlays;
                    map.status = "downloading";
                    map.version = SettingsStore.getMapType(MainActivity.this).version;
                    map.createdTimestamp = Long.valueOf(data);
                    // The new map is handed to the current map session through setCallback. With
                    // no session, the OfflineMap object is not passed anywhere.
                    MapSession currentMap = MapSessionManager.getCurrentMap();
                    if (currentMap != null) {
                        currentMap.setCallback(map);
                    }
                }
                break;
            case "dialog_location_permissions_not_granted":
                // Opens the system location settings screen.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            case "dialog_location_permissions_rationale":
                // Asks again for fine location with request code 1, which
                // onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                break;

            case "dialog_shared_location_info":
                if (data != null) {
                    // The shared text is the share response stored as the dialog's data. It is
                    // sent as plain text through a system chooser with no title.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    startActivity(shareIntent);
                }
                break;
            case "dialog_confirm_importing_gpx":
                // A progress dialog tagged dialog_importing_gpx opens first. The receiver removes
                // it on import_succeeded or import_failed when the started-from-file-click extra
                // is true.
                MessageDialogFragment.showDialogWithOptions(
                        getSupportFragmentManager(),
                        "dialog_importing_gpx",
                        null,
                        null,
                        null,
                        getString(R.string.progress_circle_import_gpx),
                        null,
                        null,
                        null,
                        null,
                        true,
                        false);
                // The default route name embeds today's date as day and month without leading
                // zeros, then the four-digit year. data is parsed as the URI of the file to
                // import.
                SimpleDateFormat df = new SimpleDateFormat("d.M.yyyy");
                String routeName = getString(R.string.menu_create_route_prefix, df.format(new Date()));
                GpxImportIntentService.enqueueUriImport(this,
                        Uri.parse(data),
                        routeName,
                        true);
                break;
            case "dialog_cancel_creation_confirm":
                // Cancelling creation is handed to MapSessionManager.onLongPress.
                MapSessionManager.onLongPress(MainActivity.this);
                break;
            case "dialog_feedback_moved":
                // The menu tab's feedback row: its button opens the map feedback list for the
                // current map.
                MapFeedbackActivity.start(MainActivity.this, SettingsStore.getMapType(MainActivity.this).id, false);
                break;
            case "dialog_confirm_cancel_offline_download_view":
                // Leaving the capture view clears both the creating flag and the guide-shown flag
                // before opening the offline maps screen.
                SettingsStore.setCreatingOfflineMap(MainActivity.this, false);
                SettingsStore.setCreatingOfflineMapGuideShown(MainActivity.this, false);

                Intent offlineIntent = new Intent(MainActivity.this, OfflineActivity.class);
                startActivity(offlineIntent);
                break;
            // data is "time;name" as packed in the Wi-Fi branch. The text after the first ';'
            // becomes the map name and the text before it the timestamp. For example,
            // "12345;North;East" gives timestamp 12345 and name "North;East", because only the
            // first ';' splits. Text before the ';' that is not a decimal long makes Long.valueOf
            // throw.
            case "dialog_start_offline_download_confirm_no_wifi":
                // Start offline download
                String result_size = data.substring(data.indexOf(";") + 1);
                String map_name = data.substring(0, data.indexOf(";"));


                // Unlike the Wi-Fi path, this map is allowed to download without Wi-Fi below.
                OfflineMap map = new OfflineMap();
                map.id = UUID.randomUUID().toString();
                map.name = result_size;
                map.mapId = SettingsStore.getMapType(MainActivity.this).id;
                List<String> overlays = new ArrayList<>();
                for (MapSource overlay : SettingsStore.getMapOverlaysByGroup(MainActivity.this)) {
                    overlays.add(overlay.id);
                }
                map.mapOverlayIds = overlays;
                map.status = "downloading";
                map.version = SettingsStore.getMapType(MainActivity.this).version;
                map.createdTimestamp = Long.valueOf(map_name);

                // Insert to queue
                map.allowDownloadWithoutWifi = true;
                MapSession currentMap = MapSessionManager.getCurrentMap();
                if (currentMap != null) {
                    currentMap.setCallback(map);
                }
                break;
            case "dialog_cancel_route_recording":
                // Stops recording and clears the selected tracker. It then calls
                // RouteSession.start and clears any selected marker.
                RouteRecorder.getInstance(this).stopRecording();
                SettingsStore.setSelectedTrackerId(MainActivity.this, null);
                RouteSession.getInstance(MainActivity.this).start();
                SettingsStore.clearSelectedMarker(MainActivity.this);
                break;
            case "dialog_confirm_cancel_route_planning":
                RouteSession.getInstance(MainActivity.this).cancel();
                break;
            case "dialog_stop_recording_confirm":
                // Stopping redraws the screen through refreshMapState. The fall-through below then
                // deletes the selected annotation as well.
                RouteRecorder.getInstance(MainActivity.this).stopRecording();
                refreshMapState();
                // Falls through to also delete the selected annotation
            case "dialog_delete_annotation_confirm":
                MapSessionManager.deleteSelectedAnnotation(MainActivity.this);
                break;

            case "dialog_whats_new":
                // Opens the announcement page through ACTION_VIEW and clears dialogShowing.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://blog.mapviewer.example/nyt-saatavilla-rinnevarjostus-ja-metsaortokuva")));
                dialogShowing = false;
                break;
            case "dialog_provisioning_message":
                // If the legacy prefs file exists, a full sync is requested and the What's new
                // screen replaces this one. Otherwise provisioning is marked done, and a progress
                // dialog waits while the backend service refreshes the subscription status.
                File file = AppFolders.getPrefsFile(MainActivity.this);
                if (file.exists()) {
                    SyncHelper.requestFullSync(MainActivity.this);
                    startActivity(new Intent(this, WhatsNewActivity.class));
                    finish();
                } else {
                    LegacyPrefs.setProvisioningPending(this, false);
                    MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                            "dialog_refreshing_subscription_status",
                            null,
                            null,
                            null,
                            getString(R.string.dialog_progressbar_message_refreshing_subscription_status),
                            null,
                            null,
                            null,
                            null,
                            true,
                            false);
                    KarttaselainBackendRequestIntentService.enqueueRequest(MainActivity.this,
                            "request_refresh_subscription_status",
                            new SyncRequest(true));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClicked(String tag, String data) {

        // Negative clicks also go to the map fragment first.
        getMapFragment().onNegativeClicked(tag, data);

        switch (tag) {
            case "dialog_whats_new":
                // Declining What's new ends the startup dialog. showMapTabIfReady may then show
                // the layers tutorial.
                dialogShowing = false;
                showMapTabIfReady();
                break;

            case "features_db_update_available":
                // Suggested not to download any more
                SettingsStore.setSuggestedFeaturesDbVersionDownload(
                        MainActivity.this,
                        SettingsStore.getFeatureCategoriesServerVersion(MainActivity.this));
                break;
            default:
                break;
        }
    }

    @Override
    public void onNeutralClicked(String tag, String data, String text) {
    }

    @Override
    public void onCancelled(String tag, String data) {

        // Cancellations also go to the map fragment first.
        getMapFragment().onCancelled(tag, data);

        switch (tag) {
            case "dialog_whats_new":
                dialogShowing = false;
                showMapTabIfReady();
                break;

            // Dismissing the tutorial only records it as shown; the feature categories stay as
            // they were.
            case "dialog_tutorial_retkeilyaineistot_enable":
                SettingsStore.addShownTutorialId(MainActivity.this,
                        "tutorial_retkeilyaineistot_enable");
                break;
            default:
                break;
        }
    }

    /**
     * The bottom bar is shown only when no annotation, route, feedback or offline map creation,
     * marker selection or planned route is active. While it is hidden, the selection moves to the
     * map tab unless the map tab was passed in.
     */
    private void updateSystemBars(int selectedItemId) {
        boolean showNavigation = !SettingsStore.isCreatingAnnotation(MainActivity.this) &&
                !SettingsStore.isCreatingRoute(MainActivity.this) &&
                SettingsStore.getSelectedMarker(MainActivity.this) == null &&
                !SettingsStore.isMapFeedbackCreating(MainActivity.this) &&
                !SettingsStore.isCreatingOfflineMap(MainActivity.this) &&
                !SettingsStore.hasPlannedRoute(MainActivity.this);

        if (showNavigation) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
            if (selectedItemId != R.id.main_activity_show_map) {
                bottomNavigation.setSelectedItemId(R.id.main_activity_show_map);
            }
        }

        Window w = getWindow();
        // On the map tab the status bar is transparent over the map. Other tabs use the themed
        // status bar colour, falling back to theme_primary_dark.
        boolean mapShown = selectedItemId == R.id.main_activity_show_map;
        if (mapShown) {
            w.setStatusBarColor(Color.TRANSPARENT);

            // On API 30+ choose the status bar icon colour from the map type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // APPEARANCE_LIGHT_STATUS_BARS gives dark status bar icons. They are used for
                // every map type except a null type or one where isTerrainNorway is true, which
                // get light icons. Below API 30 the icon appearance is left unchanged.
                WindowInsetsController wic = getWindow().getDecorView().getWindowInsetsController();

                MapSource mapType = SettingsStore.getMapType(MainActivity.this);
                if (mapType == null || mapType.isTerrainNorway()) {
                    wic.setSystemBarsAppearance(0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    wic.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }

        } else {
            w.setStatusBarColor(SettingsStore.getCustomColor(MainActivity.this,
                    SettingsStore.ThemeColorKey.MainViewStatusBar,
                    ContextCompat.getColor(this, R.color.theme_primary_dark)));
            // On API 30+ use light status bar icons
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Off the map tab the icons are always light on API 30 and above.
                WindowInsetsController wic = getWindow().getDecorView().getWindowInsetsController();
                wic.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    /**
     * Brings the whole screen in line with the stored settings. It is called from onResume and,
     * through refreshMapFragment, from the receiver. It must run on the main thread while state is
     * not saved, because it commits fragment transactions.
     */
    private void refreshMapState() {
        // Finishes a rebuild the receiver deferred: the old map fragment is removed and flushed so
        // the null check below adds a new one.
        if (fragmentsPending) {
            fragmentsPending = false;
            mapDisplayed = false;
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.main_view_fragment))
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // map is read before addMapFragment runs. When the fragment is added here, map stays null
        // for the rest of this call, so onHide and onShow are not called on it.
        MapViewCallback map = getMapFragment();
        if (map == null) {
            addMapFragment();
        }
        // Clear a selected search result that no longer exists
        String selectedMarker = SettingsStore.getSelectedMarkerId(this, MapSelection.SelectionType.SearchResult);
        // A search result selection is dropped when the overlay controller no longer holds a
        // search result.
        if (selectedMarker != null) {
            SearchResult searchResult = MapOverlayController.getSearchResult();
            if (searchResult == null) {
                SettingsStore.clearSelectedMarker(this);
            }
        }

        // showBottomSheet returns the sheet fragment it shows, or null when none applies.
        Fragment bottomSheet = bottomSheetManager.showBottomSheet(this);

        if (map != null) {
            map.onHide();
        }
        // With a sheet present, the map gets onHide and then onShow. Without one, the layout draws
        // behind the status bar and the status bar gets the themed colour.
        if (bottomSheet != null) {
            if (map != null) {
                map.onShow();
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(SettingsStore.getCustomColor(MainActivity.this,
                    SettingsStore.ThemeColorKey.MainViewStatusBar,
                    ContextCompat.getColor(this, R.color.theme_primary_dark)));
        }

        updateSystemBars(bottomNavigation.getSelectedItemId());
        switchTab(bottomNavigation.getSelectedItemId());

        // The first matching flag wins: planned route, then offline map capture, then annotation
        // creation. Only then does a shown sheet decide between BOTTOM_FRAGMENT_SHOWN and
        // DEFAULT_STATE. For example, a planned route together with annotation creation gives
        // ROUTE_PLANNING.
        if (SettingsStore.hasPlannedRoute(MainActivity.this)) {
            mapState.setState(MapControls.MapState.ROUTE_PLANNING);
        } else if (SettingsStore.isCreatingOfflineMap(MainActivity.this)) {
            mapState.setState(MapControls.MapState.CREATE_OFFLINE_MAP);
        } else if (SettingsStore.isCreatingAnnotation(MainActivity.this)) {
            mapState.setState(MapControls.MapState.CREATING_ANNOTATION);
        } else {
            if (bottomSheet != null) {
                mapState.setState(MapControls.MapState.BOTTOM_FRAGMENT_SHOWN);
            } else {
                mapState.setState(MapControls.MapState.DEFAULT_STATE);
            }
        }
        // The menu fragment is refilled with the current mapDisplayed value, and the status view
        // is asked to update.
        updateMenuFragment(mapDisplayed);
        StatusView.broadcastUpdate(this);

    }

    /**
     * The boolean resource use_new_map_fragment picks between the two map fragment classes. Both
     * are added under the tag map, which getMapFragment looks up. executePendingTransactions makes
     * the fragment findable at once for the caller.
     */
    private void addMapFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment f = getResources().getBoolean(R.bool.use_new_map_fragment)
                ? new MapFragment2() : new MapFragment();
        transaction.replace(R.id.main_view_fragment, f, "map");
        transaction.commit();
        fragmentManager.executePendingTransactions();
        mapDisplayed = true;
    }

    /**
     * Asks Firebase Dynamic Links for link data carried by the intent. A null intent returns
     * without calling the callback. Otherwise the callback runs once, after success or failure.
     * The listeners are tied to this activity, so the Tasks library drops them if it stops first.
     */
    private void processDynamicLink(Intent intent, DynamicLinkCallback callback) {

        if (intent == null) {
            return;
        }
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {

                        if (data != null) {
                            Uri deepLink = data.getLink();
                            try {
                                // Only links starting with the app link prefix are used. Any other
                                // link, or no link data at all, just runs the callback.
                                if (deepLink.toString().startsWith("https://app.mapviewer.example/map/applink/")) {
                                    // lon, lat and zoom_level are required. A missing one makes
                                    // requireNonNull throw, and a non-numeric one makes the parse
                                    // throw. The catch below logs either case, and the callback
                                    // still runs.
                                    double lon = Double.parseDouble(Objects.requireNonNull(deepLink.getQueryParameter("lon")));
                                    double lat = Double.parseDouble(Objects.requireNonNull(deepLink.getQueryParameter("lat")));
                                    float zoomLevel = Float.parseFloat(Objects.requireNonNull(deepLink.getQueryParameter("zoom_level")));
                                    String baseMap = deepLink.getQueryParameter("basemap");
                                    // The shared zoom is raised by 3, by 2 more for a nautical
                                    // base map, and then capped at 15. For example, zoom_level 10
                                    // gives 13; zoom_level 12 on a nautical map gives 17, which is
                                    // capped to 15.
                                    zoomLevel += 3.0F;
                                    // Check if valid basemap is given as a parameter
                                    if (baseMap != null) {
                                        // The basemap parameter is used only if it names a known
                                        // base map. The map type changes and the map fragment gets
                                        // onDismiss only when it differs from the current one.
                                        MapSource source = MapSource.findById(getApplicationContext(), baseMap);
                                        if (source != null && source.isBasemap()) {
                                            // Have higher zoom level immediately (for nautical maps)
                                            if (source.isNautical()) {
                                                zoomLevel += 2.0F;
                                            }
                                            if (!baseMap.equals(SettingsStore.getMapType(getApplicationContext()).id)) {
                                                // Not currently selected as the basemap
                                                SettingsStore.setMapType(getApplicationContext(), source);
                                                getMapFragmentOf(MainActivity.this).onDismiss();
                                            }
                                        }
                                    }
                                    // All three creation modes are switched off before the shared
                                    // point is placed as a search result.
                                    SettingsStore.setCreatingAnnotation(getApplicationContext(), false);
                                    SettingsStore.setMapFeedbackIsCreating(getApplicationContext(), false);
                                    SettingsStore.setCreatingRoute(getApplicationContext(), false);
                                    LatLng ll = new LatLng(lat, lon);
                                    // Add as a search result
                                    MapOverlayController.setSearchResult(MainActivity.this,
                                            new SearchResult(getString(R.string.search_nearest_hashtag),
                                                    new LatLng(lat, lon),
                                                    Boolean.TRUE));
                                    // Limit the zoom level of the shared link
                                    float directedZoom = Math.min(zoomLevel, 15f);
                                    // The centre is stored in settings whether or not a map
                                    // session exists; moveToPosition runs only when one does.
                                    SettingsStore.setMapCenter(getApplicationContext(), ll);
                                    // Move to the shared position
                                    if (MapSessionManager.getCurrentMap() != null) {
                                        MapSessionManager.getCurrentMap().moveToPosition(ll, directedZoom, false);
                                    }
                                    refreshMapFragment(MainActivity.this);
                                    // Replaces the activity's own intent with an empty one.
                                    // pendingIntent is cleared separately, by the callback.
                                    setIntent(new Intent());
                                }

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "getDynamicLink:Failed processing link", e);
                            }
                        }
                        if (callback != null) {
                            callback.onProcessed();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(LOG_TAG, "getDynamicLink:onFailure", e);
                        if (callback != null) {
                            callback.onProcessed();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stable fullscreen layout flags let the content draw under the status bar.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Save intent to pick up later
        if (pendingIntent == null) {
            // An intent already waiting from an earlier instance is kept. onNewIntent is the only
            // place that replaces one.
            pendingIntent = getIntent();
        }
        // The granted result arrives boxed and is passed on as a Boolean.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onLocationPermissionResult((Boolean) isGranted));

        TopicSubscriber.createNotificationChannels(this);

        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        // Read before any redirect, so both showMapTabIfReady and StartupTasks stay blocked while
        // DialogUtils reports a pending dialog.
        dialogShowing = DialogUtils.isDialogPending(MainActivity.this);

        // If the app version, the sync database (when its file exists) or the offline map store
        // needs migrating, full sync is turned off and the migration screen replaces this one.
        // onCreate returns before any view wiring or receiver registration.
        if (AppVersionMigrationIntentService.needsMigration(this) ||
                (AppFolders.hasSyncDb(this) && SyncDatabase.getInstance(this).needsMigration()) ||
                OfflineMapStore.getInstance(this).needsMigration()) {
            SettingsStore.setFullSyncEnabled(this, false);
            Intent intent = new Intent(MainActivity.this, AppVersionMigrationActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        try {
            // Any change in version code, up or down, clears the update-required flag and stores
            // the new code. A NameNotFoundException only prints its stack trace.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (SettingsStore.getAppVersionDifference(MainActivity.this, pInfo.versionCode) != 0) {
                SettingsStore.setApplicationUpdateRequired(MainActivity.this, false);
                SettingsStore.setAppVersion(MainActivity.this, pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A legacy install whose migration status is neither completed nor restored starts the
        // migration service. Only while that service reports running does the welcome screen
        // replace this one; otherwise startup continues.
        if (LegacyPrefs.isLegacyInstall(this)) {
            String status = MigrationStatus.getStatus(this);
            boolean migrated = "completed".equals(status) || "restored".equals(status);
            if (!migrated) {
                // This ensures that we don't do any syncs before migration
                SettingsStore.setFullSyncEnabled(this, false);
                MigrationIntentService.start(this);
                if (MigrationIntentService.isRunning(this)) {
                    Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores mapDisplayed only when recreating. A fresh start keeps false until
            // addMapFragment runs.
            mapDisplayed = savedInstanceState.getBoolean("isMapDisplayed");
        }

        bottomNavigation = (BottomNavigationView) findViewById(R.id.main_bottom_navigation);
        bottomSheetManager = new BottomSheetController(this, R.id.bottom_sheet);
        // getOrCreateBadge returns the same badge if the menu item already has one.
        unreadBadge = bottomNavigation.getOrCreateBadge(R.id.main_activity_menu);

        // Every tab selection goes through onBottomNavItemSelected.
        bottomNavigation.setOnItemSelectedListener(item -> onBottomNavItemSelected(item));

        // The activity is both the context and the MapControlsListener for the controls.
        mapState = new MapControls(this, this);

        MapSourceChecker.ensureAllowed(this);

        // Without MQTT client credentials the initial download screen replaces this one. The steps
        // above have already run by then.
        if (!SettingsStore.hasMqttClientCredentials(this)) {
            Intent intent = new Intent(MainActivity.this, InitialDownloadPendingActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // A legacy install with no provisioning message goes to What's new when the subscription
        // is a trial with no provisioning info, or when the prefs file exists. Otherwise it is
        // marked not pending. A message is shown in a dialog whose continue button is handled
        // under dialog_provisioning_message. Startup carries on after the dialog opens.
        if (LegacyPrefs.isLegacyInstall(this)) {
            Provisioning.Info provisioning = Provisioning.getInfo(this);
            if (provisioning == null || TextUtils.isEmpty(provisioning.message)) {
                File prefsFile = AppFolders.getPrefsFile(this);
                boolean prefsFileExists = prefsFile.exists();
                if ((provisioning == null && "trial".equals(SettingsStore.getSubscriptionType(this)))
                        || prefsFileExists) {
                    Intent intent = new Intent(MainActivity.this, WhatsNewActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                LegacyPrefs.setProvisioningPending(this, false);
            } else {
                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                        "dialog_provisioning_message",
                        null,
                        getString(R.string.dialog_title_subscription_already_in_use),
                        null,
                        provisioning.message,
                        getString(R.string.button_continue),
                        null,
                        null,
                        null,
                        false,
                        false);
            }
        }
        AppFolders.createFolders(this);
        // Full sync is turned on only once every redirect above has been passed. The migration
        // branches turn it off before leaving.
        SettingsStore.setFullSyncEnabled(this, true);

        // onResume repeats this same check and call, so StartupTasks.run is reached from both on a
        // normal start.
        if (!dialogShowing && SettingsStore.isTermsAndConditionsAccepted(getApplicationContext())) {
            StartupTasks.run(MainActivity.this);
        }

        // Sets the bars for whichever tab the bar reports as selected, which may be a restored one
        // after recreation.
        updateSystemBars(bottomNavigation.getSelectedItemId());
        switchTab(bottomNavigation.getSelectedItemId());

        // Register to broadcasts
        IntentFilter broadcastIntentFilter = new IntentFilter();
        // Every action the receiver handles has to be added here, or it never arrives.
        broadcastIntentFilter.addAction("map_position_changed_delayed");
        broadcastIntentFilter.addAction("import_succeeded");
        broadcastIntentFilter.addAction("import_failed");
        broadcastIntentFilter.addAction("karttaselain_backend_request_complete");
        broadcastIntentFilter.addAction("broadcast_empty_map_tapped");
        broadcastIntentFilter.addAction("broadcast_sync_succeeded");
        broadcastIntentFilter.addAction("marker_added");
        broadcastIntentFilter.addAction("broadcast_show_popup_message");
        broadcastIntentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION");
        broadcastIntentFilter.addAction("CREATING_ANNOTATION");
        broadcastIntentFilter.addAction("CREATING_ROUTE");
        broadcastIntentFilter.addAction("DPI_SCALING_ENABLED");
        broadcastIntentFilter.addAction("map_type_changed");
        broadcastIntentFilter.addAction("license_cleared");
        broadcastIntentFilter.addAction("map_cache_cleared");
        broadcastIntentFilter.addAction("subscription_validity_changed");
        broadcastIntentFilter.addAction("PLANNED_ROUTE_ID");
        broadcastIntentFilter.addAction("CUSTOMIZATION_NAME");
        broadcastIntentFilter.addAction("EMAIL_CONFIRMED");
        broadcastIntentFilter.addAction("ACTIVE_SUBSCRIPTION_TOKEN");
        broadcastIntentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_PUSH_NOTIFICATIONS_ENABLED");
        broadcastIntentFilter.addAction("LICENSE_CLOUD_SETTINGS");
        broadcastIntentFilter.addAction("CLOUD_SETTINGS_CHANGED");
        broadcastIntentFilter.addAction("SHOW_MAP_TAB");
        broadcastIntentFilter.addAction("SELECTED_MARKER_ID");
        broadcastIntentFilter.addAction("MAP_AUTO_ROTATION_ENABLED");
        broadcastIntentFilter.addAction("annotation_icon_and_color_selected");
        broadcastIntentFilter.addAction("features_db_download_status");
        broadcastIntentFilter.addAction("new_offline_map_created");
        broadcastIntentFilter.addAction("offline_maps_deleted");
        broadcastIntentFilter.addAction("broadcast_offline_maps_transfer_finished");

        LocalBroadcast.getInstance(this).registerReceiver(broadcastReceiver, broadcastIntentFilter);
        // Removed again in onDestroy, where failures are ignored.
        Intercom.client().addUnreadConversationCountListener(this);

        // Push, topics, pending offline downloads, feedback uploads, route recording and route
        // session state are started or resumed on every onCreate that gets this far.
        MqttPushHelper.start(this);
        TopicSubscriber.syncTopics(this);
        OfflineDownloadIntentService.startDownloadsIfPending(this);

        MapFeedbackUploadIntentService.enqueue(this);
        RouteRecorder.getInstance(MainActivity.this).resumeRecording();
        RouteSession.getInstance(MainActivity.this).init();
        SettingsBroadcaster.register(MainActivity.this);

        // Only one first dialog is chosen: the terms come first, then the push notification
        // request. Only after both does any dialog held back by DialogUtils appear.
        if (!SettingsStore.isTermsAndConditionsAccepted(this)) {
            showTermsDialog();
        } else if (!SettingsStore.isPushNotificationsRequested(this)) {
            showPushRequestDialog();
        } else {
            DialogUtils.showPendingDialog(getSupportFragmentManager(), this);
        }
    }

    private void showTermsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        TermsAndConditionsDialog termsDialog;

        // Looking the dialog up by tag keeps a second copy from being shown when one is already
        // attached, for example after the activity was recreated.
        termsDialog = (TermsAndConditionsDialog) fm.findFragmentByTag("TermsAndConditionsDialog");
        if (termsDialog == null) {
            termsDialog = new TermsAndConditionsDialog();
            termsDialog.show(fm, "TermsAndConditionsDialog");
        }
    }

    /**
     * Below API 33 nothing is requested and onLocationPermissionResult is never called.
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public void showPushDeniedDialog() {
        FragmentManager fm = getSupportFragmentManager();
        NotificationPermissionDialog termsDialog;

        // Uses the same look-up-by-tag guard as the terms dialog.
        termsDialog = (NotificationPermissionDialog) fm.findFragmentByTag("PushNotificationsDeniedDialog");
        if (termsDialog == null) {
            termsDialog = new NotificationPermissionDialog();
            termsDialog.show(fm, "PushNotificationsDeniedDialog");
        }
    }

    public void showPushRequestDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ResetDataDialog pushDialog;

        // The push request is shown through ResetDataDialog under the tag
        // RequestPushNotificationsDialog, with the same tag guard.
        pushDialog = (ResetDataDialog) fm.findFragmentByTag("RequestPushNotificationsDialog");
        if (pushDialog == null) {
            pushDialog = new ResetDataDialog();
            pushDialog.show(fm, "RequestPushNotificationsDialog");
        }
    }

    public void showMapTabIfReady() {
        if (!dialogShowing && SettingsStore.isTermsAndConditionsAccepted(getApplicationContext())) {

            KsMapScaleView scaleView = (KsMapScaleView) findViewById(R.id.map_scale);
            // SHOW_MAP_TAB is broadcast only when showLayersTutorial returns true. The receiver
            // then selects the map tab.
            if (Tutorials.showLayersTutorial(this, scaleView, null)) {
                LocalBroadcast.getInstance(this).sendBroadcast(new Intent("SHOW_MAP_TAB"));
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back undoes the innermost mode first. Offline map capture asks for confirmation,
        // annotation and route creation are switched off, and a selected marker is cleared. A
        // planned route is dropped if empty or needs confirmation. Only then are tabs handled, and
        // the system Back runs only on the map tab.
        if (SettingsStore.isCreatingOfflineMap(this)) {
            MessageDialogFragment.showTitledDialog(
                    getSupportFragmentManager(),
                    "dialog_confirm_cancel_offline_download_view",
                    this.getString(R.string.title_offline_map_download_confirm),
                    this.getString(R.string.label_quit_capturing_offline_map_view),
                    this.getString(R.string.button_yes),
                    this.getString(R.string.button_cancel));

        } else if (SettingsStore.isCreatingAnnotation(this)) {
            SettingsStore.setCreatingAnnotation(this, false);
        } else if (SettingsStore.isCreatingRoute(this)) {
            SettingsStore.setCreatingRoute(this, false);
        } else if (SettingsStore.getSelectedMarker(this) != null) {
            SettingsStore.clearSelectedMarker(this);
        } else if (SettingsStore.hasPlannedRoute(this)) {
            Route r = RouteSession.getInstance(this).getRoute();
            // A missing route or one with no points counts as empty; for example, a route with 0
            // points is dropped without asking.
            boolean isEmpty = r == null || r.getPoints(this).isEmpty();
            if (isEmpty) {
                SettingsStore.setPlannedRouteId(this, null);
            } else {
                RouteDialogs.showCancelRoutePlanningDialog(this);
            }
        } else if (bottomNavigation.getSelectedItemId() == R.id.main_activity_annotations) {
            AnnotationsFragment annotationsFragment =
                    (AnnotationsFragment)
                            getSupportFragmentManager().findFragmentByTag("annotationsfragment");
            if (annotationsFragment != null && annotationsFragment.isAdded() &&
                    !annotationsFragment.isHidden()) {
                // handleBackPressed reports whether it closed something inside the fragment. If it
                // did not, Back returns to the map tab. If the fragment is missing or hidden, Back
                // does nothing here.
                boolean isMenuClosed = annotationsFragment.handleBackPressed();
                if (!isMenuClosed) {
                    bottomNavigation.setSelectedItemId(R.id.main_activity_show_map);
                }
            }
        } else if (bottomNavigation.getSelectedItemId() == R.id.main_activity_menu) {
            bottomNavigation.setSelectedItemId(R.id.main_activity_show_map);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning true lets the bar mark the item as selected.
     */
    private boolean onBottomNavItemSelected(MenuItem menuItem) {
        updateSystemBars(menuItem.getItemId());
        switchTab(menuItem.getItemId());
        return true;
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Push is stopped and the receiver and Intercom listener are released. Any exception from
        // Intercom here is swallowed.
        MqttPushHelper.stop();
        LocalBroadcast.getInstance(this).unregisterReceiver(broadcastReceiver);
        try {
            Intercom.client().removeUnreadConversationCountListener(this);
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The hardware menu key is consumed and does nothing.
            case KeyEvent.KEYCODE_MENU:
                // Consume the menu key
                return true;
            // Each volume case acts only when volume zoom is enabled in settings. Otherwise it
            // falls through, and with the setting off both checks fail and the key reaches the
            // system default. Volume up calls clear and volume down calls recenter on the current
            // map.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (SettingsStore.isVolumeButtonsZoomEnabled(this)) {
                    MapSessionManager.getCurrentMap().clear();
                    return true;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (SettingsStore.isVolumeButtonsZoomEnabled(this)) {
                    MapSessionManager.getCurrentMap().recenter();
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // onResume runs after this and uses the replaced intent; getIntent itself is not updated.
        pendingIntent = intent;
    }

    /**
     * Receives the answer from permissionLauncher. A refusal shows the denied dialog. A grant
     * shows any pending dialog, or tries to show the map tab when there is none. A settings sync
     * is queued either way.
     */
    private void onLocationPermissionResult(Boolean isGranted) {
        if (!isGranted) {
            showPushDeniedDialog();
        } else if (!DialogUtils.showPendingDialog(getSupportFragmentManager(), this)) {
            // If no dialogs show, then show tabs
            showMapTabIfReady();
        }
        SyncHelper.requestSettingsSync(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one used by the rationale dialog's request in onPositiveClicked.
        // Only the fine location entry is inspected; other permissions in the result are skipped.
        switch (requestCode) {
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            onLocate();
                        } else {
                            // When the system allows a rationale, the rationale dialog offers
                            // another request. Otherwise the second dialog's continue button opens
                            // the location settings screen.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                MessageDialogFragment.showDialogWithOptions(
                                        getSupportFragmentManager(), "dialog_location_permissions_rationale",
                                        null,
                                        getString(R.string.dialog_title_need_location_permissions),
                                        null,
                                        getString(R.string.dialog_need_location_permissions),
                                        getString(R.string.button_continue),
                                        getString(R.string.button_not_now),
                                        null,
                                        null,
                                        false,
                                        false);
                            } else {
                                MessageDialogFragment.showDialogWithOptions(
                                        getSupportFragmentManager(), "dialog_location_permissions_not_granted",
                                        null,
                                        getString(R.string.dialog_title_need_location_permissions),
                                        null,
                                        getString(R.string.dialog_location_permissions_not_granted),
                                        getString(R.string.button_continue),
                                        getString(R.string.button_not_now),
                                        null,
                                        null,
                                        false,
                                        false);
                            }
                        }
                    }
                }
                break;
        }
    }

    @SuppressLint("PrivateApi")
    @Override
    protected void onResume() {
        super.onResume();


        // Cleared first, so fragment commits later in this method are allowed.
        stateSaved = false;
        try {
            // Turns on dalvik.system.CloseGuard by reflection. It is the platform's reporter for
            // resources released without being closed. Where the class or method is missing, the
            // failure is only logged.
            Class<?> cls = Class.forName("dalvik.system.CloseGuard");
            Method m = cls.getMethod("setEnabled", boolean.class);
            m.invoke(null, true);
        } catch (ReflectiveOperationException e) {
            Log.w(LOG_TAG, "CloseGuard not available", e);
        }

        updateUnreadBadge();

        long signalTime = System.currentTimeMillis();
        // -1 means no resume time is stored. A stored time later than the current clock means the
        // clock went back: the layer list is cleared and the stored time reset to -1. The initial
        // download screen then replaces this one. For example, stored 5000 and now 4000 takes that
        // path, while now 6000 stores 6000.
        long recordedTime = LegacyPrefs.getLastResumeTime(this);
        if (recordedTime == -1) {
            // Just record the time and continue
            LegacyPrefs.setLastResumeTime(this, signalTime);
        } else if (signalTime < recordedTime) {
            finish();
            SettingsStore.clearMapLayerList(this);
            LegacyPrefs.setLastResumeTime(this, -1);
            Intent intent = new Intent(MainActivity.this, InitialDownloadPendingActivity.class);
            startActivity(intent);
            return;
        } else {
            LegacyPrefs.setLastResumeTime(this, signalTime);
        }

        // The screen stays on for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        refreshMapState();
        updateSystemBars(bottomNavigation.getSelectedItemId());

        // Show subscription token attachment dialog once every week
        if (SettingsStore.isSubscriptionTokenAttachedToAnotherAccount(this) &&
                (!SettingsStore.isTimerRunning(this, "subscription_token_attached_to_another_account")||
                SettingsStore.isTimerExpired(this, "subscription_token_attached_to_another_account"))) {
            // The license screen opens when the token is tied to another account and the weekly
            // timer is not running or has run out. Each time it opens, the timer restarts for 7
            // days.
            SettingsStore.startTimer(this, "subscription_token_attached_to_another_account", TimeUnit.DAYS.toMillis(7));
            startActivity(new Intent(this, LicenseActivity.class));
        }

        // Check if currently selected Feature Categories version is outdated
        if (bottomNavigation.getSelectedItemId() == R.id.main_activity_show_map) {
            // Checked only on the map tab, and only for local feature versions of at least 100000.
            // The dialog needs a server version above the last suggested one and above the local
            // one. For example, local 100005, suggested 100007 and server 100010 show it; server
            // 100007 does not.
            FeaturesVersion featuresVersion = AppFolders.findLatestFeatures(this);
            Integer currentPoolSize = featuresVersion != null ? (Integer) featuresVersion.version : null;
            if (currentPoolSize != null && currentPoolSize >= 100000) {
                Integer latestVersion = SettingsStore.getFeatureCategoriesServerVersion(this);
                if (latestVersion != null && latestVersion > SettingsStore.getSuggestedFeaturesDbVersionDownload(MainActivity.this)) {
                    if (currentPoolSize < latestVersion) {
                        MessageDialogFragment.showTitledDialog(
                                getSupportFragmentManager(),
                                "features_db_update_available",
                                null,
                                getString(R.string.features_db_update_suggestion_dialog),
                                getString(R.string.button_yes),
                                getString(R.string.button_cancel));
                    }
                }
            }
        }

        // Runs again on every resume that passes the same check as in onCreate.
        if (!dialogShowing && SettingsStore.isTermsAndConditionsAccepted(getApplicationContext())) {
            StartupTasks.run(MainActivity.this);
        }

        Intercom.client().handlePushMessage();
        SnoozeNotifier.refreshSnoozeAlarm(MainActivity.this);
        // The same pendingIntent is passed on each resume until scheduleShowMapTab clears it.
        KsIntentHandler.handleIntent(this, pendingIntent);

        // scheduleShowMapTab runs only after Firebase answers. A null pendingIntent never reaches
        // it, because processDynamicLink returns early.
        processDynamicLink(pendingIntent, this::scheduleShowMapTab);

        // Refreshed on every resume, whatever the paused check in the receiver decided.
        CloudSettingsRefresher.refresh(this);
    }

    private void scheduleShowMapTab() {

        // Cleared before the checks, so the intent is not handled again on later resumes even when
        // the tab switch is skipped below.
        pendingIntent = null;
        // The tab switch is skipped while a dialog is pending, terms are not accepted, or any
        // creation mode, planned route or offline capture is active.
        if (dialogShowing ||
                !SettingsStore.isTermsAndConditionsAccepted(getApplicationContext()) ||
                SettingsStore.isCreatingAnnotation(MainActivity.this) ||
                SettingsStore.isCreatingRoute(MainActivity.this) ||
                SettingsStore.isMapFeedbackCreating(MainActivity.this) ||
                SettingsStore.hasPlannedRoute(MainActivity.this) ||
                SettingsStore.isCreatingOfflineMap(MainActivity.this)) {
            return;
        }
        // Show the map tab after a short delay
        Handler handler = new Handler();
        // The runnable calls showMapTabIfReady after 1250 ms on the looper of the calling thread.
        // showMapTabIfReady checks dialogShowing and the terms again at that time.
        handler.postDelayed(new ShowMapTabRunnable(this), 1250);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isMapDisplayed", mapDisplayed);
        super.onSaveInstanceState(outState);
        // Set after super has saved state; onResume clears it.
        stateSaved = true;
    }

    private void switchTab(int id) {
        // Nothing to do if the tab is already selected
        if (bottomNavigation.getSelectedItemId() == id) {
            return;
        }
        // When called from the navigation listener, the bar still reports the previous item, so
        // the check above lets the switch go ahead.
        switch (id) {
            // The map tab hides the annotations fragment but removes the menu fragment. Both use
            // commitAllowingStateLoss, so the switch also works after state is saved.
            case R.id.main_activity_show_map:
                AnnotationsFragment a =
                        (AnnotationsFragment)
                                getSupportFragmentManager().findFragmentByTag("annotationsfragment");
                if (a != null && a.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(a)
                            .commitAllowingStateLoss();
                }
                Fragment f =
                        getSupportFragmentManager().findFragmentByTag("menufragment");
                if (f != null && f.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(f).commitAllowingStateLoss();
                }
                break;
            // An existing annotations fragment is shown again with its state; otherwise a new one
            // is placed in the shared container.
            case R.id.main_activity_annotations:
                AnnotationsFragment annotationsFragment =
                        (AnnotationsFragment)
                                getSupportFragmentManager().findFragmentByTag("annotationsfragment");
                if (annotationsFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(annotationsFragment)
                            .commit();
                } else {
                    AnnotationsFragment fragment = new AnnotationsFragment();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.annotations_view_fragment,
                                    fragment,
                                    "annotationsfragment")
                            .commit();
                }
                break;
            // The menu gets a new MenuFragment each time. replace removes whatever sits in the
            // shared container, including an annotations fragment, which is then created anew on
            // its next selection.
            case R.id.main_activity_menu:
                MenuFragment fragment = new MenuFragment();
                Bundle extras = new Bundle();
                extras.putBoolean("map_displayed", mapDisplayed);
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.annotations_view_fragment,
                                fragment,
                                "menufragment")
                        .commit();
                break;
        }
    }

    /**
     * Both cache tasks broadcast map_cache_cleared, which makes the receiver rebuild the map
     * fragment. The old-data task also removes its progress dialog first.
     */
    @Override
    public void onTaskDone(BackgroundTask task, String tag) {
        if ("task_clear_cache".equals(tag)) {
            Intent intent = new Intent("map_cache_cleared");
            LocalBroadcast.getInstance(MainActivity.this).sendBroadcast(intent);
        } else if ("task_clear_old_map_data_in_cache".equals(tag)) {
            MessageDialogFragment.removeDialog(
                    getSupportFragmentManager(),
                    "dialog_clearing_old_map_data_from_cache");

            Intent intent = new Intent("map_cache_cleared");
            LocalBroadcast.getInstance(MainActivity.this).sendBroadcast(intent);
        }
    }

    @Override
    public void onTaskCancelled(BackgroundTask task, String tag) {
    }

    @Override
    public void onSnoozeTimeSelected(String annotationId, long snoozeUntil) {
        // Zero or a negative time leaves the annotation untouched. A positive time, in epoch
        // milliseconds, is stored, shown in a toast as day.month.year in the default locale, and
        // fed into the snooze alarm.
        if (snoozeUntil > 0L) {
            Annotation annotation = SyncDatabase.getInstance(this).getAnnotation(annotationId, false);
            annotation.snoozeUntilTimestamp = snoozeUntil;
            SyncDatabase.getInstance(this).updateAnnotation(annotation, true);
            DateFormat format = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
            Toast.makeText(this, String.format(getString(R.string.toast_annotation_snoozed_until),
                    format.format(new Date(snoozeUntil))), Toast.LENGTH_SHORT).show();
            SnoozeNotifier.refreshSnoozeAlarm(this);
        }
    }

    /**
     * Starts route creation only when no recorded route id is stored; otherwise it shows the
     * already-ongoing dialog. It returns whether creation started, e.g. false while a recording
     * exists.
     */
    @Override
    public boolean isBottomSheetShown() {
        String routeId = SettingsStore.getRecordedRouteLocalId(this);

        boolean sheetOpened = routeId == null;
        if (sheetOpened) {
            SettingsStore.setCreatingRoute(this, true);
        } else {
            MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                    "dialog_route_recording_already_ongoing",
                    getString(R.string.dialog_route_recording_already_ongoing),
                    getString(R.string.button_ok),
                    null);
        }
        return sheetOpened;
    }

    @Override
    public void onLocate() {
        // Request permissions first; continue only if no request was needed
        if (!LocationPermissions.requestLocationPermission(MainActivity.this)) {
            // Without auto rotation, the map fragment gets setZoomLevel(0) and setVisible(false)
            // after navigation is toggled.
            MapSessionManager.toggleNavigation(this);
            if (!SettingsStore.isMapAutoRotationEnabled(MainActivity.this)) {
                getMapFragment().setZoomLevel(0);
                getMapFragment().setVisible(false);
            }
        }
    }

    /**
     * Opens SearchActivity with the current map target, the current position, the provider list,
     * an info text and the provider authority.
     */
    @Override
    public void onZoomIn() {
        Intent intent = new Intent(this, SearchActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("extra_map_center",
                MapSessionManager.getCurrentMap().getTarget());
        b.putSerializable("extra_user_location",
                MapSessionManager.getCurrentMap().getPosition());
        ArrayList<Object> searchProviders = new ArrayList<>();
        searchProviders.add(new CoordinateSearchProvider());
        searchProviders.add(new GeocodeSearchProvider());
        // A nautical base map gets only the coordinate and geocode providers; any other base map
        // gets all four.
        if (!SettingsStore.getMapType(getApplicationContext()).isNautical()) {
            searchProviders.add(new PlaceSearchProvider());
            searchProviders.add(new CategorySearchProvider());
        }
        b.putSerializable("search_provider_list", searchProviders);
        b.putString("info_text", getString(R.string.search_info_text));
        b.putString("provider_authority", getString(R.string.search_providers_authority));

        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * When the feature is restricted, the dialog is the only effect. Otherwise the selected
     * tracker is cleared and RouteSession.start runs. True is returned in both cases.
     */
    @Override
    public boolean isRouteMode() {
        if (!FeatureSubscriptionDialog.showIfFeatureRestricted(MainActivity.this,
                getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.RoutePlanning)) {
            SettingsStore.setSelectedTrackerId(this, null);
            RouteSession.getInstance(MainActivity.this).start();
        }
        return true;
    }

    /**
     * Only sets the creating-annotation flag and always returns true.
     */
    @Override
    public boolean isAnnotationMode() {
        SettingsStore.setCreatingAnnotation(MainActivity.this, true);
        return true;
    }

    @Override
    public void onLayers() {
        MapSessionManager.openLayers(this, true);
    }

    @Override
    public void onMoreSettings() {
        // Open map settings
        MapSettingsDialog.show(getSupportFragmentManager(), MainActivity.this);
    }

    /**
     * Does nothing unless a menu fragment is attached; show is passed straight to populateMenu,
     * and callers pass mapDisplayed.
     */
    public void updateMenuFragment(boolean show) {
        MenuFragment f =
                (MenuFragment) getSupportFragmentManager().findFragmentByTag("menufragment");
        if (f != null) {
            f.populateMenu(show);
        }
    }

    /**
     * Called when What's new is dismissed outside the dialog callbacks; it does the same as
     * declining it.
     */
    public void onWhatsNewDismissed() {
        dialogShowing = false;
        showMapTabIfReady();
    }

    public void setMapRotation(double rotation) {
        // Only if rotation is not calculated
        if (!Double.isNaN(rotation)) {
            // Any other value, e.g. 90.0, is handed to the controls as the bearing; NaN leaves the
            // shown bearing unchanged.
            mapState.setBearing(rotation);
        }
    }

    /**
     * These static helpers give the anonymous receiver access to the enclosing instance's fields
     * and methods; each one only reads, writes or forwards.
     */
    private static MapControls getMapStateController(MainActivity mainActivity) {
        return mainActivity.mapState;
    }

    private static boolean isStateSaved(MainActivity mainActivity) {
        return mainActivity.stateSaved;
    }

    private static void setMapDisplayed(MainActivity mainActivity, boolean b) {
        mainActivity.mapDisplayed = b;
    }

    private static void setFragmentsPending(MainActivity mainActivity, boolean b) {
        mainActivity.fragmentsPending = b;
    }

    private static MapViewCallback getMapFragmentOf(MainActivity mainActivity) {
        return mainActivity.getMapFragment();
    }

    private static void refreshMapFragment(MainActivity mainActivity) {
        mainActivity.refreshMapState();
    }

    private static BottomSheetController getBottomSheetManager(MainActivity mainActivity) {
        return mainActivity.bottomSheetManager;
    }

    private static BottomNavigationView getBottomNavigation(MainActivity mainActivity) {
        return mainActivity.bottomNavigation;
    }

    private static void addMapFragmentNow(MainActivity mainActivity) {
        mainActivity.addMapFragment();
    }

    /**
     * Looks up the fragment tagged map by addMapFragment; it returns null before one is added or
     * after it is removed.
     */
    private MapViewCallback getMapFragment() {
        return (MapViewCallback) getSupportFragmentManager().findFragmentByTag("map");
    }

    /**
     * The menu tab stands where the drawer was, so closing it goes back to the map tab, as Back
     * does.
     */
    public void closeDrawer() {
        if (bottomNavigation.getSelectedItemId() == R.id.main_activity_menu) {
            bottomNavigation.setSelectedItemId(R.id.main_activity_show_map);
        }
    }

    /**
     * Support needs the Intercom user hash, which comes with the settings. They are downloaded
     * behind a progress dialog, and MapFragment opens the messenger once they have arrived.
     */
    public void handleMissingSupportToken() {
        MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(),
                "dialog_intercom_get_user_hash_sync_download",
                null, null, null, getString(R.string.please_wait),
                null, null, null, null, true, false);
        KarttaselainBackendRequestIntentService.enqueueRequest(this,
                "request_intercom_get_user_hash_sync_download_display_conversations",
                new SyncRequest(true));
    }
}
