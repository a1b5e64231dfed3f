/*
 * Carries a label, the map and the tile counters for one download. It builds
 * OfflineTileDownloadTask callables, passing itself into each task along with the URL, hash, retry
 * limit and listener.
 */
package app.offlinemap;

import android.content.Context;

import com.melletor.karttaselaincore.offline.OfflineTileDownloadTask;

import java.util.concurrent.Callable;

public class OfflineMapTaskFactory {
    public String label;
    public OfflineMap offlineMap;
    public int totalTiles;
    public int doneTiles;
    public int failedTiles;

    public Callable createTask(Context context, String url, String urlHash, boolean singleDataPoint, int maxRetries, OfflineTileDownloadTask.TileDownloadListener listener) {
        OfflineTileDownloadTask downloadTask = new OfflineTileDownloadTask(context, this, url, urlHash, singleDataPoint, maxRetries, listener);
        return downloadTask;
    }
}
