/*
 * Lists the stored trackers and lets the user turn tracking on or off, open a tracker's details,
 * jump to its map location, or add a new one. reloadTrackers refills the list the adapter was
 * given from the sync database and chooses between the empty view and the sync progress view. The
 * list reloads on resume, on return from the details screen, and on local broadcasts for a
 * finished sync or a successful edit or delete. A self-reposting five-second task only asks the
 * adapter to redraw, and onDestroy cancels it and unregisters the receiver.
 */
package com.melletor.karttaselaincore.trackers;

import app.core.MapSelection;
import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import resources.MenuResources;
import app.resources.ids.StringIds;
import app.sync.SyncDatabase;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.trackers.Tracker2;
import ui.themed.ThemedActivity;
import app.broadcast.LocalBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.DeleteTrackerRequest;
import com.melletor.karttaselaincore.backend.EditTrackerRequest;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncIntentService;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TrackersActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    /**
     * The list object handed to the adapter in onCreate; reloadTrackers clears and refills it in
     * place instead of replacing it.
     */
    List trackers;
    TrackerListAdapter adapter;


    /**
     * Request code 1 is what makes onActivityResult reload the list when the details screen
     * returns.
     */
    private void openTrackerDetails(Tracker2 tracker) {
        Intent intent = new Intent(this, TrackerDetailsActivity.class);
        intent.putExtra("id", tracker.id);

        startActivityForResult(intent, 1);
    }

    private void openStore(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://store.example"));
        startActivity(intent);
    }

    @Override
    public void onPositiveClicked(String tag, String id, String arg) {
    }

    @Override
    public void onNeutralClicked(String tag, String id, String arg) {
    }

    @Override
    public void onNegativeClicked(String tag, String id) {
    }

    @Override
    public void onCancelled(String tag, String id) {
    }


    /**
     * Does nothing while trackers are disabled or when the tracker has no location; otherwise it
     * saves the tracker as the selected map marker, opens its location and sends SHOW_MAP_TAB as a
     * local broadcast.
     */
    private void onTrackerItemClick(AdapterView parent, View view, int position, long id) {
        if (!SettingsStore.isTrackersEnabled(this)) {
            return;
        }
        Tracker2 tracker = adapter.getTrackerAt(position);
        LatLng location = tracker.location;

        if (location != null) {
            SettingsStore.saveSelectedMarker(this, MapSelection.SelectionType.Tracker, tracker.id, location);
            MapSessionManager.openLocation(this, tracker);

            Intent intent = new Intent("SHOW_MAP_TAB");
            LocalBroadcast.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * With any trackers both placeholder views are hidden; with none, one of the two is shown.
     */
    private void reloadTrackers() {
        trackers.clear();
        trackers.addAll(SyncDatabase.getInstance(this).getAllTrackers());
        adapter.notifyDataSetChanged();

        if (trackers.isEmpty()) {
            // While a sync is running and no since token exists yet, show the progress view instead of the empty view
            if (SyncHelper.hasSinceToken(this) || !SyncIntentService.isRunning()) {
                findViewById(IdResources.emptyView).setVisibility(View.VISIBLE);
                findViewById(IdResources.syncProgress).setVisibility(View.GONE);
            } else {
                findViewById(IdResources.emptyView).setVisibility(View.GONE);
                findViewById(IdResources.syncProgress).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(IdResources.emptyView).setVisibility(View.GONE);
            findViewById(IdResources.syncProgress).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes skip the reload but still reach the superclass.
        if (requestCode == 1) {
            reloadTrackers();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activityTrackers);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView)findViewById(IdResources.trackersList);
        trackers = new ArrayList();
        // Row taps go to onTrackerItemClick, while the adapter's own callback opens the details
        // screen.
        adapter = new TrackerListAdapter(this, LayoutResources.trackerListItem, trackers,
                (tracker) -> openTrackerDetails(tracker));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((a, v, position, id) -> onTrackerItemClick(a, v, position, id));

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("karttaselain_backend_request_complete");
        // Unregistered only in onDestroy, so these broadcasts are received for the activity's
        // whole life, also while it is in the background.
        LocalBroadcast.getInstance(this).registerReceiver(backendReceiver, filter);

        final SwitchMaterial trackerSwitch = (SwitchMaterial)findViewById(IdResources.trackersSwitch);
        // Switching on first checks the feature restriction; if the subscription dialog is shown,
        // the switch is forced off and false is stored. Otherwise the setting follows the switch,
        // the label changes and the adapter redraws.
        trackerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && FeatureSubscriptionDialog.showIfFeatureRestricted(
                        TrackersActivity.this, getSupportFragmentManager(),
                        FeatureSubscriptionDialog.FeatureContext.Trackers)) {
                    // This setChecked(false) calls the listener again with isChecked false, which
                    // takes the else branch and stores false a second time.
                    trackerSwitch.setChecked(false);
                    SettingsStore.setTrackersEnabled(TrackersActivity.this, false);
                } else {
                    SettingsStore.setTrackersEnabled(TrackersActivity.this, isChecked);
                    if (isChecked) {
                        trackerSwitch.setText(StringIds.trackersOn);
                    } else {
                        trackerSwitch.setText(StringIds.trackersOff);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Runs after the listener is attached, so restoring an enabled setting fires the listener
        // and repeats the restriction check at startup; the label lines below cover a call that
        // changes nothing and so fires no listener.
        trackerSwitch.setChecked(SettingsStore.isTrackersEnabled(this));
        if (trackerSwitch.isChecked()) {
            trackerSwitch.setText(StringIds.trackersOn);
        } else {
            trackerSwitch.setText(StringIds.trackersOff);
        }

        Button btnStore = (Button)findViewById(IdResources.storeButton);
        btnStore.setOnClickListener((v) -> openStore(v));

        handler2.postDelayed(refreshTask, 5000);
        reloadTrackers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.trackersMenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcast.getInstance(this).unregisterReceiver(backendReceiver);
        handler2.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The create screen opens only when showIfFeatureRestricted shows no dialog.
        if (id == IdResources.actionAddTracker) {
            if (!FeatureSubscriptionDialog.showIfFeatureRestricted(
                    this, getSupportFragmentManager(),
                    FeatureSubscriptionDialog.FeatureContext.Trackers)) {
                startActivity(new Intent(this, TrackerCreateActivity.class));
            }
        } else if (id == IdResources.actionStore) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://store.example"));
            startActivity(intent);
        } else if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up trackers added in the create screen, which is started
        // without a result code.
        reloadTrackers();
    }


    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and refreshTask runs there.
     */
    Handler handler2 = new Handler();
    // Redraws the list every five seconds
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            // Clearing everything pending before re-posting keeps exactly one refresh queued, even
            // if the task had been posted more than once.
            handler2.removeCallbacksAndMessages(null);
            handler2.postDelayed(this, 5000);
        }
    };

    private BroadcastReceiver backendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                reloadTrackers();
            } else if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                // Backend results carry a task tag, the request and a BackendResult; only
                // successful edits and deletes reload, and other tags or failures are ignored.
                String tag = intent.getStringExtra("extra_tag");

                if ("task_edit_tracker".equals(tag)) {
                    EditTrackerRequest request =
                            (EditTrackerRequest)intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");
                    if (result.equals(BackendResult.Success)) {
                        reloadTrackers();
                    }
                } else if ("task_delete_tracker".equals(tag)) {
                    DeleteTrackerRequest request =
                            (DeleteTrackerRequest)intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult)intent.getSerializableExtra("extra_result");
                    if (result.equals(BackendResult.Success)) {
                        reloadTrackers();
                    }
                }
            }
        }
    };
}
