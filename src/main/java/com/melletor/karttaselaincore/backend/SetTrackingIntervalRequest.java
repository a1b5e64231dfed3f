/*
 * Sets a tracker's tracking interval by POSTing the tracker id and interval as form fields with
 * the auth token. Success means only that the server answered 200; nothing from the reply body is
 * kept.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SetTrackingIntervalRequest extends BackendRequest {

    private String trackerId;
    private int trackingInterval;

    public SetTrackingIntervalRequest(String trackerId, int trackingInterval) {
        this.trackerId = trackerId;
        this.trackingInterval = trackingInterval;
    }

    public String getTrackerId() {
        return trackerId;
    }
    public int getTrackingInterval() { return trackingInterval; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/trackers/set-tracking-interval");
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setRequestProperty("Authorization", "Token " +
                    SettingsStore.getAuthToken(context));

            conn.connect();

            ContentValues contentValues = new ContentValues();
            contentValues.put("tracker_id", trackerId);
            // Sent as an integer form field exactly as given, with no range check here.
            contentValues.put("tracking_interval", trackingInterval);
            writeToConnection(context, conn, contentValues, null);

            int responseCode = conn.getResponseCode();
            // A non-200 status is turned into a result by getErrorResponse, but the connection is
            // still disconnected below.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                result = getErrorResponse(conn);
            }

            // Reached on both the success and the error-status path, so the connection is closed
            // before either result is returned.
            conn.disconnect();
            return result;
        }
        catch (SocketTimeoutException tex) {
            return BackendResult.NetworkError;
        } catch (IOException e) {
            return BackendResult.NetworkError;
        }
    }
}
