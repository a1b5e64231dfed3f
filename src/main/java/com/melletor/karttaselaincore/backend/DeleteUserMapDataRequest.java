/*
 * Removes one set of user map data from the backend, identified by the id field of the MapSource
 * passed in, through an authorized GET on a delete path. The result reports only whether the
 * server answered 200; no body is read.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.MapSource;
import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class DeleteUserMapDataRequest extends BackendRequest {
	
	/**
	 * Only its id is used; a null MapSource makes perform throw NullPointerException, which the
	 * IOException handlers do not catch.
	 */
	private MapSource userMapData;
	
	public DeleteUserMapDataRequest(MapSource userMapData) {
		this.userMapData = userMapData;
	}
	
	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/user-map-data/delete/" + userMapData.id);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

			connection.connect();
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
