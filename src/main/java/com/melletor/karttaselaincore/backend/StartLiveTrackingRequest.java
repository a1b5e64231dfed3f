/*
 * Starts live tracking for a tracker by POSTing its id and a duration as form fields with the auth
 * token. A 200 reply is parsed from JSON into a StartLiveTrackingResponse, which getResponse
 * returns. Any other status is turned into a result by getErrorResponse, and I/O errors give
 * NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.StartLiveTrackingResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class StartLiveTrackingRequest extends BackendRequest {

    /**
     * Null until a 200 reply has been parsed successfully.
     */
    private StartLiveTrackingResponse response;
    private String trackerId;
    /**
     * Held in minutes here, while the server gets seconds.
     */
    private int durationMinutes;

    public StartLiveTrackingRequest(String trackerId, int durationMinutes) {
        this.trackerId = trackerId;
        this.durationMinutes = durationMinutes;
    }

    public StartLiveTrackingResponse getResponse() { return response; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/trackers/start-live-tracking");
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
            // Minutes become seconds, for example 15 becomes 900. This is int arithmetic, so any
            // value above 35791394 minutes overflows.
            contentValues.put("duration_seconds", durationMinutes*60);
            writeToConnection(context, conn, contentValues, null);

            int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                String responseData = getResponseBody(conn);

                // A 200 reply that Gson cannot parse gives Failed and leaves response unset.
                try {
                    response = new Gson()
                            .fromJson(responseData,
                                    StartLiveTrackingResponse.class);
                }
                catch (Exception ex) {
                    result = BackendResult.Failed;
                    ex.printStackTrace();
                }
            }
            else {
                // A non-200 status skips parsing, so response stays null.
                result = getErrorResponse(conn);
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
