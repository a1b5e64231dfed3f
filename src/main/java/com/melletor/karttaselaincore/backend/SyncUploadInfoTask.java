/*
 * Fetches upload information for a sync key with a GET to /sync/upload/info/ followed by the key.
 * It passes false and null to the base class connection setup and attaches the auth token only if
 * one is stored. The 200 body is parsed by Gson into a SyncUploadInfoResponse, exposed by
 * getSyncUploadInfo. Non-200 statuses give the getErrorResponse result, bodies that cannot be
 * parsed give Failed, and timeouts or other I/O errors give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.SyncUploadInfoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import app.core.SettingsStore;

public class SyncUploadInfoTask extends BackendRequest {
    private String syncKey;
    /**
     * Set only after a 200 reply has been parsed; otherwise it is left null.
     */
    private SyncUploadInfoResponse syncUploadInfo;
    public SyncUploadInfoTask(String syncKey) {
        this.syncKey = syncKey;
    }
    public SyncUploadInfoResponse getSyncUploadInfo() {
        return syncUploadInfo;
    }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            // For the sync key abc123 the request path is /sync/upload/info/abc123.
            urlConnection = this.getHttpUrlConnection(context, "/sync/upload/info/" + syncKey, false, null);

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            if (SettingsStore.hasAuthToken(context)) {
                urlConnection.setRequestProperty("Authorization", "Token "+ SettingsStore.getAuthToken(context));
            }
            urlConnection.connect();
            // Any status but 200 closes the connection and returns early, leaving syncUploadInfo
            // untouched.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BackendResult errorResult = getErrorResponse(urlConnection);
                urlConnection.disconnect();
                return errorResult;
            }
            String body = getResponseBody(urlConnection);
            Gson gson = new Gson();
            try {
                syncUploadInfo = gson.fromJson(body, SyncUploadInfoResponse.class);
            } catch (Exception exception) {
                returnCode = BackendResult.Failed;
                exception.printStackTrace();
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
