/*
 * Creates a group on the backend with a form POST and keeps the parsed reply in a field read
 * through getGroup. perform sends the group name and description plus the user's names when given.
 * It maps a non-200 status through getErrorResponse and parses a 200 body with Gson.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.GroupResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CreateGroupRequest extends BackendRequest
{
	public String groupName;
	
	public String groupDescription;
	
	private String userFirstName;
	private String userLastName;
	
	/**
	 * Set only when a 200 body is parsed; after an error result it keeps its earlier value, which
	 * is null on a fresh request.
	 */
	GroupResponse group;
	
	public CreateGroupRequest(String groupName, String groupDescription, String userFirstName, String userLastName)
	{
		this.groupName = groupName;
		this.groupDescription = groupDescription;
		this.userFirstName = userFirstName;
		this.userLastName = userLastName;
	}
	
	public GroupResponse getGroup()
	{
		return group;
	}
	
	@Override
	public BackendResult perform(Context context) 
	{
		BackendResult result;
		
        HttpURLConnection urlConnection = null;
        try 
        {
	        // The short overload adds no installation id or token; authorization comes from the
	        // header set below instead.
	        urlConnection = getHttpUrlConnection(context, "/groups/add");
	
	        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
	        urlConnection.setDoInput(true);
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setDoOutput(true);
	        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
	        
	        urlConnection.connect();
	        
	        ContentValues keyValues = new ContentValues();
        	keyValues.put("name", groupName);
        	keyValues.put("description", groupDescription);
        	// Each name field is left out of the form when null rather than sent empty.
        	if (userFirstName != null)
        		keyValues.put("user_first_name", userFirstName);
        	if (userLastName != null)
        		keyValues.put("user_last_name", userLastName);
            writeToConnection(context, urlConnection, keyValues, null);
            
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
            	result = getErrorResponse(urlConnection);            	
            }
            else
            {                	
            	String responseBody = getResponseBody(urlConnection);
            	// Success is set before parsing and downgraded to Failed if Gson throws. Gson
            	// returns null for an empty body, so group can be null even on Success.
            	result = BackendResult.Success;
            	
            	try
            	{
            		Gson gson = new Gson();
            		group = gson.fromJson(responseBody, GroupResponse.class);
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
        	// Any I/O failure, a timeout included, reports NetworkError.
        	result = BackendResult.NetworkError;
        } 
    
		return result;
	}
}
