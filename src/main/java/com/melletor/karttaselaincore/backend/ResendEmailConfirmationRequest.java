/*
 * Asks the backend to resend the email confirmation with a GET to /resend-email-confirmation that
 * carries the stored auth token. An HTTP 200 yields Success, any other status is turned into a
 * result by getErrorResponse, and a timeout or other I/O failure yields NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import app.core.SettingsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class ResendEmailConfirmationRequest extends BackendRequest
{
	@Override
	public BackendResult perform(Context context)
	{
		// Starts as NetworkError, so any path that leaves the try early reports a network failure.
		BackendResult result = BackendResult.NetworkError;
		
		try
		{
			HttpURLConnection urlConnection = getHttpUrlConnection(context, "/resend-email-confirmation");
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
			urlConnection.connect();
			
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				result = BackendResult.Success;
				urlConnection.disconnect();
			}
			else
			{
				result = getErrorResponse(urlConnection);
				urlConnection.disconnect();
				return result;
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
