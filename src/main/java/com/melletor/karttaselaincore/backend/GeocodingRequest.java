/*
 * Looks up places by text, by position, or both; the constructor rejects a request that has
 * neither. perform builds the query parameters, picks the active subscription token or else the
 * free-use token, and sends a GET. An OK body is parsed with GeocodingParser into a result that
 * getGeocodingResult returns.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.text.TextUtils;

import app.core.SettingsStore;
import geocoding.GeocodingParser;
import geocoding.GeocodingResult;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GeocodingRequest extends BackendRequest {
	
	GeocodingResult geocodingResult;
	private String query;
	private String country;
	private LatLng location;

	/**
	 * A non-empty query with a null location is allowed, and so is an empty query with a location;
	 * only an empty query with a null location throws.
	 */
	public GeocodingRequest(String query, String country, LatLng location) throws Exception {
		this.query = query;
		this.country = country;
		this.location = location;
		if (TextUtils.isEmpty(query)) {
			if (this.location == null) throw new Exception("Invalid geocoding request.");
		}
	}
	
	public GeocodingResult getGeocodingResult() {
		return geocodingResult;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			if (!TextUtils.isEmpty(query)) {
				params.put("q", query);
				// country is added only together with a query, so a position-only lookup sends
				// just loc.
				params.put("country", country);
			}
			if (location != null) {
				// Latitude comes first: latitude 60.17 and longitude 24.94 give loc "60.17,24.94".
				params.put("loc", location.getLatitude() + "," + location.getLongitude());
			}

			String token = SettingsStore.getActiveSubscriptionToken(context);
			if (TextUtils.isEmpty(token)) {
				// The free-use token is used when there is no active subscription token, whether
				// it is null or empty.
				token = SettingsStore.getFreeUseToken(context);
			}

			HttpURLConnection connection = getHttpUrlConnection(context, "/geocoding", true, token, params);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");

			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = getErrorResponse(connection);
			} else {
				String response = getResponseBody(connection);
				try {
					geocodingResult = (GeocodingResult) GeocodingParser.parse(response);
				} catch (Exception ex) {
					result = BackendResult.Failed;
					ex.printStackTrace();
				}
				connection.disconnect();
			}

		}
		catch (IOException e) {
			// Only IOException is caught here, and it covers timeouts too, since
			// SocketTimeoutException extends it.
			result = BackendResult.NetworkError;
		}
		
		return result;
	}

}
