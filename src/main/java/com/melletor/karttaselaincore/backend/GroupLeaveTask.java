/*
 * Asks the backend to remove the user from a group with an authenticated GET to /groups/leave/
 * followed by the group id. Only the status matters: 200 gives Success, any other status is mapped
 * by the inherited getErrorResponse, and I/O failures, timeouts included, give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import app.core.SettingsStore;

public class GroupLeaveTask extends BackendRequest {
    private String groupId;

    public GroupLeaveTask(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            // The id is appended directly, so an id of 42 requests /groups/leave/42.
            urlConnection = this.getHttpUrlConnection(context, "/groups/leave/" + groupId);

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
            urlConnection.connect();

            // No body is read on success, and the connection is closed in both branches before
            // returning.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BackendResult errorResult = getErrorResponse(urlConnection);
                urlConnection.disconnect();
                return errorResult;
            }
            urlConnection.disconnect();
            return returnCode;
        } catch (SocketTimeoutException e) {
            return BackendResult.NetworkError;
        } catch (IOException e) {
            return BackendResult.NetworkError;
        }
    }
}
