/*
 * Starts recording a named route for a tracker by POSTing the tracker id and route name as form
 * fields with the auth token. A 200 reply is parsed as JSON into a RouteResponse, which the caller
 * reads through getRoute once perform returns.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.RouteResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class RecordRouteRequest extends BackendRequest {

    /**
     * Stays null until a 200 reply has been parsed successfully.
     */
    private RouteResponse route;
    private String trackerId, routeName;

    public RecordRouteRequest(String routeName, String trackerId) {
        this.routeName = routeName;
        this.trackerId = trackerId;
    }

    public RouteResponse getRoute() { return route; }
    public String getTrackerId() { return trackerId; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            HttpURLConnection conn = getHttpUrlConnection(context,
                    "/trackers/record-route");
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setRequestProperty("Authorization", "Token " +
                    SettingsStore.getAuthToken(context));

            // The connection is opened first and the form body written after, so the status code
            // is read only once the body has been sent.
            conn.connect();

            ContentValues contentValues = new ContentValues();
            contentValues.put("tracker_id", trackerId);
            contentValues.put("route_name", routeName);
            // Passes the form values and no raw bytes.
            writeToConnection(context, conn, contentValues, null);

            int responseCode = conn.getResponseCode();
            // A 200 with a body Gson cannot parse gives Failed and leaves route unset.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                String responseData = getResponseBody(conn);

                try {
                    route = new Gson()
                            .fromJson(responseData,
                                    RouteResponse.class);
                }
                catch (Exception ex) {
                    result = BackendResult.Failed;
                    ex.printStackTrace();
                }
            }
            else {
                // A non-200 status skips parsing, so route stays null.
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
