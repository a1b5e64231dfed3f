/*
 * Registers a tracker with a form POST of its device id, name and optional type, then parses the
 * reply into a TrackerResponse read through getTracker. Server codes such as DuplicateName or
 * TrackerAlreadyExists come back through getErrorResponse. Their wording can depend on the
 * TrackerCreationContext passed to BackendResult.getErrorDescription.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CreateTrackerRequest extends BackendRequest
{
	private String trackerName;
	
	private String trackerDeviceId;
	
	private String trackerType;
	
	/**
	 * Set only when a 200 body is parsed; otherwise it keeps its earlier value.
	 */
	TrackerResponse tracker;
	
	public CreateTrackerRequest(String trackerName, String trackerDeviceId, String trackerType)
	{
		this.trackerName = trackerName;
		this.trackerDeviceId = trackerDeviceId;
		this.trackerType = trackerType;
	}
	
	public TrackerResponse getTracker()
	{
		return tracker;
	}
	
	@Override
	public BackendResult perform(Context context) 
	{
		BackendResult result = BackendResult.Success;
		
		HttpURLConnection urlConnection = null;
        try 
        {        	
	        urlConnection = getHttpUrlConnection(context, "/trackers/add");
        
	        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setDoInput(true);
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setDoOutput(true);
	        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
	        
	        urlConnection.connect();
	        
	        ContentValues keyValues = new ContentValues();
        	keyValues.put("tracker_device_id", trackerDeviceId);
        	keyValues.put("name", trackerName);
        	// tracker_type is omitted when null, while the device id and name are always put into
        	// the form.
        	if (trackerType != null)
        		keyValues.put("tracker_type", trackerType);
            writeToConnection(context, urlConnection, keyValues, null);
	            
	        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
	        	result = getErrorResponse(urlConnection);            	
	        }
	        else
	        {                	
	        	// The result is already Success here, so only a Gson failure changes it on this
	        	// path.
	        	String responseBody = getResponseBody(urlConnection);

	        	try
	        	{
	        		Gson gson = new Gson();
	        		tracker = gson.fromJson(responseBody, TrackerResponse.class);
	        	}
	        	catch (Exception jse)
	        	{
	        		result = BackendResult.Failed;
	        		jse.printStackTrace();
	        	}
	        	
	        	urlConnection.disconnect();
	        }
        } 
        catch (IOException e) 
        {
        	// Timeouts and any other I/O failure while connecting, writing or reading all map to
        	// NetworkError.
        	result = BackendResult.NetworkError;
        } 
    
		return result;
	}
}
