/*
 * Base for one-shot HTTP calls to the backend. A subclass's perform opens a connection with
 * getHttpUrlConnection, which builds the URL and a query string of app, device and session
 * parameters. The subclass then sets method, timeouts and headers itself, connects, and sends a
 * form body through writeToConnection and getQuery. On HTTP 200 it reads the text with
 * getResponseBody; otherwise getErrorResponse turns the server's first error line into a
 * BackendResult. The class is Serializable so a request object, with whatever its subclass fields
 * hold, can travel in Intent extras to and from the background service.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.core.SettingsStore;

import com.melletor.karttaselaincore.sync.SyncHelper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public abstract class BackendRequest implements Serializable
{
	/**
	 * Subclasses use this for both the connect and the read timeout, so each phase can wait up to
	 * 10 s. The field is not final, so assigning it changes the timeout for every later perform
	 * call.
	 */
	public static int CONNECTION_TIMEOUT_MILLISECONDS = (1000 * 10);
	
    /**
     * Runs the request synchronously on the calling thread and returns its outcome; subclasses
     * keep any parsed response in their own fields for the caller to read afterwards.
     */
    public abstract BackendResult perform(Context context);
	
	/**
	 * Reads only the first line of the error body, closes the streams and disconnects, so callers
	 * must not read from or reuse the connection afterwards.
	 */
	protected BackendResult getErrorResponse(HttpURLConnection urlConnection) throws IOException
	{
		BackendResult result;

		InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String errorDescription = reader.readLine();
        reader.close();                    
        in.close();
        urlConnection.disconnect();
        
        // Fallback kept when the body is empty or its first line matches none of the known codes.
        result = BackendResult.InternalServiceError;                        

        if (errorDescription != null)
        {
        	// All codes but the password-length one are compared exactly, so extra text such as a
        	// trailing space makes the match fail and the fallback stays.
        	if (errorDescription.equals("InvalidEmailAddress"))
        		result = BackendResult.InvalidEmailAddress;
        	else if (errorDescription.startsWith("InvalidPasswordLength"))
        	{
        		// The password-length code carries its minimum after a semicolon:
        		// "InvalidPasswordLength;8" splits into ["InvalidPasswordLength", "8"], and "8" is
        		// stored statically for BackendResult.getErrorDescription to put into its message.
        		String parts[] = errorDescription.split(";");
        		BackendResult.sPassWordMinLength = parts[1];
        		result = BackendResult.InvalidPasswordLength;
        	}
        	else if (errorDescription.equals("DuplicateUser"))
        		result = BackendResult.DuplicateUser;
        	else if (errorDescription.equals("InvalidLogin"))
        		result = BackendResult.EmailOrPasswordInvalid;
        	else if (errorDescription.equals("TooOldApplicationVersion"))
        		result = BackendResult.TooOldApplicationVersion;  
        	else if (errorDescription.equals("TrackerNotFound"))
        		result = BackendResult.TrackerNotFound; 
        	else if (errorDescription.equals("DuplicateName"))
        		result = BackendResult.DuplicateName;
        	else if (errorDescription.equals("InvalidCode"))
        		result = BackendResult.InvalidCode;
        	else if (errorDescription.equals("NameRequired"))
        		result = BackendResult.NameRequired;
        	else if (errorDescription.equals("NoLocationAvailable"))
        		result = BackendResult.NoLocationAvailable;
        	else if (errorDescription.equals("TrackerAlreadyExists"))
        		result = BackendResult.TrackerAlreadyExists;
        	else if (errorDescription.equals("InvalidReportingInterval"))
        		result = BackendResult.InvalidReportingInterval;
        	else if (errorDescription.equals("InvalidTrackingInterval"))
        		result = BackendResult.InvalidTrackingInterval;
        	else if (errorDescription.equals("InvalidTicket"))
        		result = BackendResult.InvalidTicket;
        	else if (errorDescription.equals("SyncInfoNotFound"))
        		result = BackendResult.SyncInfoNotFound;
        	else if (errorDescription.equals("GroupNotFound"))
            	result = BackendResult.GroupNotFound;
        	else if (errorDescription.equals("NotGroupOwner"))
            	result = BackendResult.NotGroupOwner;
        	else if (errorDescription.equals("JoinCodeRequired"))
            	result = BackendResult.JoinCodeRequired;
        	else if (errorDescription.equals("JoinCodeExpired"))
            	result = BackendResult.JoinCodeExpired;
        	else if (errorDescription.equals("AlreadyMember"))
            	result = BackendResult.AlreadyMember;
        	else if (errorDescription.equals("UserNameNotSet"))
            	result = BackendResult.UserNameNotSet;
        	else if (errorDescription.equals("YepzonServerError"))
        		result = BackendResult.YepzonServerError;
        	else if (errorDescription.equals("CouponCodeNotValid"))
        		result = BackendResult.CouponCodeNotValid;
        }
        
        return result;
	}
	
	/**
	 * Shortest overload: it sends no installation id, no token and no extra query parameters.
	 */
	protected HttpURLConnection getHttpUrlConnection(Context context, String urlPart)
	    throws IOException
	{
		return getHttpUrlConnection(context, urlPart, false, null, null);
	}
	
	protected HttpURLConnection getHttpUrlConnection(Context context, String urlPart, boolean appendInstallationId, String token)
		    throws IOException
	{
		return getHttpUrlConnection(context, urlPart, appendInstallationId, token, null);
	}
	
	/**
	 * Builds the full URL by appending urlPart and a query string to the value of
	 * SyncHelper.getDeviceId(). c_type and c_ver are always present and the three device fields
	 * are added when non-null. i, t, sh, rs and the extras are added only when requested or set.
	 * Values go through URLEncoder, so a model "X 1" is sent as d_m=X+1.
	 */
	protected HttpURLConnection getHttpUrlConnection(Context context, String urlPart, boolean appendInstallationId, String token,
		HashMap<String, String> extraGetParameters )
	    throws IOException
	{
        HttpURLConnection urlConnection = null;

        // The "?" is written here, so urlPart must not carry its own query string, and c_type is
        // always the first parameter.
        StringBuilder builder = new StringBuilder(SyncHelper.getDeviceId() + 
        	urlPart + "?c_type="+SettingsStore.getAppType(context));
        
        String tmpString = Build.BRAND;
        if (tmpString != null)
        	builder.append("&d_b=" + URLEncoder.encode(tmpString, "UTF-8"));
    
        tmpString = Build.MANUFACTURER;
        if (tmpString != null)
        	builder.append("&d_ma=" + URLEncoder.encode(tmpString, "UTF-8"));
    
        tmpString = Build.MODEL;
        if (tmpString != null)
        	builder.append("&d_m=" + URLEncoder.encode(tmpString, "UTF-8"));
    
        builder.append("&c_ver=" + SettingsStore.getAppVersion(context));
        
        if (appendInstallationId)
        {
        	builder.append("&i=");
        	builder.append(URLEncoder.encode(SettingsStore.getInstallationId(context), "UTF-8"));
        }
        
        if (!TextUtils.isEmpty(token))
        {
            builder.append("&t=");
            builder.append(URLEncoder.encode(token, "UTF-8"));
        }
        
        // The stored cloud settings hash is read twice and sent only when it is neither null nor
        // empty.
        if (!TextUtils.isEmpty(SettingsStore.getCloudSettingsHash(context)))
        {
        	builder.append("&sh=");
        	builder.append(URLEncoder.encode(SettingsStore.getCloudSettingsHash(context), "UTF-8"));
        }
        
        // rs=1 is appended only while the settings store reports that a resync is required;
        // otherwise the parameter is absent rather than 0.
        if (SettingsStore.isDataResyncRequired(context))
        {
        	builder.append("&rs=1");
        }
        
        // Keys come from a HashMap, so the order of the extra parameters in the URL is not
        // defined.
        if (extraGetParameters != null)
        {
        	Set<String> keys = extraGetParameters.keySet();
        	for (String key : keys)
        	{
        		builder.append("&");
        		builder.append(URLEncoder.encode(key, "UTF-8"));
        		builder.append("=");
        		builder.append(URLEncoder.encode(extraGetParameters.get(key), "UTF-8"));
        	}
        }
	        
        // openConnection does not connect yet. The connection is wrapped by Firebase Performance
        // instrumentation and returned so the caller can set method, timeouts and headers before
        // connect().
        URL url = new URL(builder.toString());
        // The scheme check only chooses which type the wrapped connection is cast to; both
        // branches return it as an HttpURLConnection.
        if (url.toString().startsWith("https"))
        	urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        else
        	urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        
        return urlConnection;
	}
	
	/**
	 * Reads the success body line by line and joins the lines with "\n", which normalizes line
	 * terminators and drops a trailing newline: "a\r\nb\n" becomes "a\nb". It closes the reader
	 * but leaves disconnecting to the caller.
	 */
	protected String getResponseBody(HttpURLConnection urlConnection) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	    StringBuilder stringBuilder = new StringBuilder();
	    String tmpSubString = null;
	    while ((tmpSubString = reader.readLine()) != null)
	    {
	    	if (stringBuilder.length() > 0)
	    		stringBuilder.append("\n");
		    stringBuilder.append(tmpSubString);
	    }
	    reader.close();
	    
	    return stringBuilder.toString();
	}
	
	/**
	 * Sends the request body: the URL-encoded form from getQuery when keyValues is given, and the
	 * raw bytes when blob is given. The caller must already have set the method and enabled output
	 * with setDoOutput(true).
	 */
	protected void writeToConnection(Context context,
		HttpURLConnection urlConnection, ContentValues keyValues,
		byte[] blob) throws IOException 
	{
		if (keyValues != null)
		{
			OutputStream out = urlConnection.getOutputStream();
	    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	    	writer.write(getQuery(keyValues));
	                
	    	writer.flush();
	    	writer.close();
		}
	    
	    if (blob != null)
	    {
		    OutputStream out = urlConnection.getOutputStream();
		    DataOutputStream dataOut = new DataOutputStream(out);
	    	dataOut.write(blob);
	    	dataOut.flush();
	    	dataOut.close();
	    	out.close();
	    }
	}
	
	/**
	 * Joins the pairs as key=value with "&" between them, each side URL-encoded in UTF-8: {name:
	 * "My group"} gives "name=My+group", and an empty set gives an empty string. Pair order
	 * follows the ContentValues key set.
	 */
	protected String getQuery(ContentValues keyValues) throws UnsupportedEncodingException 
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (String key : keyValues.keySet())
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(keyValues.getAsString(key), "UTF-8"));
	    }
	    
	    return result.toString();
	}
}
