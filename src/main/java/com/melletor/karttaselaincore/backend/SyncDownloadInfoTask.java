/*
 * Looks up download information for a sync key with a GET to /sync/download/info/ followed by the
 * key. It passes false and null to the base class connection setup and adds the stored auth token
 * only when one is present. A 200 reply is parsed by Gson into a SyncDownloadInfoResponse, which
 * callers read afterwards through getSyncDownloadInfo. Other statuses are mapped by
 * getErrorResponse, parse errors give Failed, and I/O errors give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.SyncDownloadInfoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import app.core.SettingsStore;

public class SyncDownloadInfoTask extends BackendRequest {
    private String syncKey;
    /**
     * Remains null unless perform saw a 200 reply whose body Gson could parse.
     */
    private SyncDownloadInfoResponse syncDownloadInfo;
    public SyncDownloadInfoTask(String syncKey) {
        this.syncKey = syncKey;
    }
    public SyncDownloadInfoResponse getSyncDownloadInfo() {
        return syncDownloadInfo;
    }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            // The key goes straight into the path, so the key abc123 requests
            // /sync/download/info/abc123.
            urlConnection = this.getHttpUrlConnection(context, "/sync/download/info/" + syncKey, false, null);

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            // Nothing is written to this request and no Content-Type is set; Authorization is
            // added only when a token is stored.
            if (SettingsStore.hasAuthToken(context)) {
                urlConnection.setRequestProperty("Authorization", "Token "+ SettingsStore.getAuthToken(context));
            }
            urlConnection.connect();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BackendResult errorResult = getErrorResponse(urlConnection);
                urlConnection.disconnect();
                return errorResult;
            }
            String body = getResponseBody(urlConnection);
            Gson gson = new Gson();
            try {
                syncDownloadInfo = gson.fromJson(body, SyncDownloadInfoResponse.class);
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
