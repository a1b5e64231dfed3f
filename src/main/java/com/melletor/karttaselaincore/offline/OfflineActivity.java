/*
 * Shows the stored offline maps in a list, lets the user select, rename, delete and move them
 * between storage areas, and handles taps on single maps through tagged dialogs. OfflineMapStore
 * is the source of truth: refreshList reloads the shared items list from it on resume, after each
 * change made here, and whenever the local broadcast receiver hears an update, delete or
 * transfer-finished action. A tap outside selection mode opens a MessageDialogFragment chosen by
 * the map's status, with the map id as its data. The dialog's button callbacks then look the map
 * up again by that id to change its status, pause or start downloads, or mark it for deletion. The
 * options menu is rebuilt in onPrepareOptionsMenu from the adapter's selection state, and starting
 * a new map or previewing a ready one writes SettingsStore flags and then finishes the activity.
 */
package com.melletor.karttaselaincore.offline;

import app.core.SettingsStore;
import app.downloads.ui.DownloadListAdapter;
import app.downloads.ui.TaskPool;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.MenuRes;
import app.resources.ids.StringIds;
import app.resources.ids.StyleRes;
import app.ui.dialog.AppStorage;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.ui.dialog.NetworkUtils;
import ui.themed.ThemedActivity;

import app.broadcast.LocalBroadcast;

import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OfflineActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    /**
     * Set by onCreateOptionsMenu and later read by onOptionsItemSelected and by the rename
     * dialog's button, so those paths rely on the options menu having been created first.
     */
    private Menu menu;
    DownloadListAdapter adapter;
    /**
     * The same list instance is handed to the adapter in onCreate; refreshList clears and refills
     * it in place rather than replacing it, so the adapter keeps drawing from it. It holds
     * OfflineMap objects.
     */
    List items;

    /**
     * Click handler for the empty-list container set in refreshList; it runs the same checks as
     * the add-offline-map menu item. When showIfFeatureRestricted returns true nothing else
     * happens. An existing pending map blocks creating another one. Otherwise location tracking is
     * turned off, the creating flag is set and the guide-shown flag is reset before the activity
     * closes.
     */
    private void onCreateMapsClicked(View v) {

        if (!FeatureSubscriptionDialog.showIfFeatureRestricted(this, getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.OfflineMaps)) {
            if (OfflineMapStore.getInstance(this).hasPendingMaps()) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_create_offline_maps_pending", getString(StringIds.cantCreatePendingMessage), getString(StringIds.ok), null);
            } else {
                SettingsStore.setTrackLocationEnabled(this, false);
                SettingsStore.setCreatingOfflineMap(this, true);
                SettingsStore.setCreatingOfflineMapGuideShown(this, false);
                finish();
            }
        }
    }

    /**
     * Only reacts to the three actions registered in onCreate; each one reloads the whole list
     * from the store.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("offline_maps_updated")
                || intent.getAction().equals("offline_maps_deleted")
                || intent.getAction().equals("broadcast_offline_maps_transfer_finished")) {

                refreshList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listener for offline_maps_update broadcasts
        IntentFilter filter = new IntentFilter();
        // These action strings must match the ones compared in updateReceiver.onReceive, or the
        // receiver would get intents it ignores, or miss ones it handles.
        filter.addAction("offline_maps_updated");
        filter.addAction("offline_maps_deleted");
        filter.addAction("broadcast_offline_maps_transfer_finished");

        // Registered for the whole activity lifetime and paired with the unregister call in
        // onDestroy.
        LocalBroadcast.getInstance(this).registerReceiver(updateReceiver, filter);

        // Must come before every findViewById call below, which would otherwise find no views.
        setContentView(LayoutResources.activityOffline);

        // In case we don't use custom name, we shall show the application icon in the ActionBar.
        if (SettingsStore.hasCustomName(this)) {
            ((ImageView) findViewById(IdResources.appIcon)).setVisibility(View.GONE);
        }

        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView)findViewById(IdResources.offlineMapsList);
        items = new ArrayList();
        adapter = new DownloadListAdapter(this, LayoutResources.offlineMapListItem, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long l) {
                final OfflineMap item = (OfflineMap) adapter.getItem(position);

                // In selection mode a tap toggles the row instead of opening dialogs. Maps that
                // are pending delete or downloading cannot be toggled, but the list is redrawn
                // either way.
                if (adapter.getSelection().isSelectionMode()) {
                    if (!"pending_delete".equals(item.status) && !"downloading".equals(item.status)) {
                        adapter.getSelection().toggleItem(position);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // Outside selection mode every dialog below is gated by the subscription check
                    // first.
                    if (!FeatureSubscriptionDialog.showIfFeatureRestricted(OfflineActivity.this, getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.OfflineMaps)) {
                        // The branches are ordered: a null tilesDbPath wins over any status, so
                        // even a paused map with no database path gets the folder-not-found
                        // dialog, whose positive button calls restoreDatabase in
                        // onPositiveClicked. The next branch shows the no-network dialog while
                        // offline for every status except downloading and ready, so the paused and
                        // failed branches further down only run with a network present.
                        if (item.tilesDbPath == null) {
                            MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_folder_not_found", item.id, getString(StringIds.folderNotFoundTitle), null, getString(StringIds.folderNotFoundMessage), getString(StringIds.restore), getString(StringIds.cancel), null, null, false, true);
                        } else if (!NetworkUtils.isNetworkAvailable(OfflineActivity.this) && !"downloading".equals(item.status) && !"ready".equals(item.status)) {
                            // Don't show "No network" dialog for ready maps, because it's possible to use them without connection.
                            MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_no_network", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.noNetworkMessage), getString(StringIds.ok), null, null, null, false, true);
                        } else if ("downloading".equals(item.status)) {
                            // A downloading map gets here even when offline, because the
                            // no-network branch excludes it. The positive handler pauses it, and
                            // the neutral handler in onNeutralClicked deletes it.
                            MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_cancel_pause_download", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.cancelPauseDownloadMessage), getString(StringIds.pause), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                        } else if ("paused".equals(item.status) || "no_valid_quota".equals(item.status)) {
                            // item.allowDownloadWithoutWifi is set to true when the user accepts
                            // the no-Wi-Fi dialog (see onPositiveClicked), so after that choice
                            // later resumes skip the Wi-Fi question and go straight to the continue
                            // dialog.
                            if (item.allowDownloadWithoutWifi || NetworkUtils.isWifiConnected(OfflineActivity.this)) {
                                // Wi-Fi is connected or the user already consented, so the plain
                                // continue dialog is shown, and its positive button only sets the
                                // status to downloading.
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.pausedMessage), getString(StringIds.continueDownload), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            } else {
                                // Example: a paused map on mobile data with
                                // allowDownloadWithoutWifi false lands here. Accepting sets that
                                // flag, so the next tap on the same map goes to the continue
                                // dialog above.
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download_no_wifi", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.noWifiMessage), getString(StringIds.downloadWithoutWifi), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            }
                        } else if ("paused_no_wifi".equals(item.status)) {
                            // Same Wi-Fi test as the paused branch; only the message and the
                            // resume label differ, and the positive button is handled under the
                            // same dialog_continue_download tag.
                            if (item.allowDownloadWithoutWifi || NetworkUtils.isWifiConnected(OfflineActivity.this)) {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.pausedNoWifiMessage), getString(StringIds.resume), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            } else {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download_no_wifi", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.noWifiMessage), getString(StringIds.downloadWithoutWifi), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            }
                        } else if ("paused_no_network".equals(item.status)) {
                            // Same pattern again with the paused-no-network message; it is reached
                            // only when the network is up, since the earlier branch catches the
                            // offline case.
                            if (item.allowDownloadWithoutWifi || NetworkUtils.isWifiConnected(OfflineActivity.this)) {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.pausedNoNetworkMessage), getString(StringIds.continueDownload), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            } else {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download_no_wifi", item.id, getString(StringIds.downloadTitle), null, getString(StringIds.noWifiMessage), getString(StringIds.downloadWithoutWifi), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            }
                        } else if ("failed_network_error".equals(item.status)) {
                            // Failed maps reuse the continue and no-Wi-Fi tags but use the
                            // download-failed title, so their positive button restarts the
                            // download just as for paused maps.
                            if (item.allowDownloadWithoutWifi || NetworkUtils.isWifiConnected(OfflineActivity.this)) {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download", item.id, getString(StringIds.downloadFailedTitle), null, getString(StringIds.failedNetworkErrorMessage), getString(StringIds.continueDownload), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            } else {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download_no_wifi", item.id, getString(StringIds.downloadFailedTitle), null, getString(StringIds.noWifiMessage), getString(StringIds.downloadWithoutWifi), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            }
                        } else if ("failed_writing_file".equals(item.status)) {
                            // Same as the network-error branch with the file-writing message. A
                            // ready map whose database file is missing, or any status not listed
                            // here, matches no branch and the tap does nothing.
                            if (item.allowDownloadWithoutWifi || NetworkUtils.isWifiConnected(OfflineActivity.this)) {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download", item.id, getString(StringIds.downloadFailedTitle), null, getString(StringIds.failedWritingFileMessage), getString(StringIds.continueDownload), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            } else {
                                MessageDialogFragment.showDialogWithOptions(getSupportFragmentManager(), "dialog_continue_download_no_wifi", item.id, getString(StringIds.downloadFailedTitle), null, getString(StringIds.noWifiMessage), getString(StringIds.downloadWithoutWifi), getString(StringIds.cancel), getString(StringIds.delete), null, false, true);
                            }
                        } else if ("ready".equals(item.status) && item.dbFileExists()) {
                            // Set the selected offline map to be shown in the preview mode in the Map view.
                            SettingsStore.setShowOfflineMapPreview(OfflineActivity.this, item.id);

                            // Create Intent and set the map boundaries
                            Intent i = new Intent("SHOW_MAP_TAB");
                            // The extras carry the map's bounding box under the key "bounds",
                            // built from its north-east and south-west corners.
                            Bundle e = new Bundle();
                            e.putParcelable("bounds", new BoundingBox(new LatLng(item.latNorthEast, item.lonNorthEast), new LatLng(item.latSouthWest, item.lonSouthWest)));
                            i.putExtras(e);

                            // The preview map id is stored before the broadcast is sent, and the
                            // activity closes right after.
                            LocalBroadcast.getInstance(OfflineActivity.this).sendBroadcast(i);
                            // Close the activity
                            finish();
                        }
                    }
                }
            }
        });
        // A long press enters selection mode with the pressed row already selected. It is refused
        // for downloading maps by returning false, which leaves the event unconsumed.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView adapterView, View view, int position, long l) {
                final OfflineMap item = (OfflineMap) adapter.getItem(position);
                if (!item.status.equals("downloading")) {
                    adapter.getSelection().setSelectionMode(true);
                    adapter.getSelection().setItemSelected(position, true);
                    adapter.notifyDataSetChanged();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Show the subscription dialog for offline maps
        findViewById(IdResources.subscribeButton).setOnClickListener(v -> {
            // The button is always wired, but refreshList hides it whenever the subscription is
            // valid.
            FeatureSubscriptionDialog.showFeatureDialog(getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.OfflineMaps);
        });

        // Buttons for changing the offline maps destination
        SwitchMaterial a = (SwitchMaterial) findViewById(IdResources.storageSwitch);
        // The switch is set to the stored value before its listener is attached, so this initial
        // setChecked does not save the setting again or pop up the message dialog.
        a.setChecked(SettingsStore.isOfflineMapInExternalMemory(this));

        if (a.isChecked())
            a.setText(StringIds.storageExternal);
        else
            a.setText(StringIds.storageInternal);

        a.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The choice is saved as soon as the switch moves. The message joins the
                // selected-storage text, a blank line and the change note, and the label is
                // updated to match the new state.
                SettingsStore.setOfflineMapInExternalMemory(OfflineActivity.this, isChecked);

                String msg = isChecked ? getString(StringIds.storageExternalSelected) : getString(StringIds.storageInternalSelected);
                msg += "\n\n" + getString(StringIds.storageChangeNote);

                if (isChecked)
                    a.setText(StringIds.storageExternal);
                else
                    a.setText(StringIds.storageInternal);

                DialogUtils.showMessageDialog(OfflineActivity.this, getString(StringIds.offlineMapsStorage), msg);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.offlineMaps, menu);
        // Kept so the handlers outside the menu callbacks can show the add-offline-map item again
        // when selection mode ends.
        this.menu = menu;

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcast.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the store each time the activity comes back to the front, then asks the
        // download service to start any maps still queued.
        refreshList();

        // See if there are some maps queued for download and start them
        OfflineDownloadIntentService.startDownloadsIfPending(OfflineActivity.this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // b is the selection-mode flag. The delete item shows only in selection mode and is
        // enabled with one or more maps selected. Rename is enabled with exactly one selected,
        // which is the precondition showRenameDialog relies on. Example: with two selected, delete
        // is enabled and rename is not.
        boolean b = adapter.getSelection().isSelectionMode();

        MenuItem a;

        // Delete button
        a = menu.findItem(IdResources.actionDelete);
        a.setVisible(b);

        if (adapter.getSelection().getSelectedCount() > 0) {
            a.setEnabled(true);
        } else {
            a.setEnabled(false);
        }

        // Add offline map button
        a = menu.findItem(IdResources.actionAddOfflineMap);
        a.setVisible(!b);

        // Rename button
        a = menu.findItem(IdResources.actionRename);
        a.setVisible(b);
        if (adapter.getSelection().getSelectedCount() == 1) {
            a.setEnabled(true);
        } else {
            a.setEnabled(false);
        }

        // Selection mode button
        a = menu.findItem(IdResources.actionSelect);

        // Select is disabled with an empty list, and its title switches between select and
        // cancel-selection.
        if (items.size() == 0) {
            a.setEnabled(false);
        } else {
            a.setEnabled(true);
        }

        if (b) {
            a.setTitle(StringIds.cancelSelection);
        } else {
            a.setTitle(StringIds.select);
        }

        // Transfer section
        boolean externalStorageAvailable = AppStorage.getRemovableDir(this) != null;

        // Move maps to the external storage button
        a = menu.findItem(IdResources.actionMoveToExternal);
        // Both move items appear only in selection mode and only when a removable storage
        // directory exists.
        a.setVisible(b && externalStorageAvailable);

        // Move maps from the external storage button
        MenuItem b1 = menu.findItem(IdResources.actionMoveToInternal);
        b1.setVisible(b && externalStorageAvailable);

        // Each move item is enabled only if the selection has at least one map on the other side.
        // Example: one internal and one external map selected enables both items; nothing selected
        // leaves both disabled.
        if (b) {
            boolean areInternalStorageMaps = false;
            boolean areExternalStorageMaps = false;
            for (OfflineMap offlineMap : (List<OfflineMap>) adapter.getSelection().getSelectedItems()) {
                if (offlineMap.inExternalStorage) {
                    areExternalStorageMaps = true;
                } else {
                    areInternalStorageMaps = true;
                }
            }
            a.setEnabled(areInternalStorageMaps && externalStorageAvailable);
            b1.setEnabled(areExternalStorageMaps && externalStorageAvailable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // renameMapsMenuItem holds the add-offline-map item, which is hidden while selection mode
        // is on and shown again when it ends.
        final MenuItem renameMapsMenuItem = menu.findItem(IdResources.actionAddOfflineMap);

        // Toggles selection mode; notifyDataSetChanged redraws the rows, and the menu items are
        // recomputed in onPrepareOptionsMenu.
        if (item.getItemId() == IdResources.actionSelect) {
            if (adapter.getSelection().isSelectionMode()) {
                // Leave selection mode
                adapter.getSelection().setSelectionMode(false);
                renameMapsMenuItem.setVisible(true);
            } else {
                // Enter selection mode
                adapter.getSelection().setSelectionMode(true);
                renameMapsMenuItem.setVisible(false);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == IdResources.actionDelete) {
            // First, check if there are maps being downloaded
            final Collection<OfflineMap> mapsForRemoval = adapter.getSelection().getSelectedItems();
            boolean downloadingSelected = false;
            for (OfflineMap map : mapsForRemoval) {
                // A single downloading map blocks the whole deletion; the loop stops at the first
                // one and the confirm dialog is skipped.
                if (map.status.equals("downloading")) {
                    MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_delete_downloading_offline_map", getString(StringIds.cantDeleteDownloadingMessage), getString(StringIds.ok), null);
                    downloadingSelected = true;
                    break;
                }
            }

            // Show the confirmation dialog
            if (!downloadingSelected) {
                DialogUtils.showRemoveConfirmDialog(this, mapsForRemoval.size(), new DialogUtils.ConfirmListener() {
                    @Override
                    public void confirm() {
                        deleteMaps(mapsForRemoval);
                    }
                });
            }

            // Selection mode ends whether or not the user goes on to confirm.
            adapter.getSelection().setSelectionMode(false);
            renameMapsMenuItem.setVisible(true);
        } else if (item.getItemId() == IdResources.actionAddOfflineMap) {

            // Same sequence as onCreateMapsClicked: restriction check, pending-map check, then the
            // settings flags and finish.
            if (!FeatureSubscriptionDialog.showIfFeatureRestricted(this, getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.OfflineMaps)) {

                if (OfflineMapStore.getInstance(this).hasPendingMaps()) {
                    MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cant_create_offline_maps_pending", getString(StringIds.cantCreatePendingMessage), getString(StringIds.ok), null);
                } else {
                    SettingsStore.setTrackLocationEnabled(this, false);
                    SettingsStore.setCreatingOfflineMap(this, true);
                    SettingsStore.setCreatingOfflineMapGuideShown(this, false);
                    finish();
                }
            }
        } else if (item.getItemId() == IdResources.actionRename) {

            showRenameDialog();

        } else if (item.getItemId() == IdResources.actionMoveToExternal) {
            // Transfer selected maps to external storage
            OfflineMapTransferDialog.moveMapsToExternal(getSupportFragmentManager(), adapter.getSelection().getSelectedItems());

            adapter.getSelection().setSelectionMode(false);
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == IdResources.actionMoveToInternal) {
            // Transfer selected maps from external storage
            OfflineMapTransferDialog.copyMaps(getSupportFragmentManager(), adapter.getSelection().getSelectedItems());

            adapter.getSelection().setSelectionMode(false);
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Only the select action returns true directly; every other branch falls through to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The maps are marked in the store first, so the refreshed list shows their new state. The
     * delete service is enqueued only after that, and it does the actual removal.
     */
    private void deleteMaps(Collection<OfflineMap> maps) {
        // Mark the maps for deletion.
        OfflineMapStore.getInstance(this).markForDelete(maps);
        adapter.getSelection().setSelectionMode(false);

        // Refresh the items on the list
        refreshList();
        // Start the delete service.
        OfflineMapDeleteIntentService.enqueueDelete(OfflineActivity.this);
    }

    /**
     * Rename is enabled only when exactly one map is selected. next() throws on an empty
     * selection, and name must be non-null because its length is read below.
     */
    private void showRenameDialog() {
        // Show the renaming name dialog
        final OfflineMap finalMap;

        // Retrieve the selected map
        Iterator mapSet = adapter.getSelection().getSelectedItems().iterator();
        // The first, and by the menu rule the only, selected map.
        finalMap = (OfflineMap) mapSet.next();

        // The dialog style follows the custom-name setting, as the action bar icon does in
        // onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, SettingsStore.hasCustomName(OfflineActivity.this) ? StyleRes.alertDialogCustomName : StyleRes.alertDialog);

        LayoutInflater inflater = (LayoutInflater) OfflineActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        View header = inflater.inflate(LayoutResources.dialogHeader, null);
        LinearLayout ll = (LinearLayout) header.findViewById(IdResources.dialogHeaderLayout);
        // The header background uses the custom PrimaryDark color, falling back to the app's
        // primaryDark color when none is set.
        Drawable dr = new ColorDrawable(SettingsStore.getCustomColor(OfflineActivity.this, SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(this, AppColors.primaryDark)));
        ll.setBackground(dr);

        TextView tv = (TextView) header.findViewById(IdResources.dialogHeaderTitle);
        tv.setText(StringIds.rename);
        header.findViewById(IdResources.dialogHeaderSubtitle).setVisibility(View.GONE);
        header.findViewById(IdResources.dialogHeaderDetail).setVisibility(View.GONE);

        builder.setCustomTitle(header);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);

        final EditText input = new EditText(new ContextThemeWrapper(this, StyleRes.editText));
        builder.setView(input);

        input.setText(finalMap.name);
        // Puts the cursor after the current name.
        input.setSelection(finalMap.name.length());

        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The positive listener is left null and replaced after show(), because getButton returns
        // null before the dialog is shown. A listener set on the button itself also stops the
        // automatic dismiss, so the click handler below decides when to close.
        builder.setPositiveButton(StringIds.rename, null);

        final AlertDialog dialog = builder.create();

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store is written only for a non-empty name that differs from the current
                // one. Example: submitting an unchanged name just dismisses the dialog with no
                // store update.
                if (!TextUtils.isEmpty(input.getText()) && !input.getText().toString().equals(finalMap.name)) {

                    finalMap.name = input.getText().toString();

                    OfflineMapStore.getInstance(OfflineActivity.this).updateOfflineMap(finalMap);

                    refreshList();

                    // After a successful rename selection mode ends and the add-offline-map item
                    // is shown again.
                    adapter.getSelection().setSelectionMode(false);
                    menu.findItem(IdResources.actionAddOfflineMap).setVisible(true);
                }
                dialog.dismiss();
            }
        });
    }

    private void refreshList() {
        // The list is reloaded completely from the store, not patched, so any map the store no
        // longer returns disappears from it.
        items.clear();
        items.addAll(OfflineMapStore.getInstance(this).getOfflineMaps(null, null));
        adapter.notifyDataSetChanged();

        // If the user doesn't have a subscription, hide the switch for offline maps setting.
        SwitchMaterial switchOfflineMapDestination = (SwitchMaterial) findViewById(IdResources.storageSwitch);
        // The subscribe button and the storage switch swap visibility on the subscription state.
        // The removable-storage check below can still hide the switch, so a subscriber without
        // removable storage sees neither control.
        if (SettingsStore.isSubscriptionValid(this)) {
            findViewById(IdResources.subscribeButton).setVisibility(View.GONE);
            switchOfflineMapDestination.setVisibility(View.VISIBLE);
        } else {
            findViewById(IdResources.subscribeButton).setVisibility(View.VISIBLE);
            switchOfflineMapDestination.setVisibility(View.GONE);
        }

        // If external memory is not available, hide the switch.
        if (AppStorage.getRemovableDir(OfflineActivity.this) == null) {
            switchOfflineMapDestination.setVisibility(View.GONE);
        }

        // If the maps list is empty show the empty-list view, otherwise hide it.
        LinearLayout noOfflineMapsContainer = (LinearLayout) findViewById(IdResources.noOfflineMapsContainer);
        TextView tv = (TextView) findViewById(IdResources.noOfflineMapsText);
        if (items.isEmpty()) {
            tv.setText(Html.fromHtml(getString(StringIds.noOfflineMapsHtml)));
            noOfflineMapsContainer.setVisibility(View.VISIBLE);
        } else {
            noOfflineMapsContainer.setVisibility(View.GONE);
        }
        // The listener is set on every refresh, but the container is visible only when the list is
        // empty.
        noOfflineMapsContainer.setOnClickListener((View v) -> onCreateMapsClicked(v));
    }

    /**
     * data is the map id passed to the dialog (item.id) and is the key for getOfflineMap.
     * Several map states share one tag, so each handler acts only on the tag and never on the
     * state the dialog was opened from.
     */
    @Override
    public void onPositiveClicked(String tag, String data, String href) {

        // The no-Wi-Fi consent is saved on the map along with the downloading status before the
        // service is started, so later taps skip the Wi-Fi question.
        if (tag.equals("dialog_continue_download_no_wifi")) {
            OfflineMap offlineMap = OfflineMapStore.getInstance(this).getOfflineMap(data);
            // Setting allowDownloadWithoutWifi to true records that the user accepted
            // downloading without Wi-Fi.
            offlineMap.allowDownloadWithoutWifi = true;
            offlineMap.status = "downloading";
            OfflineMapStore.getInstance(this).updateOfflineMap(offlineMap);
            refreshList();
            OfflineDownloadIntentService.startDownloadsIfPending(this);
        } else if (tag.equals("dialog_continue_download")) {
            OfflineMap offlineMap = OfflineMapStore.getInstance(this).getOfflineMap(data);
            offlineMap.status = "downloading";
            OfflineMapStore.getInstance(this).updateOfflineMap(offlineMap);
            refreshList();
            OfflineDownloadIntentService.startDownloadsIfPending(this);
        } else if (tag.equals("dialog_cancel_pause_download")) {
            // Downloads are stopped and the task pool restarted before the map is saved as paused.
            OfflineDownloadIntentService.stopDownloads(this);
            TaskPool.restart();
            OfflineMap offlineMap = OfflineMapStore.getInstance(this).getOfflineMap(data);
            offlineMap.status = "paused";
            OfflineMapStore.getInstance(this).updateOfflineMap(offlineMap);
            refreshList();
        } else if (tag.equals("dialog_cancel_prepare")) {
            OfflineDownloadIntentService.stopDownloads(this);
            TaskPool.restart();
            final OfflineMap finalMap = OfflineMapStore.getInstance(this).getOfflineMap(data);
            // A one-element list, because markForDelete takes a collection; the steps after it
            // match deleteMaps apart from selection mode.
            List list = new ArrayList() {{add(finalMap); }};
            OfflineMapStore.getInstance(this).markForDelete(list);
            refreshList();
            // Start the delete service.
            OfflineMapDeleteIntentService.enqueueDelete(OfflineActivity.this);
        } else if (tag.equals("dialog_folder_not_found")) {
            // User wants to recreate the local db for the offline map.
            if (OfflineMapStore.getInstance(this).restoreDatabase(this, data)) {
                DialogUtils.showMessageDialog(this, getString(StringIds.folderNotFoundTitle), getString(StringIds.restoreSucceeded));
                refreshList();
            } else {
                DialogUtils.showMessageDialog(this, getString(StringIds.folderNotFoundTitle), getString(StringIds.restoreFailed));
            }
        }
    }

    @Override
    public void onNeutralClicked(String tag, String data, String href) {

        // The neutral button is the delete option of these three dialogs. Any download in progress
        // is stopped before the map is marked and the delete service is enqueued.
        if (tag.equals("dialog_continue_download_no_wifi") || tag.equals("dialog_continue_download") || tag.equals("dialog_cancel_pause_download")) {
            OfflineDownloadIntentService.stopDownloads(this);
            TaskPool.restart();
            final OfflineMap finalMap = OfflineMapStore.getInstance(this).getOfflineMap(data);
            List list = new ArrayList() {{add(finalMap); }};
            OfflineMapStore.getInstance(this).markForDelete(list);
            refreshList();
            // Start the delete service.
            OfflineMapDeleteIntentService.enqueueDelete(OfflineActivity.this);
        }
    }

    /**
     * The negative button needs no handling, because no map state changes before a dialog is
     * answered.
     */
    @Override
    public void onNegativeClicked(String tag, String data) {

    }

    /**
     * Dismissing a dialog likewise leaves every map as it was.
     */
    @Override
    public void onCancelled(String tag, String data) {

    }
}
