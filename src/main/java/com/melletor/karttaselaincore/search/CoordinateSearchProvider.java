/*
 * Reads a search query as a single coordinate pair in one of five text formats and turns it into
 * one map result. search() tries the patterns in a fixed order: decimal degrees, degrees with
 * decimal minutes, ETRS-TM35FIN, KKJ and Mercator with an "M" prefix. The first match is converted
 * to a LatLng and stored together with its coordinate system and the raw query. It returns true
 * when the query parses, so the search loop can skip the remaining providers. getResults later
 * wraps the stored point as at most one SearchResult, and selecting it moves the map there and
 * marks it on the overlay.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.map.overlay.MapOverlayController;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import provider.SearchProvider;

public class CoordinateSearchProvider extends SearchProvider {

	private LatLng searchPoint;
	private LatLng parsedPoint;
	private SearchResult.CoordinateSystem coordinateFormat;
	private String query;

	@Override
	public boolean search(Context context, String query, LatLng mapCenter,
			LatLng searchPoint) {
		this.query = query;
		this.searchPoint = searchPoint;
		// Cleared on every call so that a query that fails to parse never shows the point from an
		// earlier search.
		this.parsedPoint = null;
		// Parsed coordinates WGS84 suggestion
		Pattern decimalCoordinates = Pattern.compile("^[0-9]{1,3}(\\.[0-9]{1,9})?,\\s*[0-9]{1,3}(\\.[0-9]{1,9})?$");
		// WGS84 format in minutes
		Pattern minutesCoordinates = Pattern.compile("^[0-9]{1,3}\\s[0-9]{1,2}\\.[0-9]{1,5},\\s*[0-9]{1,3}\\s[0-9]{1,2}\\.[0-9]{1,5}$");
		// ETRS-TM35-FIN
		Pattern ETRSCoordinates = Pattern.compile("^[1-9]{1}[0-9]{6}(\\.[0-9]{1,9})?\\s*"
				+ ",\\s*[1-9]{1}[0-9]{5}(\\.[0-9]{1,9})?$");
		// KKJ
		Pattern KKJCoordinates = Pattern.compile("^[1-9]{1}[0-9]{6}(\\.[0-9]{1,9})?\\s*,[1-9]{1}[0-9]{6}(\\.[0-9]{1,9})?$");
		// Mercator, start with character "M"
		Pattern mercatorCoordinates = Pattern.compile("^M([-+]?\\d{6,7}),\\s*([-+]?\\d{6,7})$");

		// Any parse or conversion failure is caught here and leaves parsedPoint null, so the
		// method returns false and getResults returns an empty list.
		try {
			// Check EPSG4326 coordinate pair
			if (decimalCoordinates.matcher(query).find()) {
				// Found coordinate pair
				String pair[] = query.split(",");
				// Neither value may carry a sign, because the pattern has none; for example
				// "60.17, 24.94" becomes LatLng(60.17, 24.94).
				parsedPoint = new LatLng(Double.valueOf(pair[0].trim()), Double.valueOf(pair[1].trim()));
				coordinateFormat = SearchResult.CoordinateSystem.WGS84;
				return true;
			} 
			// Check EPSG4326 in minutes
			else if (minutesCoordinates.matcher(query).find()) {
				// Found coordinate pair
				String pair[] = query.split(",");
				String split[] = pair[0].trim().split(" ");
				// Each half is "degrees minutes"; for "60 10.5, 24 56.25" this gives 60 + 10.5/60
				// = 60.175 and then 24 + 56.25/60 = 24.9375.
				double firstElement = Double.valueOf(split[0].trim()) + 
						(Double.valueOf(split[1].trim())/60.0);
				split = pair[1].trim().split(" ");
				double secondElement = Double.valueOf(split[0].trim()) + 
						(Double.valueOf(split[1].trim())/60.0);
				parsedPoint = new LatLng(firstElement, secondElement);
				coordinateFormat = SearchResult.CoordinateSystem.WGS84MINUTES;
				return true;
			}
			// Check ETRS-TM35FIN coordinate pair (EPSG3067)
			else if (ETRSCoordinates.matcher(query).find()) {
				// Found geographic coordinate pair
				String pair[] = query.split(",");
				// The values are rounded to whole integers before conversion; for example
				// "6672000.6, 385000" becomes 6672001 and 385000. The pattern requires seven
				// digits and then six digits, each without a leading zero.
				parsedPoint = CoordinateUtils.etrsToLatLng(context, (int) Math.round(Double.parseDouble(pair[0].trim())), (int) Math.round(Double.parseDouble(pair[1].trim())));
				coordinateFormat = SearchResult.CoordinateSystem.ETRSTM35FIN;
				return true;
			}
			// Check KKJ coordinate pair
			else if (KKJCoordinates.matcher(query).find()) {
				// Found geographic coordinate pair
				String pair[] = query.split(",");
				// Unlike the ETRS pattern, this one needs seven digits on both sides and allows no
				// space right after the comma, so the two formats cannot match the same text.
				parsedPoint = CoordinateUtils.kkjToLatLng(context, (int) Math.round(Double.parseDouble(pair[0].trim())), (int) Math.round(Double.parseDouble(pair[1].trim())));
				coordinateFormat = SearchResult.CoordinateSystem.KKJ;
				return true;
			}
			// Check mercator coordinate pair (EPSG3857)
			else if (mercatorCoordinates.matcher(query).find()) {
				// Found geographic coordinate pair
				String pair[] = query.replace("M", "").split(",");
				// replace drops the leading "M"; Integer.valueOf accepts the optional "+" or "-"
				// sign that the pattern allows.
				parsedPoint = CoordinateUtils.mercatorToLatLng(context, Integer.valueOf(pair[0].trim()), Integer.valueOf(pair[1].trim()));
				coordinateFormat = SearchResult.CoordinateSystem.MERCATOR;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(StringIds.coordinateSearchTitle);
	}

	@Override
	public List getResults(Context context) {
		List results = new ArrayList();
		if (parsedPoint != null) {
			// The raw query is passed along with the point, and searchPoint is the reference
			// position given to search().
			SearchResult res = new SearchResult(context, coordinateFormat, query, parsedPoint, searchPoint);
			results.add(res);
		}
		return results;
	}

	@Override
	public void onResultSelected(FragmentActivity fragmentActivity, SearchResult info) {
		if (info.getPosition() != null) {
			// Selection only acts when the result has a position; it also registers the result
			// with the overlay so the point is marked on the map.
			MapSessionManager.getCurrentMap().tryMoveTo(info.position, 10f);
			MapOverlayController.setSearchResult(fragmentActivity, info);
		}		
	}

}
