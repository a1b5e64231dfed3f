/*
 * Lists the user's own map data sources, taken from a JSON argument, and lets the user select,
 * toggle or delete them. The JSON is parsed once; after that, each view creation rebuilds the
 * MapSource list and a MapDataAdapter. The adapter's listener writes overlay choices to
 * SettingsStore and broadcasts map changes. A delete runs a backend request in a
 * DeleteMapDataTask, and on success the task broadcasts broadcast_delete_finished. The fragment's
 * own receiver handles that broadcast by closing the progress dialog and reloading the list.
 */
package com.melletor.karttaselaincore.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.StringIds;
import app.ui.dialog.FeatureSubscriptionDialog;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.DeleteUserMapDataRequest;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataListFragment extends ListFragment {

	private JSONObject mapDataJson;
	/**
	 * The adapter is built on this same list, so clearing and refilling it changes what the list
	 * shows.
	 */
	private List mapDataList = new ArrayList<MapSource>();
	private MapDataAdapter adapter;
	/**
	 * Non-null while a delete is running; onDelete ignores further requests until onPostExecute
	 * clears it.
	 */
	DeleteMapDataTask deleteTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filters = new IntentFilter();
		filters.addAction("map_type_changed");
		filters.addAction("broadcast_delete_finished");
		// Registered in onCreate and removed in onDestroy, so broadcasts are still handled while
		// the fragment has no view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filters);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Parsing happens only once, but the list is rebuilt each time the view is created.
		parseArguments();
		loadMapData();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	public void parseArguments() {
		try {
			if(this.mapDataJson == null) {
				this.mapDataJson = new JSONObject(getArguments().getString("map_data_json"));
			}
		} catch (JSONException e) {
			// On a parse error mapDataJson stays null, so the next call tries again.
			e.printStackTrace();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A changed map type only redraws the rows, which makes each checkbox re-read the
			// stored overlays.
			if (intent.getAction().equals("map_type_changed")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals("broadcast_delete_finished")) {
				// Same tag as the progress dialog shown when the delete was confirmed.
				MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_deleting");
				loadMapData();
			}
		}
	};

	private void loadMapData() {
		// Cleared first so a reload does not append the entries a second time.
		mapDataList.clear();
		try {
			JSONArray ja = mapDataJson.getJSONArray("user_map_datas");
			// A JSON error ends the loop, and the entries parsed before it stay in the list.
			for (int i = 0; i < ja.length(); i++) {
				MapSource mapData  = MapSource.fromJson(getContext(), ja.getJSONObject(i));
				mapDataList.add(mapData);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When the list is empty or the fragment is detached, the previous adapter, or null, is
		// set again.
		if (!mapDataList.isEmpty() && getContext() != null) {
			adapter = new MapDataAdapter(getContext(), mapDataList, getFragmentManager(), new MapDataAdapter.MapDataListener() {
				@Override
				public void onSelect(MapSource mapSource) {
					// An absent source is added to the overlays first. Without a valid
					// subscription the feature dialog is shown and the method returns before the
					// zoom and finish, leaving the overlay added.
					if(!SettingsStore.getMapOverlays(getContext()).contains(mapSource)) {
						SettingsStore.addMapOverlay(getContext(), mapSource);
						if(!SettingsStore.isSubscriptionValid(getContext())) {
							FeatureSubscriptionDialog.showFeatureDialog(getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.SelectedMapRequiresSubscription);
							return;
						}
						LayersActivity.sendMapTypeChanged(getContext());
					}
					LayersActivity.zoomToMapType(getContext(), mapSource.id);
					getActivity().finish();
				}

				@Override
				public void onDelete(MapSource mapSource) {
					if (deleteTask == null) {
						DialogUtils.showHtmlDialog(getContext(), String.format(getString(StringIds.deleteMapDataConfirm), "<b>" + mapSource.name + "</b>"),
								getString(StringIds.deleteAction), new DialogUtils.OnActionListener() {
									@Override
									public void run() {
										// Shown before the task starts, and closed by the receiver
										// once the success broadcast arrives.
										MessageDialogFragment.showDialogWithOptions(getFragmentManager(), "dialog_deleting", null, null, null,
												getString(StringIds.deletingMapData), null, null, null, null, true, true);
										deleteTask = new DeleteMapDataTask(getContext());
										deleteTask.execute(mapSource);
									}
								});
					}
				}

				@Override
				public void onToggle(MapSource mapSource) {
					// There are three cases. A stored overlay is removed. A paid source without a
					// valid subscription is refused with the feature dialog and a reload, which
					// resets the clicked checkbox to the stored state. Anything else is added.
					// Both the removal and the addition broadcast a map type change.
					if(SettingsStore.getMapOverlays(getContext()).contains(mapSource)) {
						SettingsStore.removeMapOverlay(getContext(), mapSource);
						LayersActivity.sendMapTypeChanged(getContext());
					} else if(!mapSource.freeUse && !SettingsStore.isSubscriptionValid(getContext())) {
							FeatureSubscriptionDialog.showFeatureDialog(getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.SelectedMapRequiresSubscription);
							loadMapData();
					} else {
						SettingsStore.addMapOverlay(getContext(), mapSource);
						LayersActivity.sendMapTypeChanged(getContext());
					}
				}
			});
		}
		setListAdapter(adapter);
	}

	private class DeleteMapDataTask extends AsyncTask<MapSource, Void, BackendResult> {
		private Context context;
		private BackendRequest deleteMapData;
		MapSource mapData;

		public DeleteMapDataTask(Context context) {
			this.context = context;
		}

		@Override
		protected BackendResult doInBackground(MapSource... params) {
			mapData = params[0];
			deleteMapData = new DeleteUserMapDataRequest(mapData);
			BackendResult result = deleteMapData.perform(getContext());
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(BackendResult result) {
			super.onPostExecute(result);
			// Success is reported by broadcast, which the receiver handles by closing the dialog
			// and reloading; any other result shows a toast when a context was given.
			if (result.equals(BackendResult.Success)) {
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("broadcast_delete_finished"));
			} else if (context != null) {
				Toast.makeText(context, StringIds.deleteMapDataFailed, Toast.LENGTH_LONG).show();
			}
			// Cleared after every result so another delete can start.
			deleteTask = null;
		}

	}
}
