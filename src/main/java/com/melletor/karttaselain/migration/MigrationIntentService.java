/*
 * Background job with two modes chosen by the clear_old_version_map_cache extra. With the extra,
 * it deletes the old map tile folders. Without it, it exports every place and route from the
 * legacy database and the legacy map preferences to a GPX migration file. Progress and the outcome
 * go out as local broadcasts, and the outcome is also saved in MigrationStatus. Static flags link
 * callers and the worker: requestCancel sets cancelRequested, which the export loops poll through
 * isCancelled; running tracks start and the service lifetime; lastError holds the stack trace of
 * the last failed export.
 */
package com.melletor.karttaselain.migration;

import app.broadcast.LocalBroadcast;
import gpxformat.GpxWriter;
import legacydb.LegacyDatabase;
import legacydb.LegacySchema;
import app.map.MapMarker;
import app.map.MapPreferences;
import app.map.MapRoute;
import app.map.RoutePoint;
import app.core.SettingsStore;
import com.melletor.karttaselain.migration.status.MigrationStatus;
import app.ui.dialog.AppFolders;
import app.ui.dialog.AppStorage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.util.ArrayList;

public class MigrationIntentService extends JobIntentService
{
    /**
     * Same id for start and enqueue, as JobIntentService expects one id per service class.
     */
    static final int jobId = -995195029;
    /**
     * Cleared at the start of each run and set only when the export throws.
     */
    private static String lastError;
    /**
     * Volatile because requestCancel is called from another thread while the worker polls it.
     */
    private static volatile boolean cancelRequested = false;

    /**
     * Once a cancel is requested no more progress is sent, although a framework stop through
     * isStopped does not suppress it.
     */
    private void broadcastProgress(int processedCount, int totalCount)
    {
        if (!cancelRequested)
        {
            Intent intent = new Intent("migration_progress");
            intent.putExtra("extra_migration_progress_processed_count", processedCount);
            intent.putExtra("extra_migration_progress_total_count", totalCount);
            LocalBroadcast.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Each outcome helper saves the status first and then broadcasts, so a receiver that reads
     * MigrationStatus sees the new value.
     */
    private void broadcastSucceeded()
    {
        MigrationStatus.setStatus(this, "export_completed");
        Intent intentSuccess = new Intent("migration_succeeded");
        LocalBroadcast.getInstance(this).sendBroadcast(intentSuccess);
    }

    private void broadcastFailed()
    {
        MigrationStatus.setStatus(this, "failed");
        Intent intentFailure = new Intent("migration_failed");
        LocalBroadcast.getInstance(this).sendBroadcast(intentFailure);
    }

    private void broadcastCancelled()
    {
        MigrationStatus.setStatus(this, null);
        Intent intentFailure = new Intent("migration_cancelled");
        LocalBroadcast.getInstance(this).sendBroadcast(intentFailure);
    }

    /**
     * Sets the cache flag and uses enqueueWork. enqueue sends no extras, so work queued through
     * it runs the export.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, MigrationIntentService.class);
        intent.putExtra("clear_old_version_map_cache", true);
        // Set before enqueueWork, so isRunning is true even before the service is created.
        running = true;
        JobIntentService.enqueueWork(context, MigrationIntentService.class, jobId, intent);
    }

    public static String getLastError()
    {
        return lastError;
    }

    /**
     * True if background work should stop.
     * Checks a user-initiated cancel or a stop from the framework.
     */
    private boolean isCancelled()
    {
        return cancelRequested || isStopped();
    }

    /**
     * Analyse the legacy data
     *
     * @return True if places or routes are present
     */
    public static boolean hasLegacyData(Context context)
    {
        // The prefs file is consulted only when the database file is missing or holds no places or
        // routes.
        boolean hasData = false;

        File legacyDatabase = AppFolders.getUserDataFile(context);
        if (legacyDatabase.exists())
        {
            int placesCount = LegacyDatabase.getInstance(context).getMarkerCount();
            int routesCount = LegacyDatabase.getInstance(context).getRouteCount();
            hasData = placesCount > 0 || routesCount > 0;
        }

        if (!hasData)
        {
            File prefs = AppFolders.getPrefsFile(context);
            if (prefs.exists())
            {
                int placesCount = MapPreferences.getMarkerCount(context);
                int routesCount = MapPreferences.getRouteCount(context);
                hasData = placesCount > 0 || routesCount > 0;
            }
        }

        return hasData;
    }

    /**
     * Copies each legacy value only when it is non-empty, so an empty legacy field never
     * overwrites a value already in SettingsStore.
     */
    public static void importPreferences(Context context)
    {
        File prefs = AppFolders.getPrefsFile(context);
        if (prefs.exists())
        {
            String authToken = MapPreferences.getSessionTicket(context);
            if (!TextUtils.isEmpty(authToken))
            {
                SettingsStore.setAuthToken(context, authToken);
            }
            String feedbackContactName = MapPreferences.getFeedbackName(context);
            if (!TextUtils.isEmpty(feedbackContactName))
            {
                SettingsStore.setMapFeedbackContactName(context, feedbackContactName);
            }
            String feedbackContactEmail = MapPreferences.getFeedbackEmail(context);
            if (!TextUtils.isEmpty(feedbackContactEmail))
            {
                SettingsStore.setMapFeedbackContactEmail(context, feedbackContactEmail);
            }
            String feedbackContactPhone = MapPreferences.getFeedbackPhone(context);
            if (!TextUtils.isEmpty(feedbackContactPhone))
            {
                SettingsStore.setMapFeedbackContactPhone(context, feedbackContactPhone);
            }
            String subscriptionToken = MapPreferences.getToken(context);
            if (!TextUtils.isEmpty(subscriptionToken))
            {
                SettingsStore.setEnteredSubscriptionToken(context, subscriptionToken);
            }
        }
    }


    /**
     * Only affects an export. The flag is cleared when an export run starts, so a request made
     * before that run is lost.
     */
    public static void requestCancel()
    {
        cancelRequested = true;
    }

    /**
     * True from start() (or the service's onCreate) until the service is destroyed: the work that
     * start() asked for is under way.
     */
    public static boolean isRunning(Context context)
    {
        // The context argument is not used.
        return running;
    }

    /**
     * Volatile so that writes from start, onCreate and onDestroy are seen by readers on other
     * threads.
     */
    private static volatile boolean running = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        running = false;
    }

    public static void enqueue(Context context)
    {
        Intent intent = new Intent(context, MigrationIntentService.class);
        JobIntentService.enqueueWork(context, MigrationIntentService.class, jobId, intent);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        boolean clearOldVersionMapCache = intent.getBooleanExtra("clear_old_version_map_cache", false);
        lastError = null;

        if (clearOldVersionMapCache)
        {
            // Two folders are deleted if present: tiles under app storage and maps under the
            // external storage directory. This branch sends no broadcast and leaves
            // MigrationStatus untouched.
            File mapCacheDirectory = new File(AppStorage.getAppStorageDir(this), "/maps/tiles");
            if (mapCacheDirectory.exists())
            {
                AppFolders.deleteRecursively(mapCacheDirectory);
            }

            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            File mapDirectory = new File(externalStorageDirectory, "/Karttaselain/files/maps");
            if (mapDirectory.exists())
            {
                AppFolders.deleteRecursively(mapDirectory);
            }
        }
        else
        {
            // Reset only here, so the cache branch never clears a pending cancel.
            cancelRequested = false;

            SQLiteDatabase db = LegacyDatabase.getInstance(this).getDatabase();
            try
            {
                // Index creation stops at the first failing statement, which is logged; the export
                // continues either way.
                for (String indexCommand : LegacySchema.indexStatements)
                {
                    Log.d("Database", "Creating index " + indexCommand);
                    db.execSQL(indexCommand);
                }
            } catch (Exception e)
            {
                Log.d("Database", "Creating migration index failed:" + e.toString());
            }

            boolean exportOK = true;

            int totalCount = 0;
            int processedCount = 0;

            // Progress counts one step per place and one per route, not per route point: 3
            // database places, 2 preference places and 1 database route give a total of 6.
            totalCount += LegacyDatabase.getInstance(this).getMarkerCount();
            totalCount += MapPreferences.getMarkerCount(this);
            totalCount += LegacyDatabase.getInstance(this).getRouteCount();
            totalCount += MapPreferences.getRouteCount(this);

            // Open the GPX file for writing and write it
            try
            {
                // A first broadcast at 0 of the total lets listeners show the range before any row
                // is written.
                broadcastProgress(processedCount, totalCount);
                GpxWriter writer = new GpxWriter(AppFolders.getMigrationFile(this));
                writer.start();

                // Places
                Cursor markerCursor;
                if (!isCancelled())
                {
                    markerCursor = LegacyDatabase.getInstance(this).queryMarkers();
                    try
                    {

                    while (markerCursor.moveToNext() && !isCancelled())
                    {
                        String title = markerCursor.getString(markerCursor.getColumnIndexOrThrow("title"));
                        // Coordinates are stored as integers scaled by one million, so 60170000
                        // becomes 60.17.
                        double latitude = markerCursor.getDouble(markerCursor.getColumnIndexOrThrow("lat")) / 1e6;
                        double longitude = markerCursor.getDouble(markerCursor.getColumnIndexOrThrow("lon")) / 1e6;
                        boolean visible = markerCursor.getInt(markerCursor.getColumnIndexOrThrow("visible")) == 1;

                        // A hidden place passes null rather than false for the visible argument.
                        writer.writePlace(title, latitude, longitude, visible ? true : null, null, null);

                        broadcastProgress(++processedCount, totalCount);
                    }
                    }
                    finally
                    {
                        markerCursor.close();
                    }
                }

                if (!isCancelled())
                {
                    // The cancel check runs both before the loop and inside it, so a cancel stops
                    // the export between items.
                    for (MapMarker m : MapPreferences.getMarkers(this))
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        String title = m.getTitle();
                        double latitude = m.getPosition().getLatitude();
                        double longitude = m.getPosition().getLongitude();
                        boolean visible = m.isVisible();
                        writer.writePlace(title, latitude, longitude, visible ? true : null, null, null);

                        broadcastProgress(++processedCount, totalCount);
                    }
                }

                // Routes
                if (!isCancelled())
                {
                    Cursor routeCursor = LegacyDatabase.getInstance(this).queryRoutes();
                    try
                    {
                    while (routeCursor.moveToNext() && !isCancelled())
                    {
                        String title = routeCursor.getString(routeCursor.getColumnIndexOrThrow("title"));
                        String id = routeCursor.getString(routeCursor.getColumnIndexOrThrow("_id"));
                        boolean visible = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("visible")) == 1;

                        // Routes are written one at a time: opened, filled with their points, then
                        // closed with endRoute.
                        writer.writeRoute(title, visible ? true : null, null, null);
                        Cursor routePointCursor = LegacyDatabase.getInstance(this).queryRoutePoints(id);
                        try
                        {
                        // A track cut short by cancel is still closed with endRoute below.
                        while (routePointCursor.moveToNext() && !isCancelled())
                        {
                            double latitude = routePointCursor.getDouble(routePointCursor.getColumnIndexOrThrow("lat")) / 1e6;
                            double longitude = routePointCursor.getDouble(routePointCursor.getColumnIndexOrThrow("lon")) / 1e6;
                            Double altitude = null;
                            // Altitude and time stay null when their columns are SQL NULL, rather
                            // than being read as 0.
                            if (!routePointCursor.isNull(routePointCursor.getColumnIndexOrThrow("altitude")))
                            {
                                altitude = routePointCursor.getDouble(routePointCursor.getColumnIndexOrThrow("altitude"));
                            }
                            Long routePointTime = null;
                            if (!routePointCursor.isNull(routePointCursor.getColumnIndexOrThrow("time")))
                            {
                                routePointTime = routePointCursor.getLong(routePointCursor.getColumnIndexOrThrow("time"));
                            }
                            writer.writeRoutePoint(latitude, longitude, altitude, routePointTime);
                        }
                        }
                        finally
                        {
                            routePointCursor.close();
                        }

                        writer.endRoute();

                        // Counted after endRoute, so a route is reported only once its points are
                        // written.
                        broadcastProgress(++processedCount, totalCount);
                    }
                    }
                    finally
                    {
                        routeCursor.close();
                    }
                }

                if (!isCancelled())
                {
                    for (MapRoute r : MapPreferences.getRoutes(this))
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        writer.writeRoute(r.getTitle(), r.isVisible() ? true : null, null, null);

                        ArrayList<RoutePoint> points = r.getPoints();
                        int size = points.size();
                        for (int i = 0; i < size; ++i)
                        {
                            RoutePoint point = points.get(i);
                            // The stored time is in seconds; the writer takes milliseconds.
                            writer.writeRoutePoint(point.getPosition().getLatitude(), point.getPosition().getLongitude(), point.getDistance(), point.getTime() != null ? point.getTime() * 1000 : null);
                        }

                        writer.endRoute();
                        broadcastProgress(++processedCount, totalCount);
                    }
                }

                // finish runs even after a cancel, so a partly written file is still closed.
                writer.finish();

                // Only a run that was not cancelled moves the written file to the backup path; the
                // result of the rename is not checked.
                if (!isCancelled())
                {
                    File migrationFile = AppFolders.getMigrationFile(this);
                    if (migrationFile.exists())
                    {
                        File backupMigrationFile = AppFolders.getMigrationBackupFile(this);
                        migrationFile.renameTo(backupMigrationFile);
                    }
                }
            } catch (Exception e)
            {
                // On any exception the partial migration file is removed, and the failure
                // broadcast goes out here, before the cancel check below.
                AppFolders.getMigrationFile(this).delete();
                Log.d("Migration", "Exporting places and routes failed:" + e.toString());
                lastError = Log.getStackTraceString(e);
                exportOK = false;
                broadcastFailed();
            }

            // Broadcast messages
            if (isCancelled())
            {
                // Cancel is checked before exportOK, so a cancelled run reports cancelled even
                // when nothing failed. A failure that coincides with a cancel sends both
                // broadcasts.
                broadcastCancelled();
            }
            else if (exportOK)
            {
                broadcastSucceeded();
            }
        }
    }

    /**
     * JobIntentService marks the work stopped before calling this, so isStopped turns true and the
     * export loops end at their next check.
     */
    @Override
    public boolean onStopCurrentWork()
    {
        // Deny rescheduling.
        return false;
    }
}
