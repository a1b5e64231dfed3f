/*
 * Renames a tracker. perform posts the new name as a URL-encoded form field to an edit path ending
 * in the tracker id, using the stored auth token. On status 200 it parses the JSON body into a
 * TrackerResponse, which getTrackerResponse returns. Error statuses go through getErrorResponse,
 * parse errors give Failed, and I/O errors give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class EditTrackerRequest extends BackendRequest {
	
	TrackerResponse trackerResponse;
	private String trackerName;
	private String trackerId;
	
	/**
	 * Arguments come name first, then id, which is the reverse of EditGroupRequest's constructor.
	 */
	public EditTrackerRequest(String trackerName, String trackerId) {
		this.trackerName = trackerName;
		this.trackerId = trackerId;
	}
	
	public TrackerResponse getTrackerResponse() {
		return trackerResponse;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/trackers/edit/" + trackerId);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

			connection.connect();

			ContentValues formData = new ContentValues();
			// Only the name field is sent; the id travels in the URL path.
			formData.put("name", trackerName);

			writeToConnection(context, connection, formData, null);
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = getErrorResponse(connection);
			} else {
				String response = getResponseBody(connection);
				try {
				    Gson gson = new Gson();
					// Parsing exceptions are caught here, so a malformed body gives Failed and the
					// connection is still disconnected afterward.
					trackerResponse = gson.fromJson(response, TrackerResponse.class);
				} catch (Exception ex) {
					result = BackendResult.Failed;
					ex.printStackTrace();
				}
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
