/*
 * Submits a code to the backend with a form POST and parses the reply into a UserMapDataResponse,
 * which getUserMapData returns after perform. It follows the same steps as the other creation
 * requests: an authorized connection, a form body, error mapping on a non-200 status and a Gson
 * parse on 200.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.UserMapDataResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CreateUserMapDataRequest extends BackendRequest
{
	private String code;
	
	/**
	 * Null on a fresh request until a 200 reply is parsed; an error result leaves it unchanged.
	 */
	private UserMapDataResponse userMapData;
	
	public CreateUserMapDataRequest(String code)
	{
		this.code = code;
	}
	
	public UserMapDataResponse getUserMapData()
	{
		return userMapData;
	}
	
	@Override
	public BackendResult perform(Context context) 
	{
		BackendResult result = BackendResult.Success;
		
		HttpURLConnection urlConnection = null;
        try 
        {        	
	        urlConnection = getHttpUrlConnection(context, "/user-map-data/add");
        
	        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setDoInput(true);
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setDoOutput(true);
	        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
	        
	        urlConnection.connect();
	        
	        ContentValues keyValues = new ContentValues();
        	// The code is the only form field; getQuery URL-encodes it, so "a b" is sent as
        	// code=a+b.
        	keyValues.put("code", code);
            writeToConnection(context, urlConnection, keyValues, null);
	            
	        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
	        	result = getErrorResponse(urlConnection);            	
	        }
	        else
	        {                	
	        	String responseBody = getResponseBody(urlConnection);

	        	try
	        	{
	        		Gson gson = new Gson();
	        		userMapData = gson.fromJson(responseBody, UserMapDataResponse.class);
	        	}
	        	catch (Exception jse)
	        	{
	        		// A body Gson cannot parse turns a 200 reply into Failed, and userMapData is
	        		// not assigned.
	        		result = BackendResult.Failed;
	        		jse.printStackTrace();
	        	}
	        	
	        	urlConnection.disconnect();
	        }
        } 
        catch (IOException e) 
        {
        	result = BackendResult.NetworkError;
        } 
    
		return result;
	}
}
