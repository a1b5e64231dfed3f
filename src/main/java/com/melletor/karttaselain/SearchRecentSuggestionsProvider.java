/*
 * Content provider that keeps recent search queries under a fixed authority, set up in the
 * constructor to record queries only.
 */
package com.melletor.karttaselain;

public class SearchRecentSuggestionsProvider extends android.content.SearchRecentSuggestionsProvider {
	public static String authority = "com.melletor.karttaselain.KsSearchRecentSuggestionsProvider";

	public SearchRecentSuggestionsProvider() {
		setupSuggestions(authority, DATABASE_MODE_QUERIES);
	}
}
