/*
 * Deletes a tracker by sending an authorized GET to a path ending in the tracker id, without
 * reading any body. The id stays readable through getTrackerId, so a caller can tell which tracker
 * the result refers to.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class DeleteTrackerRequest extends BackendRequest {
	
	private String trackerId;
	
	public DeleteTrackerRequest(String trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerId() {
		return trackerId;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/trackers/delete/" + trackerId);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

			connection.connect();
			// SocketTimeoutException is a subclass of IOException, so both catch blocks below give
			// NetworkError; statuses other than 200 go through getErrorResponse.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = getErrorResponse(connection);
			} else {
				connection.disconnect();
			}
		}
		catch (SocketTimeoutException e) {
			result = BackendResult.NetworkError;
		} catch (IOException e) {
			result = BackendResult.NetworkError;
		}
		return result;
	}

}
