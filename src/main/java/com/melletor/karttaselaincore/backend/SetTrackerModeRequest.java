/*
 * Posts a form-encoded request to /trackers/set-mode that sets the mode of one tracker,
 * authenticated with the stored token. The constructor fixes the tracker id and mode. perform
 * builds the body and maps the HTTP status to a BackendResult: 200 keeps Success, other codes go
 * through getErrorResponse, and I/O failures become NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SetTrackerModeRequest extends BackendRequest
{
    private String trackerId;
    private String mode;
    
    public SetTrackerModeRequest(String trackerId, String mode)
    {
        this.trackerId = trackerId;
        this.mode = mode;
    }
    
    public String getMode()
    {
        return mode;
    }
    
    public String getTrackerId()
    {
        return trackerId;
    }
    
    @Override
    public BackendResult perform(Context context)
    {
        // Defaults to Success; only a non-200 status or an exception replaces it.
        BackendResult result = BackendResult.Success;
        
        try
        {
            HttpURLConnection urlConnection = getHttpUrlConnection(context, "/trackers/set-mode");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
            urlConnection.connect();
            
            ContentValues params = new ContentValues();
            params.put("tracker_id", trackerId);
            
            // A null mode leaves the field out, so the body then holds only tracker_id.
            if (mode != null)
            {
                params.put("mode", mode);
            }
            
            // The body is written after connect(), and getResponseCode below then waits for the
            // server's reply to it.
            writeToConnection(context, urlConnection, params, null);
            
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                result = getErrorResponse(urlConnection);
            }
            
            urlConnection.disconnect();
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
