/*
 * Lists one map group's base maps and overlays, rebuilding the MapGroup from the JSON argument the
 * pager adapter set, and turns row taps into stored selections. Taps update SettingsStore and
 * broadcast map_type_changed, which this fragment's receiver turns into a row redraw, so checked
 * states follow the store. Paid maps need a valid subscription, and nautical maps may bring up a
 * disclaimer.
 */
package com.melletor.karttaselaincore.layers;

import app.ui.dialog.FeatureSubscriptionDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.broadcast.LocalBroadcast;
import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.StringIds;
import com.melletor.karttaselaincore.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapGroupFragment extends ListFragment {

    private LayerListAdapter adapter;
    private LayersActivity.MapGroup mapGroup;
    private List items;

    /**
     * Parses lazily, so the group is read once per instance even when the view is recreated.
     */
    public void ensureMapGroup() {
        if(mapGroup == null) {
            mapGroup = new LayersActivity.MapGroup(getContext(), getArguments().getString("mapGroup"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the fragment's whole lifetime rather than only while its view exists;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("map_type_changed");
        LocalBroadcast.getInstance(getActivity())
        .registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ensureMapGroup();

        List maps = mapGroup.getMaps();

        List selectableMaps = mapGroup.getSelectableMaps();
        // Row order: description, base maps title (only when overlays also exist, so a group of
        // only base maps gets no title), base maps, then overlays title and overlays. Positions
        // here are the click positions in onListItemClick.
        items = new ArrayList();

        if(mapGroup.description != null) {
            items.add(new ListItem(mapGroup.description, ListItem.ItemType.GroupDescription));
        }


        if(!maps.isEmpty()) {
        	if(!selectableMaps.isEmpty()) {
        		items.add(new ListItem(getString(StringIds.baseMapsSection), ListItem.ItemType.SectionTitle));
        	}
        	for(MapSource mapSource : (List<MapSource>)maps) {
        		items.add(new ListItem(mapSource));
        	}
        }
        if(!selectableMaps.isEmpty()) {
            items.add(new ListItem(getString(StringIds.overlayMapsSection), ListItem.ItemType.SectionTitle));
            for(MapSource mapSource : (List<MapSource>)selectableMaps) {
                items.add(new ListItem(mapSource));
            }
        }




        // The adapter shares this list, so drawn rows and click positions agree.
        adapter = new LayerListAdapter(getContext(), items, getFragmentManager());

        setListAdapter(adapter);

        refreshAdapter();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public void refreshAdapter() {
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals("map_type_changed")) {
                adapter.notifyDataSetChanged();
            }
        }
    };



    @Override
    public void onListItemClick(ListView l, View v, int position,
                                   long id) {
        // Title and description rows carry no map, so taps on them do nothing.
        ListItem item = (ListItem) items.get(position);
        MapSource type = item.map;
        if(type != null) {
            // Free maps work without a subscription; otherwise only the subscription dialog is
            // shown and nothing is stored.
            if(SettingsStore.isSubscriptionValid(getContext()) || type.freeUse) {
                if (type.isOverlay()) {
                    // Only one overlay whose id contains "kiinteistojaotus" may be active at a time
                    if (type.id.contains("kiinteistojaotus")) {
                        for (MapSource map : (List<MapSource>) SettingsStore.getMapOverlays(getContext())) {
                            if (!map.id.equals(type.id) && map.id.contains("kiinteistojaotus")) {
                                SettingsStore.removeMapOverlay(getContext(), map);
                            }
                        }
                    }
                    // Tapping an active overlay removes it, tapping an inactive one adds it.
                    if(SettingsStore.getMapOverlays(getContext()).contains(type)) {
                        SettingsStore.removeMapOverlay(getContext(), type);
                    }
                    else {
                        SettingsStore.addMapOverlay(getContext(), type);
                    }
                    LayersActivity.sendMapTypeChanged(getContext());
                }
                else {
                    LayersActivity.selectMapType(getContext(), type);
                }

                // Show the disclaimer if it was never shown or was last shown over 48 hours ago
                if(type.isNautical()) {
                    long now = new Date().getTime();
                    long last = SettingsStore.getLastNauticalMapsDisclaimerTime(getContext());
                    // -1 marks never shown; 1000 * 60 * 60 * 48 is 172,800,000 ms. The map JSON
                    // travels as the dialog's tag so LayersActivity.onPositiveClicked can record
                    // the time and select the map.
                    if (last == -1 || (now-last) > 1000 * 60 * 60 * 48) {
                        DialogUtils.showNauticalMapsDisclaimer(getFragmentManager(), getContext(), type.getJson().toString());
                    }
                }
            }
            else {
                FeatureSubscriptionDialog.showFeatureDialog(getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.SelectedMapRequiresSubscription);
            }
        }
    }
}
