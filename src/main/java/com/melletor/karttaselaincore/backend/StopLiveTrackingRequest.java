/*
 * Stops live tracking by sending an authenticated GET with the tracker id in the path. Success
 * means only a 200 status; the reply body is not read.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class StopLiveTrackingRequest extends BackendRequest {

    private String trackerId;

    public StopLiveTrackingRequest(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getTrackerId() { return trackerId; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/trackers/stop-live-tracking/" + trackerId);
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("Authorization", "Token " +
                    SettingsStore.getAuthToken(context));

            conn.connect();

            int responseCode = conn.getResponseCode();
            // A non-200 status becomes the result from getErrorResponse. The connection is still
            // disconnected on that path.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                result = getErrorResponse(conn);
            }
            conn.disconnect();

        } catch (SocketTimeoutException tex) {
            // Timeouts and other I/O errors both give NetworkError.
            return BackendResult.NetworkError;
        } catch (IOException e) {
            return BackendResult.NetworkError;
        }

        return result;
    }
}
