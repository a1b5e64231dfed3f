/*
 * Sends a join code, with an optional first and last name, as a form-encoded POST to /groups/join
 * using the stored auth token, and parses a 200 reply into a GroupResponse. Callers run perform
 * and then read getGroup, which stays null unless a 200 reply was parsed. Non-200 replies are
 * turned into a result by the inherited getErrorResponse, a JSON parse failure gives Failed, and
 * timeouts or other I/O errors give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import com.melletor.karttaselaincore.backend.json.GroupResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import app.core.SettingsStore;

public class GroupJoinTask extends BackendRequest {
    public String joinCode;
    private String firstName;
    private String lastName;
    /**
     * Set only by perform after a 200 reply has been parsed, and read through getGroup.
     */
    GroupResponse group;

    public GroupJoinTask(String joinCode, String firstName, String lastName) {
        this.joinCode = joinCode;
        this.firstName = firstName;
        this.lastName = lastName;
    }


    public GroupResponse getGroup() { return group; }

    @Override
    public BackendResult perform(Context context) {
        BackendResult returnCode = BackendResult.Success;
        try {
            HttpURLConnection urlConnection;

            urlConnection = this.getHttpUrlConnection(context, "/groups/join");

            // Timeouts, method and output flag are all set before connect(), because
            // HttpURLConnection throws if these are changed once it is connected.
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
            urlConnection.connect();
            ContentValues content = new ContentValues();
            content.put("joincode", joinCode);
            // Null names are left out of the form, so the server then receives only joincode.
            if (firstName != null) { content.put("user_first_name", firstName); }
            if (lastName != null) { content.put("user_last_name", lastName); }

            writeToConnection(context, urlConnection, content, null);

            // getResponseCode sends the written body and reads the status; any status but 200,
            // including other 2xx codes, takes the error path and leaves group unset.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BackendResult errorResult = getErrorResponse(urlConnection);
                urlConnection.disconnect();
                return errorResult;
            }
            String body = getResponseBody(urlConnection);
            Gson gson = new Gson();
            try {
                group = gson.fromJson(body, GroupResponse.class);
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
