package com.melletor.karttaselaincore.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import resources.Menus;
import resources.Styles;

import ui.themed.ThemedActivity;

import provider.SearchProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the query through the providers from the "search_provider_list" extra on a background task
 * and shows one result group per provider. Later search intents arrive through onNewIntent.
 */
public class SearchActivity extends ThemedActivity {
	
	private static final String TAG = SearchActivity.class.getSimpleName();

	private ViewGroup resultsContainer;
	private TextView infoView;
	private ProgressBar progressBar;
	private SearchView searchView;

	private List providers;
	private String providerAuthority;
	private SearchTask searchTask;
	private LatLng mapCenter;
	/**
	 * null means there is nothing to show: a search is running or was cancelled. showResults then
	 * draws nothing.
	 */
	private List results = new ArrayList();

	private View inflateResultView(SearchResult res, LayoutInflater li, ViewGroup resultContainer) {
		// Inflated with a root, so the separator is attached at once and precedes every result,
		// the first included.
		li.inflate(LayoutResources.searchResultSeparator, resultContainer);
		// Real view for results
		View resultPlane = li.inflate(LayoutResources.searchResultItem, null);
		// View elements
		TextView headerView = (TextView)resultPlane.findViewById(IdResources.searchResultTitle);
		TextView descView = (TextView)resultPlane.findViewById(IdResources.searchResultSubtitle);
		TextView distView = (TextView)resultPlane.findViewById(IdResources.searchResultDistance);
		ImageView imageView = (ImageView)resultPlane.findViewById(IdResources.searchResultIcon);
		// Populate elements with values
		if (res.name != null) {
			headerView.setVisibility(View.VISIBLE);
			headerView.setText(res.name);
		} else {
			headerView.setVisibility(View.GONE);
		}
		if (res.subtitle != null) {
			descView.setVisibility(View.VISIBLE);
			descView.setText(res.subtitle);
			if (res.historical) {
				// Different format for historical results
				descView.setTextColor(ContextCompat.getColor(this, AppColors.historicalResultText));
			}
		} else {
			descView.setVisibility(View.GONE);
		}
		if (res.distanceText != null) {
			distView.setVisibility(View.VISIBLE);
			distView.setText(res.distanceText);
		} else {
			distView.setVisibility(View.GONE);
		}
		// 0 means the result has no icon.
		if (res.iconResId != 0) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(res.iconResId);
		} else {
			imageView.setVisibility(View.GONE);
		}
		// Add newly built result view to the result container
		resultContainer.addView(resultPlane);
		return resultPlane;
	}
	
	private void handleSearchIntent(Intent intent) {
		// Only ACTION_SEARCH intents start a search; others are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			runSearch(query);
		}
	}
	
	private void runSearch(String query) {
		infoView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// The query is saved to history before searching, under the authority from the
		// "provider_authority" extra.
		if (SettingsStore.isSearchHistoryEnabled(this)) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					providerAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.saveRecentQuery(query, null);
		}
		
		// Cancel previous search
		if (searchTask != null) {
			// cancel only sets a flag. The running provider finishes its call, but no further
			// providers are asked and the old task shows nothing.
			searchTask.cancel();
		}

		// Clears the shown results and hides the info text while the progress bar is up.
		results = null;
		showResults();
		// Start searching
		searchTask = new SearchTask(SearchActivity.this);
		searchTask.execute(new String[]{query});
	}
	
	private void setupSearchView() {
		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (SettingsStore.isCustomNameSet(this)) {
			// Wrap the action bar context in the search view theme
			searchView = new SearchView(new ContextThemeWrapper(getSupportActionBar().getThemedContext(), Styles.searchViewTheme));
		} else {
			// Use the action bar context as is
			searchView = new SearchView(getSupportActionBar().getThemedContext());
		}
		getSupportActionBar().setCustomView(searchView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			
			private String getSuggestionText(int position) {
				Cursor cursor = (Cursor)searchView.getSuggestionsAdapter().getItem(position);
				// Suggestion rows come from the recent suggestions provider, and this column holds
				// the saved query.
				return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			}
			
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				String text = getSuggestionText(position);
				// Submitting makes the SearchView send ACTION_SEARCH, which arrives in
				// onNewIntent. Returning true stops the default suggestion handling.
				searchView.setQuery(text, true);
				return true;
			}
		});
		// Shown expanded rather than as an icon, with focus requested at once.
		searchView.setIconifiedByDefault(false);
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();
		searchView.setQueryRefinementEnabled(true);
	}
	
	/**
	 * The results field only decides whether anything is drawn. The rows are read again from each
	 * provider.
	 */
	protected void showResults() {
		resultsContainer.removeAllViews();

		if (results == null) {
			infoView.setVisibility(View.GONE);
			return;
		}

		boolean empty = true;
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One group of results per provider
		for (final SearchProvider provider : (List<SearchProvider>)providers) {
			List providerResults = provider.getResults(this);
			// Providers with no results get no group header.
			if (providerResults != null && !providerResults.isEmpty()) {
				empty = false;
				View v = li.inflate(LayoutResources.searchResultGroup, null);
				// Set title
				TextView tv = (TextView) v.findViewById(IdResources.searchGroupTitle);
				tv.setText(provider.getTitle(this));
				LinearLayout ll = (LinearLayout) v.findViewById(IdResources.searchGroupList);
				// Loop each result and display it
				for (final SearchResult res : (List<SearchResult>)provider.getResults(this)) {
					// Inflate results
					View resultPlane = inflateResultView(res, li, ll);
					resultPlane.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Results selected by the user
							provider.onResultSelected(SearchActivity.this, res);
							// Selecting a history result keeps the search screen open.
							if (!res.historical) {
								// Do not finish if it is a history result.
								finish();
							}
						}
					});
				}
				resultsContainer.addView(v);
			}
		}
		if (empty) {
			// Show info message text
			infoView.setVisibility(View.VISIBLE);
			// Replaces any text set from the "info_text" extra.
			infoView.setText(StringIds.noSearchResults);
		} else {
			infoView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.activitySearch);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.setupSearchView();
		
		progressBar = (ProgressBar)findViewById(IdResources.searchProgress);
		infoView = (TextView)findViewById(IdResources.searchInfo);
		resultsContainer = (ViewGroup)findViewById(IdResources.searchResults);
		
		// Get search center position as extra from intent
		mapCenter = (LatLng) getIntent().getExtras().getSerializable("extra_map_center");
		// Which search provider will be used
		if (getIntent().hasExtra("search_provider_list")) {
			providers = (ArrayList)getIntent().getSerializableExtra("search_provider_list");
		}
		if (providers == null) {
			Log.e(TAG, "Search provider not found.");
			// finish does not return from onCreate, so the remaining setup still runs.
			finish();
		}
		// Informative text
		if (getIntent().hasExtra("info_text")) {
			// The extra holds HTML.
			infoView.setText(Html.fromHtml(getIntent().getStringExtra("info_text")));
		}
		// Search recent suggestions provider authority
		if (getIntent().hasExtra("provider_authority")) {
			providerAuthority = getIntent().getStringExtra("provider_authority");
		}
		// Extra query
		if (getIntent().hasExtra("query")) {
			// Submitting here starts the search right away.
			searchView.setQuery(getIntent().getStringExtra("query"), true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(Menus.searchMenu, menu);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// putExtras copies the original extras over this intent, including its older "query". So
		// the new query is read first and put back after. SearchManager.QUERY is this same key.
		String query = intent.getStringExtra("query"); // Get current query
		intent.putExtras(getIntent()); // Fetch extras from the original intent
		intent.putExtra("query", query); // Add the current query, original intent has the old query
		setIntent(intent);
		handleSearchIntent(intent);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Finish this activity
			finish();
		} else if (id == IdResources.clearSearchHistory) {
			// Remove search history
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					providerAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			suggestions.clearHistory();
		} else if (id == IdResources.toggleSearchHistory) {
			// Enable/disable search history
			SettingsStore.setSearchHistoryEnabled(this, 
					!SettingsStore.isSearchHistoryEnabled(this));
			// Update history menuitem title
			invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get search manager and update search history usage
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		if (SettingsStore.isSearchHistoryEnabled(this)) {
			// Setting the searchable info again restores suggestions, and a null adapter hides
			// them.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		} else {
			searchView.setSuggestionsAdapter(null);
		}
		// Set enable/disable history menuitem title
		MenuItem searchHistoryItem = (MenuItem)menu.findItem(IdResources.toggleSearchHistory);
		if (SettingsStore.isSearchHistoryEnabled(this)) {
			searchHistoryItem.setTitle(StringIds.disableSearchHistory);
		} else {
			searchHistoryItem.setTitle(StringIds.enableSearchHistory);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Holds the activity as context. Results are delivered on the main thread in onPostExecute.
	 */
	private class SearchTask extends AsyncTask {

		Context context;
		private boolean cancelled;

		public SearchTask(Context context) {
			this.context = context;
		}

		public void cancel() {
			this.cancelled = true;
		}

		/**
		 * Providers are asked in list order. The first that returns true ends the loop, so later
		 * providers are not searched. Returns null once cancelled.
		 */
		protected String searchInBackground(String... params) {
			String partialQuery = params[0];

			// Iterate over all search providers and send the query
			for (SearchProvider provider : (List<SearchProvider>)providers) {
				if (cancelled) {
					return null;
				}
				// mapCenter serves as both map center and search point.
				boolean readyWithResults = provider.search(context, partialQuery, mapCenter, mapCenter);
				if (readyWithResults) {
					break;
				}
			}
			return partialQuery;
		}

		protected void deliverResults(String query) {
			super.onPostExecute(query);

			// Collect the results of all providers and display them
			results = new ArrayList();
			for (SearchProvider provider : (List<SearchProvider>)providers) {
				results.addAll(provider.getResults(SearchActivity.this));
			}
			// Only a live task shows results and hides the progress bar. A cancelled one leaves
			// both to the newer search.
			if (!cancelled) {
				showResults();
				progressBar.setVisibility(View.GONE);
			} else {
				results = null;
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return this.searchInBackground((String[])params);
		}


		@Override
		protected void onPostExecute(Object arg) {
			this.deliverResults((String)arg);
		}
	}
}
