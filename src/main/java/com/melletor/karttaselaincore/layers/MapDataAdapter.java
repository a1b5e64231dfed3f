/*
 * Binds each MapSource of a list to a row view that shows its name, an optional description,
 * optional provider text, a subscription notice and an overlay checkbox. Row taps, checkbox clicks
 * and the delete control reach a MapDataListener as select, toggle and delete, each carrying that
 * row's MapSource. The checkbox state is read from the overlays kept in SettingsStore on every
 * bind, so the list shows the stored choices again after notifyDataSetChanged.
 */
package com.melletor.karttaselaincore.layers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;

import java.util.List;

public class MapDataAdapter extends ArrayAdapter {

	/**
	 * Callbacks fired by the row controls; each call is skipped when the adapter was given a null
	 * listener.
	 */
	interface MapDataListener {
		void onSelect(MapSource mapSource);
		void onDelete(MapSource mapSource);
		void onToggle(MapSource mapSource);
	}

	private MapDataListener listener;

	public MapDataAdapter(Context context, List<MapSource> items, FragmentManager fm, MapDataListener listener) {
		// Resource id 0 is never used for inflation, since getView inflates its own row layout.
		super(context, 0, items);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MapSource mapSource = (MapSource) getItem(position);
		// A null item returns convertView untouched, and that may itself be null.
		if (mapSource != null) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(LayoutResources.mapDataItem, null);
			}
			TextView titleView = ((TextView) convertView.findViewById(IdResources.mapDataTitle));
			titleView.setText(mapSource.name);

			TextView descriptionView = ((TextView) convertView.findViewById(IdResources.mapDataDescription));
			// Visibility is set in both branches because a recycled row may still carry another
			// row's state.
			if (mapSource.description != null) {
				descriptionView.setText(mapSource.description);
				descriptionView.setVisibility(View.VISIBLE);
			} else {
				descriptionView.setVisibility(View.GONE);
			}
			TextView subscriptionInfo = ((TextView) convertView.findViewById(IdResources.mapDataSubscriptionInfo));
			LinearLayout wrapper = (LinearLayout)convertView.findViewById(IdResources.mapDataWrapper);

			// The notice shows only for a source that is not free to use while no valid
			// subscription is stored.
			if(mapSource.freeUse) {
				subscriptionInfo.setVisibility(View.GONE);
				wrapper.setAlpha(1.0f);
			} else {
				 if(SettingsStore.isSubscriptionValid(getContext())) {
					 subscriptionInfo.setVisibility(View.GONE);
					 wrapper.setAlpha(1.0f);
				 } else {
					 subscriptionInfo.setVisibility(View.VISIBLE);
					 wrapper.setAlpha(1.0f);
				 }
			}

			TextView providerText = ((TextView) convertView.findViewById(IdResources.mapDataProvider));
			if (mapSource.providerText != null) {
				providerText.setText(mapSource.providerText);
				providerText.setVisibility(View.VISIBLE);
			} else {
				providerText.setVisibility(View.GONE);
			}
			CheckBox checkbox = (CheckBox) convertView.findViewById(IdResources.mapDataCheckbox);
			// Listeners are set again on every bind so a recycled row reports its current
			// MapSource, not the one it showed before.
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onToggle(mapSource);
					}
				}
			});
			// The checked state comes from the stored overlays, so a click that the listener
			// refuses is undone on the next redraw.
			checkbox.setChecked(SettingsStore.getMapOverlays(getContext()).contains(mapSource));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onSelect(mapSource);
					}
				}
			});
			convertView.findViewById(IdResources.mapDataDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onDelete(mapSource);
					}
				}
			});
		}

		return convertView;
	}

}
