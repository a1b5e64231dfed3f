/*
 * Updates a group's name and description. perform opens an authorized POST to an edit path ending
 * in the group id and writes both values as URL-encoded form fields. On status 200 it parses the
 * JSON body into a GroupResponse, which getGroupResponse then returns. Non-200 statuses are mapped
 * by getErrorResponse, a body that fails to parse yields Failed, and any I/O error, timeouts
 * included, yields NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.GroupResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class EditGroupRequest extends BackendRequest
{
    /**
     * Null until perform receives status 200 and the body parses.
     */
    GroupResponse groupResponse;
    private String groupId;
    private String groupName;
    private String groupDescription;

    /**
     * The id goes into the URL path, while the name and description are sent as the form body.
     */
    public EditGroupRequest(String groupId, String groupName, String groupDescription)
    {
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.groupId = groupId;
    }

    public GroupResponse getGroupResponse()
    {
        return groupResponse;
    }

    @Override
    public BackendResult perform(Context context)
    {
        BackendResult result = BackendResult.Success;
        try {
            HttpURLConnection connection = getHttpUrlConnection(context, "/groups/edit/" + groupId);
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // setDoOutput(true) is what lets writeToConnection obtain an output stream for the
            // form body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));

            connection.connect();

            ContentValues formData = new ContentValues();
            formData.put("name", groupName);
            formData.put("description", groupDescription);

            // The form is written after connect() and before getResponseCode(), since asking for
            // the status completes the request and no more body can be sent.
            writeToConnection(context, connection, formData, null);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                result = getErrorResponse(connection);
            }
            else
            {
                String response = getResponseBody(connection);
                try
                {
                    Gson gson = new Gson();
                    groupResponse = gson.fromJson(response, GroupResponse.class);
                }
                catch (Exception ex)
                {
                    result = BackendResult.Failed;
                    ex.printStackTrace();
                }
                connection.disconnect();
            }
        }
        catch (SocketTimeoutException e)
        {
            result = BackendResult.NetworkError;
        }
        catch (IOException e)
        {
            result = BackendResult.NetworkError;
        }
        return result;
    }
}
