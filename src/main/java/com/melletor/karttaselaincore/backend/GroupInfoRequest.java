/*
 * Fetches a group's details with an authorized GET to a path ending in the group id. On status 200
 * it parses the JSON body into a GroupInfoResponse, which getGroupInfo returns after perform.
 * Non-200 statuses go through getErrorResponse, parse failures give Failed, and I/O errors give
 * NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.GroupInfoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class GroupInfoRequest extends BackendRequest {
	
	private String groupId;
	
	/**
	 * Stays null after any failed perform, so a caller should check for Success before reading it.
	 */
	GroupInfoResponse groupInfo;
	
	public GroupInfoRequest(String groupId) {
		this.groupId = groupId;
	}
	
	public GroupInfoResponse getGroupInfo() {
		return groupInfo;
	}

	@Override
	public BackendResult perform(Context context) {
		BackendResult result = BackendResult.Success;
		try {
			HttpURLConnection connection = getHttpUrlConnection(context, "/groups/info/" + groupId);
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				result = getErrorResponse(connection);
				// The connection is released on this error path as well as on the success path
				// below.
				connection.disconnect();
			} else {
				String response = getResponseBody(connection);
				try {
					Gson gson = new Gson();
					groupInfo = gson.fromJson(response, GroupInfoResponse.class);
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
