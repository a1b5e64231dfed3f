/*
 * Creates an account by POSTing the username and password as a form to /register, handing the
 * entered subscription token to the base class connection setup. A 200 reply is handled like a
 * login: Gson builds a LoginResponse from the body, org.json pulls out the "settings" array as
 * text for getSettings, and an optional header gives the subscription token status. Non-200
 * statuses go through getErrorResponse, parse errors give Failed, and timeouts or I/O errors give
 * NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import com.melletor.karttaselaincore.backend.json.LoginResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.SettingsStore;
import subscription.SubscriptionStatus;

public class RegisterTask extends BackendRequest {
    private String username;
    private String password;
    /**
     * Raw JSON text of the "settings" array, kept so that getSettings can parse it on demand.
     */
    private String settingsJson;
    private LoginResponse loginResponse;
    /**
     * Null unless the reply carried the x-ks-subscription-token-status header.
     */
    private SubscriptionStatus subscriptionTokenStatus = null;

    public RegisterTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Builds a new JSONArray on each call; on a JSONException it logs and returns null.
     */
    public JSONArray getSettings() {
        JSONArray settings = null;
        try {
            settings = new JSONArray(settingsJson);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return settings;
    }

    public LoginResponse getLoginResponse() { return loginResponse; }

    public SubscriptionStatus getSubscriptionTokenStatus() { return subscriptionTokenStatus; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            urlConnection = this.getHttpUrlConnection(context, "/register", true, SettingsStore.getEnteredSubscriptionToken(context));

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);

            // connect() comes after every request property, because HttpURLConnection refuses
            // property changes once connected.
            urlConnection.connect();

            ContentValues content = new ContentValues();
            content.put("username", username);
            content.put("password", password);
            writeToConnection(context, urlConnection, content, null);

            // Every status other than 200, including other 2xx codes, counts as an error.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The connection is still closed below on an error response
                returnCode = getErrorResponse(urlConnection);
            } else {
                String body = getResponseBody(urlConnection);
                Gson gson = new Gson();
                try {
                    loginResponse = gson.fromJson(body, LoginResponse.class);
                    JSONObject obj = new JSONObject(body);
                    settingsJson = obj.getJSONArray("settings").toString();

                    String statusToken = urlConnection.getHeaderField("x-ks-subscription-token-status");
                    if (statusToken != null) {
                        // The header value must equal a SubscriptionStatus constant name exactly.
                        // Otherwise valueOf throws and the catch turns the whole result into
                        // Failed, even though loginResponse and settingsJson were already
                        // assigned.
                        subscriptionTokenStatus = SubscriptionStatus.valueOf(statusToken);
                    }
                } catch (Exception exception) {
                    returnCode = BackendResult.Failed;
                    exception.printStackTrace();
                }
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
