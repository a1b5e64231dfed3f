/*
 * Looks up addresses by sending the query to a geocoding backend request and turns each returned
 * feature into a result. search() picks a country code from the current map type and passes it
 * with the map center. It keeps the response only when the request succeeds, and it always returns
 * false so the providers after it are still queried. getResults builds one SearchResult for each
 * feature, using its name, an optional description and its point coordinates.
 */
package com.melletor.karttaselaincore.search;

import geocoding.GeocodingResult;
import geo.GeoFeature;
import geometry.GeoPoint;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import app.map.overlay.MapOverlayController;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.GeocodingRequest;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import provider.SearchProvider;

public class GeocodeSearchProvider extends SearchProvider{

	private GeocodingResult geocodingResult;
	private LatLng searchPoint;
	
	@Override
	public boolean search(Context context, String query, LatLng mapCenter,
			LatLng searchPoint) {
		// Search for addresses
		geocodingResult = null;
		this.searchPoint = searchPoint;

		// The code is "NO" when the map type is Norway terrain and "FI" for every other map type.
		String geoCountry = SettingsStore.getMapType(context).isTerrainNorway() ? "NO" : "FI";

		try {
			GeocodingRequest request = new GeocodingRequest(query, geoCountry, mapCenter);
			// A non-Success result or a thrown exception leaves geocodingResult null, and
			// getResults then returns an empty list.
			if (request.perform(context).equals(BackendResult.Success)) {
				geocodingResult = request.getGeocodingResult();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The return value is false whether or not addresses were found, so the search loop never
		// stops at this provider.
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(StringIds.addressSearchTitle);
	}

	@Override
	public List getResults(Context context) {
		List results = new ArrayList();
		if (geocodingResult != null) {
			for (GeoFeature feature : (List<GeoFeature>)geocodingResult.getFeatures()) {
				List textInfo = new ArrayList();
				try {
					// A feature without a name throws JSONException, so that feature alone is
					// skipped and the remaining features are still converted.
					textInfo.add(feature.getProperties().getString("name"));
					if (feature.getProperties().has("description")) {
						textInfo.add(feature.getProperties().getString("description"));
					}
					GeoPoint point = (GeoPoint)feature.getGeometry();
					SearchResult res = new SearchResult(context, textInfo, new LatLng(point.getCoordinates().getLatitude(), point.getCoordinates().getLongitude()), searchPoint);
					results.add(res);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return results;
	}

	@Override
	public void onResultSelected(FragmentActivity fragmentActivity, SearchResult info) {
		if (info.getPosition() != null) {
			MapSessionManager.getCurrentMap().tryMoveTo(info.position, 10f);
			MapOverlayController.setSearchResult(fragmentActivity, info);
		}
	}

}
