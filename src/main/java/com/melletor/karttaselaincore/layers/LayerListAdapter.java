/*
 * Builds the rows of a map-layer list from ListItem entries, picking a layout per entry type. Map
 * entries get a radio button or check box whose state is read from SettingsStore's stored base map
 * and overlay list each time a row is drawn. Calling notifyDataSetChanged after a selection is
 * stored is therefore enough to redraw the checked states. Title and description entries become
 * plain text rows.
 */
package com.melletor.karttaselaincore.layers;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.core.MapSource;
import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;

import java.util.List;

public class LayerListAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater inflater;
    /**
     * Same list handed to the ArrayAdapter superclass; getCount and getView read it directly, so
     * size and positions agree with what the list view asks for.
     */
    private List items;
    private FragmentManager fragmentManager;

    public LayerListAdapter(Context context, List<ListItem> maps, FragmentManager fragmentManager) {
        super(context, 0, maps);
        this.fragmentManager = fragmentManager;
        this.items = maps;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch inflates a fresh layout for its type, so a row never carries labels or
        // checked state left over from an entry shown before in the same view.
        ListItem item = (ListItem)items.get(position);
        if(item.type.equals(ListItem.ItemType.Map)) {

            MapSource map = item.map;

                convertView = inflater.inflate(LayoutResources.mapListItem, null);
                // A Map entry without a MapSource still returns the inflated row, only left
                // unfilled.
                if (map != null) {
                    TextView provider_tv = (TextView) convertView.findViewById(IdResources.mapProviderText);
                    if(map.providerText != null) {
                        provider_tv.setText(map.providerText);
                        provider_tv.setVisibility(View.VISIBLE);
                    }
                    else {
                        provider_tv.setVisibility(View.GONE);
                    }
                    TextView trial = (TextView) convertView.findViewById(IdResources.mapTrial);
                    LinearLayout rowWrapper = (LinearLayout) convertView.findViewById(IdResources.mapRowWrapper);
                    TextView priceText = (TextView) convertView.findViewById(IdResources.mapPriceText);
                    // Free maps hide the price label and get full opacity; paid maps show the
                    // price label, and the trial label stays hidden in both cases.
                    if (map.freeUse) {
                        priceText.setVisibility(View.GONE);
                        trial.setVisibility(View.GONE);
                        rowWrapper.setAlpha(1.0f);
                    } else {
                        priceText.setVisibility(View.VISIBLE);
                        trial.setVisibility(View.GONE);

                    }

                    ((TextView) convertView.findViewById(IdResources.mapName)).setText(Html.fromHtml(map.name));
                    ((TextView) convertView.findViewById(IdResources.mapDescription)).setText(Html.fromHtml(map.description));
                    RadioButton radioButton = (RadioButton) convertView.findViewById(IdResources.mapRadioButton);
                    CheckBox checkBox = (CheckBox) convertView.findViewById(IdResources.mapCheckBox);
                    // Overlays use a check box, ticked when the stored overlay list contains this
                    // map and enabled only while the selected base map has the same category (two
                    // null categories count as equal). Base maps use a radio button, checked when
                    // this map equals the stored base map.
                    if(map.isOverlay()) {
                        checkBox.setChecked(SettingsStore.getMapOverlays(getContext()).contains(map));
                        radioButton.setVisibility(View.GONE);
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setEnabled(TextUtils.equals(SettingsStore.getMapType(getContext()).category, map.category));
                    }
                    else {
                        radioButton.setChecked(map.equals(SettingsStore.getMapType(getContext())));
                        checkBox.setVisibility(View.GONE);
                        radioButton.setVisibility(View.VISIBLE);
                    }

                }

        }
        else if(item.type.equals(ListItem.ItemType.SectionTitle)) {
            convertView = inflater.inflate(LayoutResources.sectionTitleItem, null);
            ((TextView) convertView.findViewById(IdResources.itemText)).setText(item.text);

        }
        else if(item.type.equals(ListItem.ItemType.GroupDescription)) {
            convertView = inflater.inflate(LayoutResources.groupDescriptionItem, null);
            ((TextView) convertView.findViewById(IdResources.itemText)).setText(item.text);
        }
        return convertView;
    }

}
