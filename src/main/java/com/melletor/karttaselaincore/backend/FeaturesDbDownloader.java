/*
 * Downloads the feature database archive from a given URL into a temporary file, reporting
 * progress and checking for cancellation after each chunk. It then closes the open database,
 * deletes existing feature files except those whose names start with "asset", and unzips the
 * archive into the features folder. A 404 response is retried after a four-second pause until the
 * retry count runs out. Any other non-200 status or exception ends in Failed.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.util.Log;

import app.features.FeatureDatabase;
import app.ui.dialog.AppFolders;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FeaturesDbDownloader {
	
	private static final String logTag = "KarttaselainFeatureDbDownloadRequest";

	/**
	 * The caller implements this; isCancelled is polled before each chunk is written and once more
	 * after the loop, to decide whether to install the download.
	 */
	public interface ProgressListener {
		void onProgress(int currentProgress, int outOf);
		boolean isCancelled();
	}

	public BackendResult downloadFeaturesDb(Context context, String downloadUrl, int retries, ProgressListener progressListener) {
		Log.d(logTag, "Downloading features DB");

		BackendResult result = BackendResult.Success;
		try {
			URL url = new URL(downloadUrl);
			// downloadUrl must use https for this cast to succeed.
			HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(BackendRequest.CONNECTION_TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(BackendRequest.CONNECTION_TIMEOUT_MILLISECONDS);

			connection.connect();

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				File tmpFile = new File(AppFolders.getFeaturesDir(context), "download");
				if (tmpFile.exists())
					tmpFile.delete();
				
				FileOutputStream fos = new FileOutputStream(tmpFile);
				
				// getContentLength returns -1 when the server sends no length, so outOf can be -1
				// in progress callbacks.
				int totalSize = connection.getContentLength();

				byte[] buffer = new byte[4096];
				int c;
				int progress = 0;
				try {
					while ((c = is.read(buffer)) != -1) {
						if (progressListener.isCancelled())
							break;
						fos.write(buffer, 0, c);
						progress += c;
						// Example: a 10000-byte body read in full 4096-byte chunks gives callbacks
						// of 4096, 8192 and 10000 out of 10000.
						progressListener.onProgress(progress, totalSize);
					}
					fos.close();
					is.close();

					// On cancel nothing is installed and the old files stay, but result remains
					// Success.
					if (progressListener.isCancelled()) {
						Log.d(logTag, "DB download cancelled.");
					} else {
						// clear old files
						FeatureDatabase.getInstance(context).close();
						File[] files = AppFolders.listFeatureFiles(context);
						for (File file : files) {
							if (file.exists() && !(file.getName().startsWith("asset"))) {
								file.delete();
							}
						}

						// Unzipping runs only after the old files are removed; an IOException from
						// unzip is also reported as DeviceOutOfDiskSpace by the catch below.
						AppFolders.unzip(tmpFile, AppFolders.getFeaturesDir(context));
					}
				} catch (IOException e) {
					// write failures are reported as running out of disk space
					e.printStackTrace();
					result = BackendResult.DeviceOutOfDiskSpace;
				} finally {
					try { fos.close(); } catch (IOException ignored) { }
					try { is.close(); } catch (IOException ignored) { }
				}
				// delete the temporary download file
				if (tmpFile.exists())
					tmpFile.delete();

				if (result.equals(BackendResult.Success))
					Log.d(logTag, "DB downloaded successfully.");
				return result;
			}
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				if (retries > 0) {
					Thread.sleep(4000);
					Log.d(logTag, "Retrying. Times left " + retries);
					// Each retry is a recursive call with one fewer retry, so retries = 3 allows
					// up to four requests and about 12 seconds of waiting.
					return downloadFeaturesDb(context, downloadUrl, retries-1, progressListener);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Reached for statuses other than 200 and 404, for a 404 with no retries left, and after
		// any IOException or interruption.
		return BackendResult.Failed;
	}
}
