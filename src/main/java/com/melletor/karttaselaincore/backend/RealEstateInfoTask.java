/*
 * Fetches real estate details either by property id or by map coordinates, depending on which
 * constructor built the task. It sends a GET with the auth token when one is stored and parses a
 * 200 reply with Gson into a RealEstateInfoResponse. Both paths pass the entered subscription
 * token to the base class connection setup. Callers read getRealEstateInfo after perform returns
 * Success.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.RealEstateInfoResponse;
import com.google.gson.Gson;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import app.core.SettingsStore;

public class RealEstateInfoTask extends BackendRequest {
    private String realEstateId;
    private LatLng location;
    /**
     * Null until a 200 reply has been parsed; it stays null on every error path.
     */
    private RealEstateInfoResponse realEstateInfo;
    public RealEstateInfoTask(String realEstateId) {
        this.realEstateId = realEstateId;
    }
    public RealEstateInfoTask(LatLng location) {
        this.location = location;
    }
    public RealEstateInfoResponse getRealEstateInfo() {
        return realEstateInfo;
    }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection = null;
            // Each constructor sets only one of realEstateId and location, so only one branch
            // applies to a given task.
            if (realEstateId != null) {
                urlConnection = this.getHttpUrlConnection(context, "/real-estate-info/" + realEstateId, true, SettingsStore.getEnteredSubscriptionToken(context));
            } else if (location != null) {
                // The coordinates become path segments through String.valueOf; for latitude 60.17
                // and longitude 24.94 the path is /real-estate-info/location/60.17/24.94.
                urlConnection = this.getHttpUrlConnection(context, "/real-estate-info/location/" + String.valueOf(location.getLatitude()) + "/" + String.valueOf(location.getLongitude()), true, SettingsStore.getEnteredSubscriptionToken(context));
            }

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Requests without a token are still sent; the Authorization header is added only when
            // a token is stored.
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
                realEstateInfo = gson.fromJson(body, RealEstateInfoResponse.class);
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
