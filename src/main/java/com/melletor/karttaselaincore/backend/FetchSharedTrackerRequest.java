/*
 * Sends an authenticated GET for a tracker shared under a share key and reports only whether the
 * server answered 200. The response body is never read.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class FetchSharedTrackerRequest extends BackendRequest {
    private String shareKey;
    private String trackerId;

    public FetchSharedTrackerRequest(String shareKey, String trackerId) {
        this.shareKey = shareKey;
        this.trackerId = trackerId;
    }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/share/tracker/" + this.trackerId + "/" + this.shareKey);
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", "Token " +
                    SettingsStore.getAuthToken(context));

            conn.connect();

            int responseCode = conn.getResponseCode();
            // Any status other than 200 is turned into a result by getErrorResponse and returned
            // at once.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                result = getErrorResponse(conn);
                return result;
            }
            conn.disconnect();

        } catch (SocketTimeoutException tex) {
            return BackendResult.NetworkError;
        } catch (IOException e) {
            return BackendResult.NetworkError;
        }

        return result;
    }
}
