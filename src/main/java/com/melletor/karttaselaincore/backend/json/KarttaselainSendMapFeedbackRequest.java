/*
 * Prepares map feedback for the /PublishMMLMapFeedBackV2 endpoint. It opens an authenticated
 * form-encoded POST and gathers the feedback fields, coordinates and contact details into a
 * parameter set. Connection errors become NetworkError, and the connection is released in finally.
 * The call then waits three seconds before returning whatever result was reached.
 */
package com.melletor.karttaselaincore.backend.json;

import android.content.ContentValues;
import android.content.Context;

import app.core.SettingsStore;
import app.offlinemap.MapFeedback;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.BackendResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class KarttaselainSendMapFeedbackRequest extends BackendRequest
{
	private MapFeedback mFeedback;
	private String mEmail;
	private String mPhoneNumber;
	private String mName;
	
	public KarttaselainSendMapFeedbackRequest(MapFeedback feedback, String name, String email, String phoneNumber)
	{
		mFeedback = feedback;
		mName = name;
		mEmail = email;
		mPhoneNumber = phoneNumber;
	}
	
	@Override
	public BackendResult perform(Context context)
	{
		BackendResult result = BackendResult.Success;
		
		// Declared outside the try so that finally can disconnect it even when setup fails
		// partway.
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = getHttpUrlConnection(context, "/PublishMMLMapFeedBackV2");
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
			urlConnection.connect();
			
			// Keeps up to six decimals and drops trailing zeros. US symbols make the separator
			// always a period, so 60.16991234 becomes 60.169912 and 24.9 stays 24.9.
			DecimalFormat format = new DecimalFormat("#.######");
			format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
			
			ContentValues params = new ContentValues();
			params.put("target", mFeedback.target);
			params.put("reason", mFeedback.reason);
			params.put("description", mFeedback.description);
			params.put("latitude", format.format(mFeedback.lat));
			params.put("longitude", format.format(mFeedback.lon));
			// Missing contact details are stored as empty strings rather than being left out.
			params.put("phonenumber", (mPhoneNumber != null ? mPhoneNumber : ""));
			params.put("email", (mEmail != null ? mEmail : ""));
			params.put("name", (mName != null ? mName : ""));
		}
		catch (SocketTimeoutException e)
		{
			result = BackendResult.NetworkError;
		}
		catch (IOException e)
		{
			result = BackendResult.NetworkError;
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		
		// Short pause before returning the result
		try
		{
			// Runs on every path, including errors. An interruption is swallowed and does not
			// change the result.
			Thread.sleep(3000);
		}
		catch (Exception e)
		{
			
		}
		
		return result;
	}
}
