package com.melletor.karttaselaincore.offline;

import app.downloads.ui.TaskPool;
import app.broadcast.LocalBroadcast;
import app.core.MapSource;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.offlinemap.OfflineMapTaskFactory;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;
import app.ui.dialog.DialogUtils;
import app.ui.dialog.NetworkUtils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.util.GeometryMath;
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import io.sentry.Sentry;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OfflineDownloadIntentService extends IntentService implements OfflineTileDownloadTask.TileDownloadListener {

    private static boolean running = false;           // whether the downloads should continue
    private static boolean paused = false;            // whether download is occurring or is paused

    private static long lastProgressTime;             // last time when the on progress indicator was updated
    private static String currentMapId;               // ID of the map whose tiles are being downloaded
    private static int currentMapTileCount;           // number of tiles in the current map

    private NotificationCompat.Builder downloadNotification;  // foreground progress notification
    private NotificationCompat.Builder progressNotification;  // final status notification

    public OfflineDownloadIntentService() {
        super("OfflineDownloadService");
    }

    /**
     * Starts the download service if any offline maps are downloading or paused for lack of network.
     * @param context
     */
    public static void startDownloadsIfPending(Context context) {
        OfflineMapStore store = OfflineMapStore.getInstance(context);
        ArrayList<OfflineMap> downloads = store.getOfflineMaps(new String[] { "downloading",
                                                                              "paused_no_network" }, null);
        if (downloads.size() > 0) {
            // Set here and again in onHandleIntent; while it is false, every zoom, row
            // and column loop sees false and queues nothing.
            running = true;
            Intent downloadIntent = new Intent(context, OfflineDownloadIntentService.class);
            // On O and later, a service started this way must enter the foreground soon;
            // onHandleIntent does this first through showProgressNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(downloadIntent);
            } else {
                context.startService(downloadIntent);
            }
        }
    }

    /**
     * Stops ongoing downloads by stopping the download service.
     * @param context
     */
    public static void stopDownloads(Context context) {
        // Clearing the flag stops the tile loops from queuing more tasks and makes later tile
        // results ignored, even before the service is destroyed.
        running = false;
        Intent downloadWorker = new Intent(context, OfflineDownloadIntentService.class);
        context.stopService(downloadWorker);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // when the network conditions change, pause the current download
            // if the network is lost or wifi is not available
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // currentMapId is set only while downloadTiles runs for a map, so connectivity
                // changes between maps are ignored.
                if (currentMapId != null) {
                    OfflineMap currentMap = OfflineMapStore.getInstance(OfflineDownloadIntentService.this).getOfflineMap(currentMapId);
                    if (currentMap == null) {
                        return; // the map has been deleted meanwhile
                    }
                    // paused is set before the status changes, so tile results that arrive
                    // afterwards skip both failure handling and progress updates.
                    if (!NetworkUtils.isNetworkAvailable(OfflineDownloadIntentService.this)) {
                        // offline
                        paused = true;
                        // This is one of the two statuses that startDownloadsIfPending and
                        // onHandleIntent pick up, so the map resumes on the next start.
                        currentMap.status = "paused_no_network";
                        OfflineMapStore.getInstance(OfflineDownloadIntentService.this).updateOfflineMap(currentMap);
                        TaskPool.restart();
                        OfflineDownloadIntentService.this.stopSelf();
                        broadcastMapsUpdated();
                    } else if (!currentMap.allowDownloadWithoutWifi && !NetworkUtils.isWifiConnected(OfflineDownloadIntentService.this)) {
                        // no wifi connection
                        paused = true;
                        // This branch is reached only when a network exists without wifi and
                        // currentMap.allowDownloadWithoutWifi is false. Unlike the offline branch
                        // it shows a failure notification, and this status is not one that
                        // startDownloadsIfPending resumes.
                        currentMap.status = "paused_no_wifi";
                        OfflineMapStore.getInstance(OfflineDownloadIntentService.this).updateOfflineMap(currentMap);
                        showDownloadStatus(getString(StringIds.downloadFailed));
                        TaskPool.restart();
                        OfflineDownloadIntentService.this.stopSelf();
                        broadcastMapsUpdated();
                    }
                }
            }
        }
    };

    /**
     * This is called once for each finished tile task. Only the first failure seen while running
     * and not paused changes the map's status and stops the service.
     */
    @Override
    public void onTileResult(OfflineTileDownloadTask.TileDownloadResult result, URL url, OfflineMapTaskFactory mapTaskFactory,
                             String cacheKey) {
        OfflineMap offlineMap = mapTaskFactory.offlineMap;
        if (result != OfflineTileDownloadTask.TileDownloadResult.SUCCESS) {
            // below: only first occurred result should be handled
            if (!paused && running) {
                paused = true; // download has been paused
                // A failure result not listed below keeps the current status but still goes
                // through the stop sequence.
                if (result == OfflineTileDownloadTask.TileDownloadResult.NETWORK_ERROR) {
                    offlineMap.status = "failed_network_error";
                } else if (result == OfflineTileDownloadTask.TileDownloadResult.FAILED_TO_WRITE_FILE) {
                    if (!offlineMap.dbFileExists()) {
                        offlineMap.status = "failed_offline_folder_not_found";
                        Sentry.captureMessage("Offline download failed. Tiles data not accessible: " + offlineMap.tilesDbPath);
                    } else {
                        offlineMap.status = "failed_writing_file";
                        Sentry.captureMessage("Offline download failed. Write failed");
                    }
                } else if (result == OfflineTileDownloadTask.TileDownloadResult.NO_VALID_QUOTA) {
                    offlineMap.status = "no_valid_quota";
                }
                OfflineMapStore.getInstance(OfflineDownloadIntentService.this).updateOfflineMap(offlineMap);
                showDownloadStatus(getString(StringIds.downloadFailed));
                TaskPool.restart();
                OfflineDownloadIntentService.this.stopSelf();
                broadcastMapsUpdated();
            }
        } else {
            if (!paused && running) {
                // indicate progress *after* a successful tile result
                // report at most every interval ms so that the user doesn't see tons of notifications
                long interval = 4000; // progress indication every 4 seconds
                Date currentTime = new Date();
                // lastProgressTime is reset to 0 for each map, so the first successful tile of
                // every map always reports.
                if (currentTime.getTime() - lastProgressTime >= interval) {
                    lastProgressTime = currentTime.getTime();
                    int completed = offlineMap.getTileCount(this); // amount of tiles saved so far
                    // The ratio is floored at 0.01, so the shown value is never below 1. Example:
                    // 37 of 1200 tiles gives 3, and 5 of 1200 gives 1. A zero total also shows 1.
                    long pct = currentMapTileCount != 0 ? Math.round(100 * Math.max(0.01, completed / (double) currentMapTileCount)) : 1;
                    showProgressNotification(String.format(getString(StringIds.downloadProgress), pct));
                    broadcastMapsUpdated();
                }
            }
        }
    }

    /**
     * This sums the tiles from the highest offline zoom down to source.minZoom. Example: maxZoom
     * 18 with 2 skipped levels gives 16, and the min keeps a negative skip count from raising the
     * top zoom above 18.
     */
    private int countTotalTiles(OfflineMap map) {
        int totalCount = 0;
        MapSource source = MapSource.findById(this, map.mapId);
        // the highest zoom levels skipped for offline use are not counted
        int maxZoom = Math.min(source.maxZoom - source.getOfflineSkipZoomLevels(), source.maxZoom);
        for (int zoom = maxZoom; zoom >= source.minZoom; zoom--) {
            totalCount += countTilesAtZoom(map, zoom, source.getProjection());
        }
        return totalCount;
    }

    /**
     * siteOfRussia is how many tiles to skip, counted in loop order from the highest zoom down.
     * After each zoom it is reduced by that zoom's count, so the rest carries into lower zooms.
     * Example: skip 150 with 100 tiles at the top zoom skips all 100 and leaves 50 for the next
     * zoom.
     */
    private int downloadTiles(OfflineMap map, int siteOfRussia) {
        MapSource source = MapSource.findById(this, map.mapId); // find the map source of the saved map
        List<MapSource> tileLayerSources = new ArrayList();   // generate tiles for a combination of the base map and additional layers
        for (String url : map.mapOverlayIds) {
            MapSource layerSource = MapSource.findById(this, url);
            if (layerSource != null) {
                tileLayerSources.add(layerSource);
            }
        }
        String tileUrl = MapSource.buildTileUrl(source, tileLayerSources, this, null, true, true);
        int totalCount = 0;
        int maxZoom = Math.min(source.maxZoom - source.getOfflineSkipZoomLevels(), source.maxZoom);
        for (int zoom = maxZoom; zoom >= source.minZoom; zoom--) {
            if (running) {                                                // running might change during the download
                int subCount = downloadTilesAtZoom(map, zoom, source.getProjection(), tileUrl, source, tileLayerSources, siteOfRussia);
                totalCount += subCount;
                if (siteOfRussia > 0) {
                    siteOfRussia -= subCount;
                }
            }
        }
        return totalCount;
    }

    private void broadcastMapsUpdated() {
        Intent ui = new Intent("offline_maps_updated");
        LocalBroadcast.getInstance(this).sendBroadcast(ui);
    }

    private void broadcastNewOfflineMap() {
        Intent ui = new Intent("new_offline_map_created");
        LocalBroadcast.getInstance(this).sendBroadcast(ui);
    }

    /**
     * The range is widened by one tile on every side. Example: corner tiles (10,20) and (12,21)
     * become (9,19) and (13,22), giving 5 × 4 = 20. The result is stored as the map's tilesCount
     * total.
     */
    private int countTilesAtZoom(OfflineMap map, int zoom, IProjectionMath projection) {
        PointF uln1, uln2;
        if (projection != null) {
            uln1 = projection.latLongToPixelXY(map.latNorthWest, map.lonNorthWest, zoom, null);
            uln2 = projection.latLongToPixelXY(map.latSouthEast, map.lonSouthEast, zoom, null);
        }else {
            uln1 = Projection.latLongToPixelXY(map.latNorthWest, map.lonNorthWest, zoom, null);
            uln2 = Projection.latLongToPixelXY(map.latSouthEast, map.lonSouthEast, zoom, null);
        }
        Point pointFrom = new Point();
        Projection.pixelXYToTileXY((int)Math.floor(uln1.x), (int)Math.floor(uln1.y), pointFrom);
        pointFrom.offset(-1, -1);
        Point pointTo = new Point();
        Projection.pixelXYToTileXY((int)Math.ceil(uln2.x), (int)Math.ceil(uln2.y), pointTo);
        pointTo.offset(1, 1);
        int countY = pointTo.y - pointFrom.y + 1;
        int countX = pointTo.x - pointFrom.x + 1;
        return countX * countY;
    }

    /**
     * Queues tile tasks for one zoom in batches. It returns the number of tiles covered, including
     * those skipped.
     */
    private int downloadTilesAtZoom(OfflineMap map, int zoom, IProjectionMath projection, String tileUrl, MapSource source,
                                    List<MapSource> tileLayerSources, int siteOfRussia) {
        int tileSize = DialogUtils.getScaledSize(this, source);
        PointF uln1, uln2;
        if (projection != null){
            uln1 = projection.latLongToPixelXY(map.latNorthEast, map.lonNorthEast, zoom, null);
            uln2 = projection.latLongToPixelXY(map.latSouthWest, map.lonSouthWest, zoom, null);
        } else {
            uln1 = Projection.latLongToPixelXY(map.latNorthEast, map.lonNorthEast, zoom, null);
            uln2 = Projection.latLongToPixelXY(map.latSouthWest, map.lonSouthWest, zoom, null);
        }
        Point fromTile = new Point();
        Projection.pixelXYToTileXY((int)Math.floor(uln1.x), (int)Math.floor(uln1.y), fromTile);
        // Both corners are widened by one tile. Columns run from toTile.x up to fromTile.x, and
        // rows run from fromTile.y to toTile.y. Example: corners at tiles (14,5) and (11,8) become
        // (15,4) and (10,9), giving columns 10 to 15 and rows 4 to 9, which is 36 tiles.
        fromTile.offset(+1, -1);
        Point toTile = new Point();
        Projection.pixelXYToTileXY((int)Math.ceil(uln2.x), (int)Math.ceil(uln2.y), toTile);
        toTile.offset(-1, 1);

        // This is the number of tiles per axis, 2^zoom; for example 32 at zoom 5. Tile x and y are
        // reduced with GeometryMath.mod against it.
        int width = 1 << (int)Math.floor(zoom);

        // Only at the highest downloaded zoom are the four corners of the tile range converted
        // back to latitude and longitude. They are saved into the fields below and persisted once,
        // before any task at this zoom is queued.
        if (zoom == Math.min(source.maxZoom - source.getOfflineSkipZoomLevels(), source.maxZoom)) { // at the highest downloaded zoom
            // save the corner coordinates of the tile range in the map
            Point pt = Projection.tileXYToPixelXY(fromTile.x + 1, fromTile.y, null);
            LatLng ll;
            if (projection != null) {
                ll = projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            } else {
                ll = Projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            }
            map.latNorthEastTile = ll.getLatitude();
            map.lonNorthEastTile = ll.getLongitude();
            pt = Projection.tileXYToPixelXY(fromTile.x + 1, toTile.y + 1, null);
            if (projection != null) {
                ll = projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            } else {
                ll = Projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            }
            map.latSouthEastTile = ll.getLatitude();
            map.lonSouthEastTile = ll.getLongitude();
            pt = Projection.tileXYToPixelXY(toTile.x, toTile.y + 1, null);
            if (projection != null) {
                ll = projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            } else {
                ll = Projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            }
            map.latSouthWestTile = ll.getLatitude();
            map.lonSouthWestTile = ll.getLongitude();
            pt = Projection.tileXYToPixelXY(toTile.x, fromTile.y, null);
            if (projection != null) {
                ll = projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            } else {
                ll = Projection.pixelXYToLatLong(pt.x, pt.y, zoom);
            }
            map.latNorthWestTile = ll.getLatitude();
            map.lonNorthWestTile = ll.getLongitude();
            OfflineMapStore.getInstance(this).updateOfflineMap(map);
        }

        int count = 0; // number of tiles covered at this zoom
        ArrayList pendingTasks = new ArrayList();
        for (int y = fromTile.y; y <= toTile.y; y++) {
            if (!running) {
                break; // cancellation terminate the download loop
            }
            for (int x = toTile.x; x <= fromTile.x; x++) {
                if (!running) {
                    break; // cancellation terminate the download loop
                }
                // tile coordinates wrap around
                OfflineMapTaskFactory tf = new OfflineMapTaskFactory();
                tf.label = UUID.randomUUID().toString();
                tf.offlineMap = map;
                tf.totalTiles = GeometryMath.mod(x, width);
                tf.doneTiles = GeometryMath.mod(y, width);
                // The task's zoom travels in failedTiles, which the task reads as {z}.
                tf.failedTiles = zoom;
                // tiles already downloaded are skipped
                if (++count > siteOfRussia) {
                    String cacheKey = MapSource.cacheKeyForLayers(source, tileLayerSources, this, tf.totalTiles, tf.doneTiles, zoom);
                    pendingTasks.add(tf.createTask(this, tileUrl, cacheKey, true, tileSize, this));
                    // Tasks are handed to TaskPool in batches of TaskPool.maxQueueSize.
                    if (pendingTasks.size() >= TaskPool.maxQueueSize) {
                        TaskPool.runAll(pendingTasks);
                        pendingTasks.clear();
                    }
                }
            }
        }
        // This also runs a partial batch queued before a cancellation broke out of the loops.
        if (pendingTasks.size() > 0) {
            TaskPool.runAll(pendingTasks);
            pendingTasks.clear();
        }
        return count;
    }


    /**
     * The builder is made once and afterwards only its message changes. Every call goes through
     * startForeground with id 20, which both updates the notification and keeps the service in the
     * foreground.
     */
    private void showProgressNotification(String message) {
        // Used for progress indication while the service runs in the foreground
        if (!paused) {
            if (downloadNotification == null) {
                downloadNotification = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(StringIds.notificationTitle))
                    .setChannelId(getString(StringIds.notificationText));
                    downloadNotification.setOngoing(true);
                Intent intent = new Intent(this, OfflineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                downloadNotification.setContentIntent(pendingIntent).setContentText(message);
            } else {
                downloadNotification.setContentText(message);
            }
            // API 29 and later take a foreground service type; older versions take none.
            if (Build.VERSION.SDK_INT >= 29 /* Q*/) {
                startForeground(20, downloadNotification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(20, downloadNotification.build());
            }
        }
    }


    /**
     * The final status is posted with id 21 through NotificationManager, so it stays visible after
     * stopForeground removes the id 20 notification.
     */
    private void showDownloadStatus(String aStatus) {
        // Used for showing final status of the download (success or failed)
        if (progressNotification == null) {
            progressNotification = new NotificationCompat.Builder(this)
                .setSmallIcon(DefaultValues.notificationIcon)
                .setContentTitle(getString(StringIds.notificationTitle))
                .setChannelId(getString(StringIds.notificationText));
            progressNotification.setOngoing(false);
            progressNotification.setAutoCancel(true);
            Intent intent = new Intent(this, OfflineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            progressNotification.setContentIntent(pendingIntent).setContentText(aStatus);
        } else {
            progressNotification.setContentText(aStatus);
        }
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(21, progressNotification.build());
    }

    private void hideForegroundNotification() {
        // leave foreground mode and remove its notification
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver registered here must stay paired with the unregisterReceiver call in
        // onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        running = false;                                                                        // stop operations
        currentMapId = null;
        currentMapTileCount = 0;
        hideForegroundNotification();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // paused is reset for each intent, and running is set again for this service instance.
        paused = false;                                                                         // reset the paused flag
        running = true;

        // enter foreground mode, required when started with startForegroundService
        showProgressNotification(getString(StringIds.downloadStarting));

        OfflineMapStore store = OfflineMapStore.getInstance(this);
        ArrayList<OfflineMap> downloads = store.getOfflineMaps(new String[] { "downloading",
                                                                              "paused_no_network" }, null);
        if (!downloads.isEmpty()) {
            // Process the maps in order
            for (OfflineMap download : downloads) {
                // A tilesCount of 0 means the total tile count has not been computed yet. The
                // total is stored in tilesCount and later becomes the divisor for percentages, so
                // a map whose counted total is 0 is recounted on every run.
                if (download.tilesCount == 0) {                                                   // count the total amount of tiles
                    download.tilesCount = countTotalTiles(download);
                    OfflineMapStore.getInstance(this).updateOfflineMap(download);
                } else {
                    // simply make sure the map shows as downloading
                    if (!download.status.equals("downloading")) {
                        download.status = "downloading";
                        OfflineMapStore.getInstance(this).updateOfflineMap(download);
                        broadcastMapsUpdated();
                    }
                }
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // When network is available
                    if (!download.dbFileExists() && download.getTileCount(this) == 0) {
                        download.createDatabase(this);
                    }
                    if (download.dbFileExists()) {
                        // Run the download tasks; tiles are saved into the database file as they arrive
                        lastProgressTime = 0;                                                   // reset progress throttling
                        currentMapId = download.id;                                           // needed for network interruption handling
                        currentMapTileCount = download.tilesCount;
                        // The number of tiles already stored is passed as the skip count, so the
                        // first that many tiles in loop order are not queued again.
                        downloadTiles(download, download.getTileCount(this));
                        // reload the map to check its final state
                        download = OfflineMapStore.getInstance(this).getOfflineMap(download.id);
                        if (download != null) {                                                 // map may have been deleted meanwhile
                            if (!"downloading".equals(download.status)) {                   // status changed during the download
                                TaskPool.awaitIdle(); // let the existing download tasks finish
                            } else if (!download.dbFileExists()) {
                                download.status = "failed_writing_file";
                                OfflineMapStore.getInstance(this).updateOfflineMap(download);
                                showDownloadStatus(getString(StringIds.downloadFailed));
                            } else {
                                download.status = "ready";
                                File dbFile = new File(download.tilesDbPath);
                                download.size = dbFile.length(); // update the displayed file size
                                OfflineMapStore.getInstance(this).updateOfflineMap(download);
                                broadcastNewOfflineMap();
                                showDownloadStatus(getString(StringIds.downloadReady));
                            }
                        }
                        // Cleared so the receiver ignores connectivity changes after this map.
                        currentMapId = null;
                        currentMapTileCount = 0;
                    } else {
                        // tiles storage is not accessible
                        paused = true;
                        download.status = "failed_offline_folder_not_found";
                        OfflineMapStore.getInstance(this).updateOfflineMap(download);
                        showDownloadStatus(getString(StringIds.downloadFailed));
                        broadcastMapsUpdated();
                        Sentry.captureMessage("Could not start offline map download. Tiles data not accessible: " + download.tilesDbPath);
                        break; // do not attempt further downloads if the storage is unavailable
                    }
                } else {
                    // no network: mark the map as paused
                    download.status = "paused_no_network";
                    OfflineMapStore.getInstance(this).updateOfflineMap(download);
                    broadcastMapsUpdated();
                }
            }
            broadcastMapsUpdated();
        }
        // This runs even when no map was pending; the id 21 status notification remains.
        hideForegroundNotification();
    }
}
