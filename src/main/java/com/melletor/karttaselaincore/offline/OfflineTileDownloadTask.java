/*
 * Downloads one map tile, stores it in an offline map and reports the outcome to a listener.
 * call() fills the URL template from the factory's fields and the active subscription token, then
 * stops early when the subscription is not valid. Otherwise it fetches the tile through a shared
 * OkHttp client whose interceptor retries failed requests. The tile may be recompressed to WEBP,
 * and saveTile is then tried several times with growing pauses. An interrupted thread ends the
 * task without any listener call.
 */
package com.melletor.karttaselaincore.offline;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapTaskFactory;

import app.core.SettingsStore;

public class OfflineTileDownloadTask implements Callable<Void> {
	public static interface TileDownloadListener {
		public abstract void onTileResult(TileDownloadResult tileDownloadResult, URL url, OfflineMapTaskFactory factory,
				String mapName);
	}

	/**
	 * SUCCESS follows a saved tile; NO_VALID_QUOTA an invalid subscription or HTTP 400;
	 * NETWORK_ERROR I/O failures and other unsuccessful codes; FAILED_TO_WRITE_FILE the failure of
	 * every save attempt.
	 */
	public static enum TileDownloadResult {
		SUCCESS, NO_VALID_QUOTA, NETWORK_ERROR,FAILED_TO_WRITE_FILE
	}

	/**
	 * Makes up to six attempts per request and pauses after each unsuccessful one for that
	 * attempt's delay: 5, 10, 15, 30, 60 and 60 seconds.
	 */
	private static class RetryInterceptor implements Interceptor {
		private final int[] RETRY_DELAYS_SECONDS = {5, 10, 15, 30, 60, 60};
		private final int maxAttempts = RETRY_DELAYS_SECONDS.length;

		/**
		 * Attempts count from 1, and any attempt beyond the table reuses its last entry; for
		 * example, attempt 3 gives 15 and attempt 9 gives 60.
		 */
		private int retryDelaySeconds(int attempt) {
			if (attempt <= RETRY_DELAYS_SECONDS.length)
				return RETRY_DELAYS_SECONDS[attempt - 1];
			return RETRY_DELAYS_SECONDS[RETRY_DELAYS_SECONDS.length - 1];
		}

		@Override
		public Response intercept(Interceptor.Chain chain)  {
			try {
				Request request = chain.request();
				Response response = null;

				IOException exception = null;
				for (int attempt = 1; attempt <= maxAttempts; attempt++) {
					try {
						// An earlier unsuccessful response is released before the next attempt.
						if (response != null)
							response.close();
						response = proceed(chain, request);
						// Returns the first response for which isSuccessful() holds; otherwise it keeps
						// retrying.
						if (response.isSuccessful()) {
							return response;
						}
					} catch (IOException e) {
						exception = e;
						Log.d(TAG, "Offline map tile request failed due to network error - attempt " + attempt + ", error: " + exception);
					}

					long waitTimeMillis = retryDelaySeconds(attempt) * 1000L;
					try {
						Thread.sleep(waitTimeMillis);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("Retry interrupted", e);
					}
				}

				// If any attempt threw, the last such exception is rethrown even when a later
				// attempt produced a response; otherwise the last unsuccessful response is
				// returned, so call() can read its code.
				if (exception != null) {
					throw exception;
				}

				return response != null ? response : chain.proceed(request);
			} catch (IOException e) {
				// intercept declares no checked exceptions, so the I/O error is passed on unchecked
				throw sneakyThrow(e);
			}
		}

		// The chain throws I/O errors without declaring them; this lets them be caught
		private static Response proceed(Interceptor.Chain chain, Request request) throws IOException {
			return chain.proceed(request);
		}

		/**
		 * The unchecked cast to an erased type parameter lets a checked exception leave a method
		 * that declares none.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	private static final String TAG = "OfflineDownloadRunnable";
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.WEBP;
	private final int[] RETRY_DELAYS_SECONDS = {3, 4, 5, 8};
	private final int maxRetries = RETRY_DELAYS_SECONDS.length;
	private String urlTemplate;
	private boolean compressTiles;
	private int zoom;
	private OfflineMapTaskFactory tile;
	private TileDownloadListener listener;
	public Context context;
	private String mapId;
	/**
	 * One client shared by every task, so connections and the retry interceptor are reused;
	 * connect, read and write each time out after 10 seconds.
	 */
	private static final OkHttpClient HTTP_CLIENT;

	static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(10L, TimeUnit.SECONDS);
		builder.readTimeout(10L, TimeUnit.SECONDS);
		builder.writeTimeout(10L, TimeUnit.SECONDS);
		builder.addInterceptor(new RetryInterceptor());
		HTTP_CLIENT = builder.build();

	}

	public OfflineTileDownloadTask(Context context, OfflineMapTaskFactory tile2, String urlTemplate,
			String mapId, boolean compressTiles, int zoom, TileDownloadListener listener) {
		this.context = context;
		tile = tile2;
		this.urlTemplate = urlTemplate;
		this.listener = listener;
		this.mapId = mapId;
		this.zoom = zoom;
		this.compressTiles = compressTiles;
	}

	private Thread workerThread;

	/**
	 * Same scheme as the interceptor, over save delays of 3, 4, 5 and 8 seconds; for example,
	 * attempt 2 waits 4 seconds.
	 */
	private int retryDelaySeconds(int attempt) {
		if (attempt <= RETRY_DELAYS_SECONDS.length)
			return RETRY_DELAYS_SECONDS[attempt - 1];
		return RETRY_DELAYS_SECONDS[RETRY_DELAYS_SECONDS.length - 1];
	}

	@Override
    public Void call() throws MalformedURLException {

		workerThread = Thread.currentThread();

		OfflineMap map = tile.offlineMap;
		// The placeholders take the factory's totalTiles, doneTiles and failedTiles values; for
		// example, values 5, 7 and 12 turn "{z}/{x}/{y}" into "12/5/7".
		URL url = new URL(urlTemplate.replace("{x}", Integer.toString(tile.totalTiles))
				.replace("{y}", Integer.toString(tile.doneTiles)).replace("{z}", Integer.toString(tile.failedTiles))
				.replace("{subscription_token}", SettingsStore.getActiveSubscriptionToken(context)));

		// The URL is built first so that the listener still receives it with NO_VALID_QUOTA; no
		// request is made in this case.
		if (!SettingsStore.isSubscriptionValid(context)) {
			listener.onTileResult(TileDownloadResult.NO_VALID_QUOTA, url, tile, map.id);
			return null;
		}
		try {

			Request request = new Request.Builder().url(url).build();
			Response response = FirebasePerfOkHttpClient.execute(HTTP_CLIENT.newCall(request));
			// A code() of 400 is reported as NO_VALID_QUOTA, any other unsuccessful one as
			// NETWORK_ERROR. A successful response has its body read and saved.
			if (response.code() != 400) {
				if (!response.isSuccessful()) {
					response.close();
					throw new IOException("HTTP " + response.code());
				}
				ByteArrayOutputStream tileData = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = response.body().byteStream().read(buffer)) != -1) {
					tileData.write(buffer, 0, bytesRead);
				}

				byte[] mapTileBytes = tileData.toByteArray();
				if (compressTiles) {
					Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mapTileBytes));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Compresses to WEBP at quality 60. If decoding or compressing fails, the
					// downloaded bytes are kept and saved unchanged.
					if (bitmap == null || !bitmap.compress(COMPRESS_FORMAT, 60, bos)) {
						Log.e(TAG, "Error compressing maptile.");
					} else {
						mapTileBytes = bos.toByteArray();
					}
					bos.close();
				}

				boolean saveSuccess = false;
				// After each failed save it waits that attempt's delay, so a save that fails twice
				// and then succeeds waits 3 and then 4 seconds.
				for (int attempt = 1; attempt <= maxRetries; attempt++) {
					saveSuccess = map.saveTile(context, mapId, mapTileBytes);
					if (saveSuccess) {
						break;
					}
					long waitTimeMillis = retryDelaySeconds(attempt) * 1000L;
					try {
						Thread.sleep(waitTimeMillis);
					} catch (InterruptedException e) {
						// Restoring the flag lets the catch block's Thread.interrupted() see it
						// and return without a callback.
						Thread.currentThread().interrupt();
						throw new IOException("Retry interrupted", e);
					}
				}

				response.close();
                // Thread.interrupted() clears the flag as it tests it, so an interrupt that
                // arrived during download or saving ends the task silently.
                if (Thread.interrupted())
                    return null;

                if (!saveSuccess) {
                    Log.e(TAG, "Error writing MapTile to database: " + urlTemplate);
                    if (listener != null)
                        listener.onTileResult(TileDownloadResult.FAILED_TO_WRITE_FILE, url, tile, map.id);
                    return null;
                }

                listener.onTileResult(TileDownloadResult.SUCCESS, url, tile, map.id);
            } else {
                listener.onTileResult(TileDownloadResult.NO_VALID_QUOTA, url, tile, map.id);
                response.close();
            }
        } catch (IOException ex) {
            if (Thread.interrupted())
                return null;
            else {
                Log.e(TAG, "Error downloading MapTile: " + url + ":" + ex);
                if (listener != null) {
                    listener.onTileResult(TileDownloadResult.NETWORK_ERROR, url, tile, map.id);
                }
            }
        }
        return null;
    }
}
