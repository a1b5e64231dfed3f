/*
 * Asks the backend for the address of the feature database download. perform sends an authorized
 * GET and, on status 200, reads download_url from the JSON body into a field that getDownloadUrl
 * returns.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class FeaturesDownloadUrlRequest extends BackendRequest {
	
	/**
	 * Null until a perform call gets status 200 and a body holding a download_url string.
	 */
	private String downloadUrl;

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/features/download/", true, null);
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
				try {
					String response = getResponseBody(connection);
					// get download_url from JSON
					JSONObject jsonObject = new JSONObject(response);
					// getString throws if the key is missing, and that exception is caught below
					// as Failed.
					downloadUrl = jsonObject.getString("download_url");
				} catch (Exception e) {
					result = BackendResult.Failed;
					e.printStackTrace();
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
