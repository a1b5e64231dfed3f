/*
 * Runs backend requests one at a time in the background through JobIntentService. enqueueRequest
 * packs a tag and the Serializable request into an Intent. onHandleWork performs the request and
 * sends a local broadcast carrying the tag, the request with its parsed data, and the result.
 * isCurrentTag compares a tag with the one last started.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.broadcast.LocalBroadcast;

public class KarttaselainBackendRequestIntentService extends JobIntentService
{
	// Job id under which requests are queued
	static final int REQUEST_CODE = 1682370238;
	
	private static String currentTag;
	
	public static boolean isCurrentTag(String tag)
	{
		return tag.equals(currentTag);
	}
	
	public static void enqueueRequest(Context context, String tag, BackendRequest request)
	{
		Intent intent = new Intent(context, KarttaselainBackendRequestIntentService.class);
		intent.putExtra("extra_tag", tag);
		intent.putExtra("extra_request", request);
		
		enqueueWork(context, KarttaselainBackendRequestIntentService.class, REQUEST_CODE, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) 
	{
		// currentTag is set before perform runs and stays until the next job or onDestroy, so
		// isCurrentTag is true for this tag during and after the job.
		String tag = currentTag = intent.getStringExtra("extra_tag");
		BackendRequest request = (BackendRequest) intent.getSerializableExtra("extra_request");
		
		BackendResult result = request.perform(this);
		
		Intent broadcastIntent = new Intent("karttaselain_backend_request_complete");
		broadcastIntent.putExtra("extra_tag", tag);
		broadcastIntent.putExtra("extra_request", request);
		broadcastIntent.putExtra("extra_result", result);
		LocalBroadcast.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After the service is destroyed, isCurrentTag returns false for every tag.
		currentTag = null;
	}
}
