/*
 * Binds FeaturesFragment.FeatureCategory items to list rows that show the category name, an
 * optional description and a checkbox. Each bind asks FeatureDatabase how many features exist for
 * the category's type ids and reads the shown-category set from SettingsStore. The checkbox
 * therefore mirrors the stored settings and is refreshed whenever the list is redrawn, for example
 * after notifyDataSetChanged.
 */
package com.melletor.karttaselaincore.features;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.core.SettingsStore;
import app.features.FeatureDatabase;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;

import java.util.List;
import java.util.Set;

public class FeatureCategoryAdapter extends ArrayAdapter
{
	private boolean showCheckboxes;
	
	public FeatureCategoryAdapter(Context context, List categories, FragmentManager fragmentManager, boolean showCheckboxes)
	{
		super(context, 0, categories);
		
		this.showCheckboxes = showCheckboxes;
	}
	
	@Override
	public View getView(final int position, View cheapConvertView, ViewGroup parent)
	{
		// Check if an existing view is being reused, otherwise inflate the view
		View convertView = cheapConvertView;
		// Items are cast to FeatureCategory, so the list given to the constructor must hold only
		// that type.
		FeaturesFragment.FeatureCategory category = (FeaturesFragment.FeatureCategory) getItem(position);
		
		if (category != null)
		{
			// A recycled row is reused as is. Every field below is reset on each bind, so no state
			// from its previous category remains.
			if (cheapConvertView == null)
			{
				convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutResources.featureCategoryItem, null);
			}
			
			TextView nameView = (TextView) convertView.findViewById(IdResources.featureCategoryName);
			nameView.setText(category.name);
			
			TextView descriptionView = (TextView) convertView.findViewById(IdResources.featureCategoryDescription);
			
			if (category.description != null)
			{
				descriptionView.setText(category.description);
				descriptionView.setVisibility(View.VISIBLE);
			}
			else
			{
				descriptionView.setVisibility(View.GONE);
			}
			
			FeatureDatabase db = FeatureDatabase.getInstance(getContext());
			int featuresCount = db.countByProviderTypes(((FeaturesFragment.FeatureCategory) getItem(position)).featureTypeIds);
			CheckBox checkBox = (CheckBox) convertView.findViewById(IdResources.featureCategoryCheckBox);
			Set<String> shownFeatureCategories = SettingsStore.getShownFeatureCategories(getContext());
			
			// With no downloaded features the checkbox is unchecked, disabled and labelled with a
			// notice, whether or not the category is marked shown.
			if (featuresCount == 0)
			{
				checkBox.setChecked(false);
				checkBox.setEnabled(false);
				checkBox.setText(StringIds.noFeaturesDownloaded);
			}
			else
			{
				checkBox.setEnabled(true);
				checkBox.setText(null);
				checkBox.setChecked(shownFeatureCategories.contains(category.id));
			}
		}
		
		return convertView;
	}
}
