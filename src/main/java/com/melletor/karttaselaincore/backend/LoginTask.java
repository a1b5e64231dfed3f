/*
 * Logs in by POSTing the username and password as a form to /login, passing the entered
 * subscription token to the base class connection setup. On a 200 reply the same body is read
 * twice: Gson fills a LoginResponse, and org.json extracts the "settings" array as text for
 * getSettings. An optional response header supplies a SubscriptionStatus. Callers read the getters
 * after perform returns Success; after a failure the fields may be null or only partly set.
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

public class LoginTask extends BackendRequest {
    private String username;
    private String password;
    private String settingsJson;
    /**
     * Filled by Gson from the whole body; null until a 200 reply has been parsed.
     */
    private LoginResponse loginResponse;
    /**
     * Stays null when the x-ks-subscription-token-status header is absent from the reply.
     */
    private SubscriptionStatus subscriptionTokenStatus = null;

    public LoginTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Parses settingsJson again on each call and returns a new array; a JSONException is logged
     * and null is returned.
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

            urlConnection = this.getHttpUrlConnection(context, "/login", true, SettingsStore.getEnteredSubscriptionToken(context));

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);

            // All request properties and setDoOutput come before connect(), since
            // HttpURLConnection throws if they are changed once connected.
            urlConnection.connect();

            ContentValues content = new ContentValues();
            content.put("username", username);
            content.put("password", password);
            writeToConnection(context, urlConnection, content, null);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The connection is still closed below on an error response
                returnCode = getErrorResponse(urlConnection);
            } else {
                String body = getResponseBody(urlConnection);
                Gson gson = new Gson();
                try {
                    loginResponse = gson.fromJson(body, LoginResponse.class);
                    JSONObject obj = new JSONObject(body);
                    // getJSONArray throws if "settings" is missing or is not an array, which
                    // reports Failed even though loginResponse has already been set.
                    settingsJson = obj.getJSONArray("settings").toString();

                    String statusToken = urlConnection.getHeaderField("x-ks-subscription-token-status");
                    if (statusToken != null) {
                        // valueOf needs the header to match a constant name exactly, case
                        // included. An unknown value throws IllegalArgumentException, which is
                        // caught below as Failed after loginResponse and settingsJson have already
                        // been stored.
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
