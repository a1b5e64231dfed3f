/*
 * Lists the map feedback records kept in OfflineMapStore and lets the user delete them, add one or
 * open contact details. refreshFeedbacks reloads three lists from the store. The full list backs
 * the list adapter, while the sizes of the pending and sent lists enable the two delete menu
 * items. It runs on create, after each deletion and when a local broadcast reports changes. The
 * upload service is enqueued on create and on every resume. While
 * MapFeedbackUploadIntentService.processing is set, the long-press selection and both delete
 * actions show a message instead. start() supplies the map id and clears the creating flag that
 * the add action sets.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import adapters.MapFeedbackAdapter;
import app.broadcast.LocalBroadcast;
import settings.AppSettings;
import app.core.SettingsStore;
import app.core.MapSource;
import app.offlinemap.MapFeedback;
import app.offlinemap.OfflineMapStore;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

import ui.themed.ThemedActivity;

public class MapFeedbackActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {
    /**
     * Reloads the lists when a feedback action arrives. It is registered in onCreate with a filter
     * for map_feedbacks_updated and unregistered in onDestroy.
     */
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("map_feedbacks_updated") ||
                    intent.getAction().equals("map_feedback_created")) {
                refreshFeedbacks();
            }
        }
    };

    /**
     * allFeedbacks is the adapter's backing list, so refreshFeedbacks clears and refills the same
     * instance instead of replacing it. pendingFeedbacks and sentFeedbacks are used only for their
     * sizes in onPrepareOptionsMenu.
     */
    MapFeedbackAdapter adapter;
    List<MapFeedback> allFeedbacks, sentFeedbacks, pendingFeedbacks;
    private String mapId;
    private Menu optionsMenu;

    /**
     * Deletes each given record from the store by id, leaves selection mode and reloads. An empty
     * collection only leaves selection mode and reloads.
     */
    private void deleteFeedbacks(Collection<MapFeedback> feedbacks) {
        for (MapFeedback feedback : feedbacks) {
            OfflineMapStore.getInstance(this).deleteFeedback(feedback.id);
        }
        adapter.getSelection().setSelectionMode(false);
        refreshFeedbacks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction("map_feedbacks_updated");
        LocalBroadcast.getInstance(this).registerReceiver(feedbackReceiver, intFilt);

        // The add action uses this id to look up the map's source provider.
        mapId = getIntent().getStringExtra("extra_map_id");

        setContentView(Layouts.activity_map_feedback);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        ListView listView = findViewById(Ids.feedback_list);

        // The lists must exist before the adapter is built on allFeedbacks, and the adapter must
        // exist before refreshFeedbacks, which notifies it.
        allFeedbacks = new ArrayList<>();
        sentFeedbacks = new ArrayList<>();
        pendingFeedbacks = new ArrayList<>();

        adapter = new MapFeedbackAdapter(this, Layouts.item_map_feedback, allFeedbacks);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press enters selection mode with the pressed row selected, unless an
                // upload is running.
                if (MapFeedbackUploadIntentService.processing) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                        getString(Strings.cant_delete_selected_when_sending),
                        getString(Strings.ok),
                        null);
                    return true;
                }
                adapter.getSelection().setSelectionMode(true);
                adapter.getSelection().setItemSelected(i, true);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        refreshFeedbacks();
        MapFeedbackUploadIntentService.enqueue(this);
    }

    private void refreshFeedbacks() {
        allFeedbacks.clear();
        // Null filters load every record. A single status string limits the second and third
        // queries to pending and sent records.
        allFeedbacks.addAll(OfflineMapStore.getInstance(this).getFeedbacks(null, null));

        pendingFeedbacks.clear();
        pendingFeedbacks.addAll(OfflineMapStore.getInstance(this).getFeedbacks(new String[]{ "pending" }, null));

        sentFeedbacks.clear();
        sentFeedbacks.addAll(OfflineMapStore.getInstance(this).getFeedbacks(new String[]{ "sent" }, null));

        adapter.notifyDataSetChanged();

        // The empty view shows only when the store holds no records at all.
        if (allFeedbacks.isEmpty()) {
            this.findViewById(Ids.empty_view).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(Ids.empty_view).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.map_feedback, menu);
        // Kept so action_select can reach the edit item, which stays hidden while selection mode
        // is on.
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance(this).unregisterReceiver(feedbackReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == Ids.action_select) {
            MenuItem editItem = optionsMenu.findItem(Ids.action_edit);
            if (adapter.getSelection().isSelectionMode()) {
                adapter.getSelection().setSelectionMode(false);
                editItem.setVisible(true);
            } else {
                adapter.getSelection().setSelectionMode(true);
                editItem.setVisible(false);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (itemId == Ids.action_delete_pending) {
            // The pending records are read at tap time and captured by the listener, so confirming
            // deletes exactly the records whose count the dialog showed.
            if (MapFeedbackUploadIntentService.processing) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                        getString(Strings.cant_delete_pending_when_sending),
                        getString(Strings.ok),
                        null);
            } else {
                Collection<MapFeedback> feedbacks = OfflineMapStore.getInstance(this).getFeedbacks(new String[]{ "pending" }, null);
                DialogUtils.showDeleteConfirmDialog(this, feedbacks.size(), new DialogUtils.ConfirmListener() {
                    @Override
                    public void confirm() {
                        deleteFeedbacks(feedbacks);
                    }
                });
            }
        } else if (itemId == Ids.action_delete_sent) {
            // Works like the pending branch, but with a sent-specific title and message.
            if (MapFeedbackUploadIntentService.processing) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                        getString(Strings.cant_delete_sent_when_sending),
                        getString(Strings.ok),
                        null);
            } else {
                Collection<MapFeedback> feedbacks = OfflineMapStore.getInstance(this).getFeedbacks(new String[]{"sent"}, null);
                DialogUtils.showDeleteConfirmation(this, feedbacks.size(),
                        new DialogUtils.ConfirmListener() {
                            @Override
                            public void confirm() {
                                deleteFeedbacks(feedbacks);
                            }
                        },
                        getString(Strings.delete_sent_title),
                        getString(Strings.delete_sent_message));
            }
        } else if (itemId == Ids.action_add_feedback) {
            // Only maps whose source provider is "MML" accept new feedback; for others a message
            // explains why. For MML maps the creating flag is set in SettingsStore and the screen
            // closes.
            if (!"MML".equals(MapSource.findById(this, mapId).provider)) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_provider_not_mml",
                        getString(Strings.provider_not_mml),
                        getString(Strings.ok),
                        null);
            } else {
                SettingsStore.setMapFeedbackIsCreating(this, true);
                finish();
            }
        } else if (itemId == Ids.action_contact_details) {
            startActivity(new Intent(this, MapFeedbackContactDetailsActivity.class));
        } else if (itemId == android.R.id.home) {
            finish();
        }

        // Every branch except action_select reaches the superclass call; action_select reports the
        // item as handled itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // In selection mode the add and contact actions are hidden. Each delete action is enabled
        // only when its list held records at the last refresh.
        boolean selection = adapter.getSelection().isSelectionMode();

        MenuItem menuItem = menu.findItem(Ids.action_add_feedback);
        menuItem.setVisible(!selection);

        menuItem = menu.findItem(Ids.action_contact_details);
        menuItem.setVisible(!selection);

        menuItem = menu.findItem(Ids.action_delete_pending);
        if (pendingFeedbacks.size() == 0) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(true);
        }

        menuItem = menu.findItem(Ids.action_delete_sent);
        if (sentFeedbacks.size() == 0) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enqueued again on every resume, including a return from contact details.
        MapFeedbackUploadIntentService.enqueue(this);

        // The extra is removed before the dialog is shown, so later resumes of this instance do
        // not show it again.
        if (getIntent().getBooleanExtra("extra_feedback_created", false)) {
            getIntent().removeExtra("extra_feedback_created");
            MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_feedback_created",
                    getString(Strings.feedback_created),
                    getString(Strings.ok),
                    null);
        }
    }

    /**
     * Clears the creating flag and the map feedback prompt setting before opening the screen. The
     * boolean decides whether onResume shows the feedback-created dialog.
     */
    public static void start(Context context, String mapId, boolean letFeedbackCreatedDialogBeShown) {
        SettingsStore.setMapFeedbackIsCreating(context, false);
        AppSettings.setMapFeedbackPrompt(context, false);

        Intent intent = new Intent(context, MapFeedbackActivity.class);
        intent.putExtra("extra_map_id", mapId);
        intent.putExtra("extra_feedback_created", letFeedbackCreatedDialogBeShown);

        context.startActivity(intent);
    }

    /**
     * Every dialog shown here passes only an OK label, so no response needs handling.
     */
    @Override
    public void onPositiveClicked(String dialogId, String button1, String button2) {

    }

    @Override
    public void onNegativeClicked(String dialogId, String button1) {

    }

    @Override
    public void onCancelled(String dialogId, String button1) {

    }

    @Override
    public void onNeutralClicked(String dialogId, String button1, String button2) {

    }

}
