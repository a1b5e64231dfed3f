/*
 * Runs the feature database download as queued background work and publishes its progress through
 * a single static DownloadStatus. startDownload creates a fresh status and enqueues the job. The
 * worker requests a download URL, downloads with a progress listener, then records any error and
 * marks the status finished. Status broadcasts carry no data, so receivers read getDownloadStatus.
 * cancelDownload only sets a flag that the downloader polls through isCancelled.
 */
package com.melletor.karttaselaincore.features;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.broadcast.LocalBroadcast;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.FeaturesDbDownloader;
import com.melletor.karttaselaincore.backend.FeaturesDownloadUrlRequest;

public class FeaturesDbDownloadIntentService extends JobIntentService
{
	private static final String TAG = "FeaturesDbDownloadIntentService";
	/**
	 * String.hashCode is specified by Java, so this id is the same on every run.
	 */
	static final int JOB_ID = FeaturesDbDownloadIntentService.class.getSimpleName().hashCode();
	
	public static class DownloadStatus
	{
		public int progress;
		public int max;
		public String errorDescription;
		public volatile boolean finished;
		public volatile boolean cancelled;
	}
	
	private long m_lastBroadcastTime;
	/**
	 * Shared between the UI thread, which creates and cancels it, and the worker thread, which
	 * updates it.
	 */
	private static volatile DownloadStatus m_currentStatus;
	
	private void sendStatusBroadcast()
	{
		Intent intent = new Intent();
		intent.setAction("features_db_download_status");
		
		LocalBroadcast.getInstance(this).sendBroadcast(intent);
	}
	
	private void runDownload()
	{
		sendStatusBroadcast();
		Log.d(TAG, "Downloading feature DB...");
		
		BackendResult result;
		
		FeaturesDownloadUrlRequest request = new FeaturesDownloadUrlRequest();
		
		if ((result = request.perform(this)).equals(BackendResult.Success))
		{
			String downloadUrl = request.getDownloadUrl();
			FeaturesDbDownloader downloader = new FeaturesDbDownloader();
			
			result = downloader.downloadFeaturesDb(this, downloadUrl, 3, new FeaturesDbDownloader.ProgressListener()
			{
				@Override
				public void onProgress(int progress, int max)
				{
					m_currentStatus.progress = progress;
					m_currentStatus.max = max;
					
					// Limit how often status broadcasts are sent
					if (System.currentTimeMillis() - m_lastBroadcastTime > 300)
					{
						sendStatusBroadcast();
						m_lastBroadcastTime = System.currentTimeMillis();
					}
				}
				
				@Override
				public boolean isCancelled()
				{
					return m_currentStatus.cancelled || FeaturesDbDownloadIntentService.this.isStopped();
				}
			});
		}
		
		// Also reached when the URL request fails, so that error is recorded the same way.
		if (!result.equals(BackendResult.Success))
		{
			m_currentStatus.errorDescription = result.getErrorDescription(this);
		}
		
		// Set after errorDescription, so a reader that sees finished through this volatile write
		// also sees the error.
		m_currentStatus.finished = true;
		
		sendStatusBroadcast();
	}
	
	public static DownloadStatus getDownloadStatus()
	{
		return m_currentStatus;
	}
	
	public static boolean isDownloadRunning()
	{
		return m_currentStatus != null && !m_currentStatus.finished;
	}
	
	public static void startDownload(Context context)
	{
		// A new job starts only when none exists or the last one finished. Repeated calls while a
		// download runs are logged and ignored.
		if (m_currentStatus == null || m_currentStatus.finished)
		{
			m_currentStatus = new DownloadStatus();
			Intent intent = new Intent(context, FeaturesDbDownloadIntentService.class);
			JobIntentService.enqueueWork(context, FeaturesDbDownloadIntentService.class, JOB_ID, intent);
		}
		else
		{
			Log.d(TAG, "Features DB download already running.");
		}
	}
	
	public static void cancelDownload(Context context)
	{
		if (m_currentStatus != null)
		{
			m_currentStatus.cancelled = true;
		}
	}
	
	@Override
	protected void onHandleWork(Intent intent)
	{
		runDownload();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
