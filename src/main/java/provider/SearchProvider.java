package provider;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselaincore.search.SearchResult;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.List;

/**
 * One source of search results. SearchActivity gets its providers as a serializable list in the
 * "search_provider_list" extra, asks each in turn to search on a background task, then shows one
 * group of results per provider under its title.
 */
public abstract class SearchProvider implements Serializable {

	/**
	 * Runs the query. Returning true means this provider has the answer, and the providers after
	 * it are not asked.
	 */
	public abstract boolean search(Context context, String query, LatLng mapCenter, LatLng searchPoint);

	public abstract String getTitle(Context context);

	/**
	 * The SearchResult rows of the last search; empty, never null, when there are none.
	 */
	public abstract List getResults(Context context);

	/**
	 * Called when the user taps one of this provider's results; SearchActivity then closes unless
	 * the result is a historical one.
	 */
	public abstract void onResultSelected(FragmentActivity fragmentActivity, SearchResult info);
}
