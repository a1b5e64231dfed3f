/*
 * Asks the backend to create a join code for one group with an authorized GET and keeps the parsed
 * group info for getGroupInfo. The result starts as Success and is replaced by the error mapping,
 * a parse failure or a network error.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.backend.json.GroupInfoResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CreateJoinCodeRequest extends BackendRequest
{
	private String groupId;
	
	public CreateJoinCodeRequest(String groupId)
	{
		this.groupId = groupId;
	}
	
	GroupInfoResponse groupInfo;
	
	public GroupInfoResponse getGroupInfo()
	{
		return groupInfo;
	}
	
	@Override
	public BackendResult perform(Context context) 
	{
		BackendResult result = BackendResult.Success;
		
		HttpURLConnection urlConnection = null;
		try 
		{
			// The group id is appended unencoded ahead of the query string: "g1" gives
			// "/groups/create_join_code/g1?c_type=...".
			urlConnection = getHttpUrlConnection(context, "/groups/create_join_code/" + groupId);
		
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setDoInput(true);
			// No body is written, so output is never enabled for this request.
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
		
			urlConnection.connect();
        
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                result = getErrorResponse(urlConnection);            	
			else
			{                	
				String responseBody = getResponseBody(urlConnection);
				
				try
				{
					Gson gson = new Gson();
					groupInfo = gson.fromJson(responseBody, GroupInfoResponse.class);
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
			result = BackendResult.NetworkError;
		} 
	
		return result;
	}
}
