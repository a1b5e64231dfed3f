/*
 * Shows a confirmation dialog that lists the offline maps to move between internal and removable
 * storage, with each map's size, their total and the free space on the target, and starts the
 * transfer from its start button. The static entry points put the map ids and the target flag into
 * arguments, which onCreateDialog reads back. onAttach binds to the transfer service and registers
 * for its progress and finished broadcasts, and onDetach undoes both. Each broadcast or connection
 * calls refreshProgress, which writes percentages into the map rows or switches to the finished
 * view. The finished flag and the error message survive recreation through the saved state.
 */
package com.melletor.karttaselaincore.offline;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import resources.StyleIds;

import app.ui.dialog.AppStorage;
import app.ui.dialog.AppFolders;

import app.core.SettingsStore;

import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dialog cannot be cancelled by the back key or an outside touch, so the negative button is
 * the only way to dismiss it, and that button also stops transfers.
 */
public class OfflineMapTransferDialog extends DialogFragment {
	
	/**
	 * Set when the bound service connects and null until then; while it is null, refreshProgress
	 * leaves the row labels unchanged and keeps the start button visible.
	 */
	private OfflineStorageTransferIntentService transferService;
	/**
	 * Keyed by map id, with the status TextView of that map's row as value. Progress entries
	 * whose key is not here are ignored.
	 */
	private final Map rowViews = new HashMap<>();
	private Button positiveButton;
	private Button negativeButton;
	TextView statusText;
	ImageView errorIcon;
	private TableLayout mapTable;
	/**
	 * Maps looked up from the argument ids in onCreateDialog, kept in argument order and handed
	 * as-is to startTransfer.
	 */
	private final List selectedMaps = new ArrayList<>();
	private boolean serviceBound = false;
	/**
	 * True only when bindService reported success, so unbindTransferService never unbinds a
	 * connection that was not made.
	 */
	private boolean bindRequested = false;
	/**
	 * Set by the finished broadcast and restored from saved state, so a recreated dialog opens
	 * straight into the finished view when onShow calls refreshProgress.
	 */
	private boolean transferCompleted = false;
	/**
	 * Null means the transfer finished without error; otherwise the message replaces the finished
	 * text and the error icon is shown.
	 */
	private String errorMessage = null;
	/**
	 * refreshProgress runs as soon as the service connects, so a transfer that is already running
	 * shows its percentages without waiting for the next broadcast.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName service, IBinder binder) {
			OfflineStorageTransferIntentService.LocalBinder transferBinder = (OfflineStorageTransferIntentService.LocalBinder)binder;
			transferService = transferBinder.getService();
			serviceBound = true;
			refreshProgress();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Handles the two actions registered in onAttach. A finished broadcast without the error extra
	 * leaves errorMessage null, which is shown as success.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_offline_maps_transfer_progress"))
                refreshProgress();			
            if (intent.getAction().equals("broadcast_offline_maps_transfer_finished")) {
                errorMessage = intent.getStringExtra("broadcast_offline_maps_transfer_error_message");
                transferCompleted = true;
                showFinishedState();
            }
		}
	};
	
	/**
	 * May be called from any callback; does nothing while the fragment is not added. Progress
	 * values are percentages keyed by map id.
	 */
	private void refreshProgress() {
		if (!isAdded())
			return;
		
		// Once the transfer has finished, the finished view takes precedence; for example, a late
		// progress broadcast cannot bring the start button back.
		if (transferCompleted)
			showFinishedState();
		else {
			if (transferService != null && getContext() != null) {
				HashMap progress = transferService.getProgress();
				Set<String> keys = progress.keySet();
				for (String key: keys) {
					TextView text = (TextView)rowViews.get(key);
					if (text != null) {
						int progressPercentage = (Integer)progress.get(key);
						// For example, a progress map {"a": 40} with rows for "a" and "b" updates
						// only the status label of row "a"; row "b" keeps its previous text.
						text.setText(getString(StringIds.transfer_progress_percent, new Object[]{progressPercentage}));
					}
				}
			}
			// positiveButton stays null until the dialog is shown. Hiding it while a transfer runs
			// stops a second transfer being started from the same dialog.
			if (positiveButton != null) {
                if (transferService != null && transferService.isTransferring())
                    positiveButton.setVisibility(View.GONE);
                else
                    positiveButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void moveMapsToExternal(FragmentManager manager, List offlineMaps) {
		showTransferDialog(manager, offlineMaps, true);
	}
	
	/**
	 * Passes false as the target flag, so only maps currently on external storage are listed and
	 * internal storage is the target.
	 */
	public static void copyMaps(FragmentManager manager, List maps) {
		showTransferDialog(manager, maps, false);
	}
	
	/**
	 * Rows are appended to mapTable in call order, which gives the map rows, then the divider,
	 * then the total and available-space rows, all with the same name and size columns.
	 */
	private View addMapRow(String name, String size, LayoutInflater inflater) {
		if (getContext() != null) {
			View row = inflater.inflate(LayoutResources.offline_map_transfer_row, null);
			((TextView)row.findViewById(IdResources.map_name)).setText(name);
            ((TextView)row.findViewById(IdResources.map_size)).setText(size);
			mapTable.addView(row);
			return row;
		}
		
		return null;
	}
	
	/**
	 * Binding and receiver registration happen before the dialog exists and are reversed in
	 * onDetach; the isAdded check in refreshProgress covers callbacks that arrive in between.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		bindTransferService();
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_offline_maps_transfer_progress");
        filter.addAction("broadcast_offline_maps_transfer_finished");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, filter);
	}
	
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			transferCompleted = savedInstanceState.getBoolean("completed_state");
			errorMessage = savedInstanceState.getString("error_message_state");
		}
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), SettingsStore.hasCustomName(getContext()) ? StyleIds.alternative_dialog_theme : StyleIds.dialog_theme);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(LayoutResources.offline_map_transfer_dialog, null);
        statusText = (TextView)dialog.findViewById(IdResources.tile_download_status);
        errorIcon = (ImageView)dialog.findViewById(IdResources.status_error_icon);
        mapTable = (TableLayout)dialog.findViewById(IdResources.map_table);
        Iterator mapIdsIt = args.getStringArrayList("offline_map_ids").iterator();
        long totalMapSize = 0L;
        while(mapIdsIt.hasNext()) {
            String mapId = (String)mapIdsIt.next();
            OfflineMap map = OfflineMapStore.getInstance(getContext()).getOfflineMap(mapId);
            selectedMaps.add(map);
            String sizeStr = null;
            // map.size is used as the map size. Maps where it is null show no size and add
            // nothing to the total.
            if (map.size != null) {
                sizeStr = AppFolders.formatSize(getContext(), map.size);
                totalMapSize += map.size;
            }

            View mapRow = addMapRow(map.name, sizeStr, inflater);
            rowViews.put(map.id, (TextView)mapRow.findViewById(IdResources.map_status));
        }

        // Adds a separator row: a 1-pixel black view spanning three columns with 8dp of padding
        // above and below, so at a display density of 2.0 the padding is 16 pixels.
        TableRow rowx = new TableRow(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        rowx.setPadding(0, padding, 0, padding);
        View view = new View(getContext());
        TableRow.LayoutParams viewLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
        viewLayoutParams.span = 3;
        view.setLayoutParams(viewLayoutParams);
        view.setBackgroundColor(Color.BLACK);
        rowx.addView(view);
        mapTable.addView(rowx);
        addMapRow(getString(StringIds.total_size), AppFolders.formatSize(getContext(), totalMapSize), inflater);
        // Free space is measured on the target: the removable directory when moving to external
        // storage, otherwise the directory that resolveStorageDir returns for these arguments.
        boolean targetExternal = getArguments().getBoolean("move_to_external");
        long freeSpace;
        if (targetExternal) {
            statusText.setText(StringIds.move_to_external_storage_info);
            freeSpace = AppStorage.getRemovableDir(getContext()).getUsableSpace();
        } else {
            statusText.setText(StringIds.move_to_internal_storage_info);
            freeSpace = AppStorage.resolveStorageDir(getContext(), false, true).getUsableSpace();
        }
        View diskSpaceRowView = addMapRow(getString(StringIds.available_space), AppFolders.formatSize(getContext(), freeSpace),
            inflater);
        // For example, a 500 MB total against 300 MB free shows the available size in the
        // insufficient-space color, and the onShow listener then disables the start button.
        if (freeSpace < totalMapSize)
            ((TextView)diskSpaceRowView.findViewById(IdResources.map_size)).
                setTextColor(ContextCompat.getColor(getContext(), AppColors.insufficient_space));
        builder.setView(dialog);
        // The null listeners are replaced in onShow by listeners set on the buttons themselves, so
        // pressing a button does not dismiss the dialog automatically and the start button can
        // leave it open to show progress.
        builder.setPositiveButton(getString(StringIds.start_transfer), null);
        builder.setNegativeButton(getString(StringIds.cancel), null);
        builder.setCancelable(false);

        final long requiredDiskSpace = totalMapSize;
        final AlertDialog dialog1 = builder.create();
        final long finalFreeSpace = freeSpace;
        // The buttons exist only after the dialog is shown, so they are captured and wired here.
        // The closing refreshProgress call applies any restored finished state, or the current
        // progress, to the new views.
        dialog1.setOnShowListener((dialog13) -> {
        positiveButton = dialog1.getButton(DialogInterface.BUTTON_POSITIVE);
        if (finalFreeSpace < requiredDiskSpace)
            positiveButton.setEnabled(false);
            positiveButton.setOnClickListener((view12) -> {
                OfflineStorageTransferIntentService.startTransfer(getContext(), selectedMaps);
                refreshProgress();
            });

            negativeButton = dialog1.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener((view12) -> {
                // Stops transfers and then dismisses the dialog; after completion this is the
                // close button, and the stop call is still made.
                OfflineStorageTransferIntentService.stopTransfers();
                dialog1.dismiss();
            });

        refreshProgress();
        });
        dialog1.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog1;
	}
	
	public void onDetach() {
		super.onDetach();
		unbindTransferService();
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
	}
	
	public void onSaveInstanceState(Bundle state) {
		state.putBoolean("completed_state", transferCompleted);
		state.putString("error_message_state", errorMessage);
		super.onSaveInstanceState(state);
	}
	
	/**
	 * The tag check keeps a second dialog from opening while one is showing. Only maps whose
	 * inExternalStorage differs from the target are listed: when moving to external storage with
	 * map A internal and map B external, only A is listed.
	 */
	private static void showTransferDialog(FragmentManager manager, List offlineMaps, boolean moveToExternal) {
		if (manager.findFragmentByTag("start_offline_map_transfer") == null) {
            OfflineMapTransferDialog dialog = new OfflineMapTransferDialog();
            Bundle args = new Bundle();
            ArrayList<String> mapIds = new ArrayList<>();
            Iterator mapIterator = offlineMaps.iterator();

            while (mapIterator.hasNext()) {
                OfflineMap map = (OfflineMap) mapIterator.next();
                if (map.inExternalStorage != moveToExternal)
                    mapIds.add(map.id);
            }

            args.putStringArrayList("offline_map_ids", mapIds);
            args.putBoolean("move_to_external", moveToExternal);
            dialog.setArguments(args);
            dialog.show(manager, "start_offline_map_transfer");
		}
	}
	
	/**
	 * Hides the map table and the start button and relabels the negative button as close; both
	 * buttons are assigned in onShow.
	 */
	private void showFinishedState() {
		if (getContext() != null && isAdded()) {
			mapTable.setVisibility(View.GONE);
			positiveButton.setVisibility(View.GONE);
			negativeButton.setText(StringIds.close);
			if (errorMessage != null) {
				statusText.setText(errorMessage);
				errorIcon.setVisibility(View.VISIBLE);
			} else
				statusText.setText(getString(StringIds.transfer_finished));
		}
	}
	
	void bindTransferService() {
		Context context = getActivity();
		if (context != null) {
			Intent intent = new Intent(context, OfflineStorageTransferIntentService.class);
			// With flags 0 the bind does not create the service, so the connection is delivered
			// only while the service exists, for example after startTransfer has started it.
			bindRequested = context.bindService(intent, serviceConnection, 0);
		}
	}
	
	void unbindTransferService() {
		// bindRequested is set when bindService succeeds, so the binding is released even if the
		// service never connected or has disconnected.
		if (bindRequested) {
			Context context = getActivity();
			if (context != null) {
				context.unbindService(serviceConnection);
				serviceBound = false;
				bindRequested = false;
			}
		}
	}
}
