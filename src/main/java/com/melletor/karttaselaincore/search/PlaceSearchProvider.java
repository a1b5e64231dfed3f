/*
 * Looks up places by name in the local feature database around the search point and wraps each
 * match as a result. search() stores the matches and returns false, so the providers after it
 * still run. Selecting a result moves the map to it and marks the matching feature as selected on
 * the features overlay.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.features.Feature2;
import app.features.FeatureDatabase;
import app.map.overlay.FeaturesOverlay;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.map.MapSessionManager;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import provider.SearchProvider;

public class PlaceSearchProvider extends SearchProvider {

	private LatLng searchPoint;
	private List places;
	
	@Override
	public boolean search(Context context, String query, LatLng mapCenter,
			LatLng searchPoint) {
		this.searchPoint = searchPoint;
		// Search places matching the query
		places = FeatureDatabase.getInstance(context).searchByName(query, 40, searchPoint);	
		// A false return lets the search loop go on to the next provider.
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(StringIds.placeSearchTitle);
	}

	@Override
	public List getResults(Context context) {
		List results = new ArrayList();
		if (places != null) {
			for (Feature2 place : (List<Feature2>)places) {
				SearchResult res = new SearchResult(context, place, searchPoint);
				results.add(res);
			}
		}
		return results;
	}

	@Override
	public void onResultSelected(FragmentActivity fragmentActivity, SearchResult info) {
		if (info.getPosition() != null) {
			MapSessionManager.getCurrentMap().tryMoveTo(info.position, 10f);
			// Selection highlights the underlying feature item itself rather than setting a
			// search-result marker as the other providers do.
			FeaturesOverlay.setSelectedFeature(info.item, fragmentActivity);
		}
	}
}
