/*
 * Asks the backend to delete the signed-in account by sending an HTTP DELETE to a fixed path with
 * the stored auth token. The outcome is reported as a BackendResult, and no response body is read.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class DeleteAccountRequest extends BackendRequest {

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/delete-account");
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setRequestMethod("DELETE");
			// Request properties must be set before connect(), because HttpURLConnection rejects
			// changes to them once the connection is open.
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
