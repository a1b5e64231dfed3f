/*
 * Shares a map position by POSTing JSON with the location, basemap and zoom to the share endpoint,
 * without an auth header. On 200 the raw reply text is kept for getShareResponse. shareEnabled is
 * not sent in the request; it is only kept for the caller to read through isShareEnabled.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.LocationShareRequest;
import com.google.gson.Gson;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShareLocationRequest extends BackendRequest {

    private LatLng location;
    private String basemap;
    private int zoomLevel;
    private boolean shareEnabled;
    /**
     * Null until a 200 reply has been read.
     */
    private String shareResponse;

    public ShareLocationRequest(LatLng location, String basemap, int zoomLevel, boolean shareEnabled) {
        this.location = location;
        this.basemap = basemap;
        this.zoomLevel = zoomLevel;
        this.shareEnabled = shareEnabled;
    }

    public String getShareResponse() { return shareResponse; }
    public boolean isShareEnabled() { return shareEnabled; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult result = BackendResult.Success;

        try {
            LocationShareRequest locationShareRequest = new LocationShareRequest();
            // Longitude goes first and latitude second; for example latitude 60.17 and longitude
            // 24.94 are sent as [24.94, 60.17].
            locationShareRequest.location = new ArrayList<>();
            locationShareRequest.location.add(location.getLongitude());
            locationShareRequest.location.add(location.getLatitude());
            locationShareRequest.basemap = basemap;
            locationShareRequest.zoom_level = zoomLevel;
            Gson locationShareGson = new Gson();
            // The body is encoded before any connection is opened, so a failure here gives
            // NetworkError without touching the network.
            byte[] outputBytes = locationShareGson.toJson(locationShareRequest).getBytes("UTF-8");

            HttpURLConnection conn = getHttpUrlConnection(context,"/share/location");
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            // Sends the raw JSON bytes and no form values.
            writeToConnection(context, conn,
                    null, outputBytes);
            int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                shareResponse = getResponseBody(conn);
            }
            else {
                // The connection is closed on this path before returning the mapped error.
                result = getErrorResponse(conn);
                conn.disconnect();
                return result;
            }

            conn.disconnect();

        } catch (Exception e) {
            return BackendResult.NetworkError;
        }

        return result;
    }
}
