/*
 * Finds the outdoor feature categories of the stored layers JSON whose names contain the query,
 * keeping only those with downloaded features. A search call fills the categories field, and
 * getResults and onResultSelected then read that field, so they reflect the latest search.
 * Selecting a result marks that category as shown and broadcasts the change.
 */
package categories;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.SettingsStore;
import app.features.FeatureDatabase;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.features.FeaturesFragment;
import com.melletor.karttaselaincore.search.SearchResult;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import provider.SearchProvider;

/**
 * Searches the outdoor feature categories of the layers JSON by name. Selecting one shows that
 * category on the map, as toggling it in FeaturesFragment does.
 */
public class CategorySearchProvider extends SearchProvider {

	/**
	 * A raw List that only ever holds FeaturesFragment.FeatureCategory objects, which the two
	 * loops below cast to.
	 */
	private List categories;

	@Override
	public boolean search(Context context, String query, LatLng mapCenter,
			LatLng searchPoint) {
		// The list is replaced before the early return, so a missing layers JSON or a null query
		// leaves no results from the previous search.
		categories = new ArrayList();
		JSONObject layers = SettingsStore.getMapLayerList(context);
		if (layers == null || query == null) {
			return false;
		}
		// The match is a case-insensitive substring test on the trimmed query, so "  Fire "
		// matches a category named "Campfire sites". An empty query matches every category with a
		// name.
		String lowerQuery = query.trim().toLowerCase(Locale.getDefault());
		try {
			// A JSONException stops the whole scan, but the matches added before it are kept.
			JSONArray layerCategories = layers.getJSONArray("categories");
			for (int i = 0; i < layerCategories.length(); i++) {
				JSONObject layerCategory = layerCategories.getJSONObject(i);
				if (!layerCategory.has("feature_categories")) {
					continue;
				}
				JSONArray featureCategories = layerCategory.getJSONArray("feature_categories");
				for (int j = 0; j < featureCategories.length(); j++) {
					FeaturesFragment.FeatureCategory category =
							FeaturesFragment.FeatureCategory.fromJson(featureCategories.getJSONObject(j), context);
					// Only categories whose features are downloaded can be shown, as in
					// FeaturesFragment.
					if (category != null && category.name != null
							&& category.name.toLowerCase(Locale.getDefault()).contains(lowerQuery)
							&& FeatureDatabase.getInstance(context).countByProviderTypes(category.featureTypeIds) > 0) {
						categories.add(category);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Always false, so later providers still search.
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(StringIds.featuresTab);
	}

	@Override
	public List getResults(Context context) {
		List results = new ArrayList();
		if (categories != null) {
			for (FeaturesFragment.FeatureCategory category : (List<FeaturesFragment.FeatureCategory>) categories) {
				List<String> textInfo = new ArrayList<>();
				textInfo.add(category.name);
				if (category.description != null) {
					textInfo.add(category.description);
				}
				// One result per matched category, in match order. The category name comes first
				// and its description second when it has one.
				results.add(new SearchResult(context, textInfo, false));
			}
		}
		return results;
	}

	@Override
	public void onResultSelected(FragmentActivity fragmentActivity, SearchResult info) {
		if (categories == null) {
			return;
		}
		for (FeaturesFragment.FeatureCategory category : (List<FeaturesFragment.FeatureCategory>) categories) {
			// Matching is by name, so when two categories share a name only the first one listed
			// is shown. Stored names are never null, because search skips categories without a
			// name.
			if (category.name.equals(info.name)) {
				SettingsStore.setFeatureCategoryShown(fragmentActivity, category.id, true);
				// The same broadcast FeaturesFragment sends, so the map redraws the shown
				// categories.
				LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(new Intent("retkeilyaineistot_selections_changed"));
				return;
			}
		}
	}
}
