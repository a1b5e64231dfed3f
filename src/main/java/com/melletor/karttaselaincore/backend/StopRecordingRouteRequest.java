/*
 * Stops route recording by sending an authenticated GET with the tracker id in the path. Success
 * means only a 200 status; the reply body is not read.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class StopRecordingRouteRequest extends BackendRequest {

    private String trackerId;

    public StopRecordingRouteRequest(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getTrackerId() { return trackerId; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/trackers/stop-recording-route/" + trackerId);
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            // doInput is left at its HttpURLConnection default of true, which is enough to read
            // the status code.
            conn.setRequestMethod("GET");

            // Sent as a header even though this GET has no body.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
