/*
 * Runs a background job that writes selected annotations from the sync database into a GPX file
 * and reports progress through local broadcasts. Callers queue work with enqueueExport, which
 * packs the target URI and an optional id list into an intent. onHandleWork then counts the
 * matching rows, steps through a select statement built with the same filter, and writes each
 * place or route with GpxWriter. The static running and cancelled flags are shared between the
 * worker thread and the static isRunning and requestCancel calls made from other threads. Progress
 * events are followed by succeeded, failed or cancelled events, depending on how the run ends.
 */
package com.melletor.karttaselaincore.gpx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.resources.ids.StringIds;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import gpxformat.GpxWriter;

import routes.Route;
import routes.RoutePoint;

import app.broadcast.LocalBroadcast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jsqlite.Stmt;

public class GpxExportIntentService extends JobIntentService {
    private static final String LOG_TAG = GpxExportIntentService.class.getSimpleName();
    /**
     * JobIntentService.enqueueWork expects one fixed job id for every enqueue of a given service
     * class, and hashing the class's simple name gives the same value on every call.
     */
    static final int JOB_ID = GpxExportIntentService.class.getSimpleName().hashCode();

    /**
     * Action strings of the local broadcasts this service sends; receivers have to register for
     * exactly these values.
     */
    private static final String EVENT_EXPORT_PROGRESS = "export_progress";
    private static final String EVENT_EXPORT_SUCCEEDED = "export_succeeded";
    private static final String EVENT_EXPORT_FAILED = "export_failed";
    private static final String EVENT_EXPORT_CANCELLED = "export_cancelled";
    /**
     * Extra keys: the progress pair carries processed and total counts, the reason travels in the
     * failure event, and the last two travel in the enqueue intent.
     */
    private static final String EXTRA_EXPORT_PROGRESS_PROCESSED_COUNT = "extra_export_progress_processed_count";
    private static final String EXTRA_EXPORT_PROGRESS_TOTAL_COUNT = "extra_export_progress_total_count";
    private static final String EXTRA_EXPORT_FAIL_REASON = "extra_export_fail_reason";
    private static final String EXTRA_EXPORT_FILE_URI = "extra_export_file_uri";
    private static final String EXTRA_EXPORTED_ANNOTATION_IDS_LIST = "exported_annotation_ids_list";

    /**
     * Static and volatile so the worker thread and callers of isRunning and requestCancel on other
     * threads see the same values; onHandleWork resets both when a run starts, so a cancel
     * requested before the run begins is cleared.
     */
    private static volatile boolean running = false;
    private static volatile boolean cancelled = false;

    /**
     * Progress is suppressed once a cancel was requested or the system stopped the job, so
     * receivers get no counts after stopping begins.
     */
    private void broadcastProgress(int processedCount, int totalCount) {
        if (!isStopping()) {
            Intent intent = new Intent(EVENT_EXPORT_PROGRESS);
            intent.putExtra(EXTRA_EXPORT_PROGRESS_PROCESSED_COUNT, processedCount);
            intent.putExtra(EXTRA_EXPORT_PROGRESS_TOTAL_COUNT, totalCount);
            LocalBroadcast.getInstance(this).sendBroadcast(intent);
        }
    }

    private void broadcastSucceeded() {
        Intent intent = new Intent(EVENT_EXPORT_SUCCEEDED);
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The reason extra is attached only when non-null; the exception path passes null, while the
     * empty-selection path passes a localized message.
     */
    private void broadcastFailed(String failReason) {
        Intent intent = new Intent(EVENT_EXPORT_FAILED);
        if(failReason != null) {
            intent.putExtra(EXTRA_EXPORT_FAIL_REASON, failReason);
        }
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCancelled() {
        Intent intent = new Intent(EVENT_EXPORT_CANCELLED);
        LocalBroadcast.getInstance(this).sendBroadcast(intent);
    }

    /**
     * True when requestCancel was called or JobIntentService reports the job as stopped; both the
     * export loop and the final result check it.
     */
    private boolean isStopping() {
        return cancelled || isStopped();
    }

    public static boolean isRunning() {
        return  running;
    }

    /**
     * Sets the cancel flag, which the export checks between annotations.
     */
    public static void requestCancel() {
        cancelled = true;
    }

    /**
     * Enqueue an export of annotations from the database into a GPX file.
     *
     * @param context               context used to enqueue the work
     * @param fileUri               the file to export to
     * @param exportedAnnotationIds ids of the annotations to export
     */
    public static void enqueueExport(Context context, Uri fileUri, ArrayList<String> exportedAnnotationIds) {
        Intent intentService = new Intent(context, GpxExportIntentService.class);
        intentService.putExtra(EXTRA_EXPORT_FILE_URI, fileUri);
        // Without an id list the extra is omitted, so onHandleWork reads null and passes a null
        // set to both database queries.
        if(exportedAnnotationIds != null) {
            intentService.putStringArrayListExtra(EXTRA_EXPORTED_ANNOTATION_IDS_LIST, exportedAnnotationIds);
        }
        JobIntentService.enqueueWork(context, GpxExportIntentService.class, JOB_ID, intentService);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Clearing cancelled here means only cancels requested during this run take effect.
        running = true;
        cancelled = false;

        Uri file = intent.getParcelableExtra(EXTRA_EXPORT_FILE_URI);
        ArrayList<String> exportedIds = intent.getStringArrayListExtra(EXTRA_EXPORTED_ANNOTATION_IDS_LIST);
        HashSet<String> exportedIdSet = exportedIds != null ? new HashSet<>(exportedIds) : null;
        // The count and the select use the same id filter, so the total in progress events matches
        // the rows stepped; for example, three matching annotations give progress (0,3), (1,3),
        // (2,3) and (3,3).
        int totalExportCount = (int) SyncDatabase.getInstance(this).countAnnotations(exportedIdSet, null, null, null, false, null);
        // The statement is built before the count is checked, so both branches below close it.
        Stmt selectStmt = SyncDatabase.getInstance(this).buildAnnotationQuery(exportedIdSet, null, null, null, false, null,
                false, null, null, null, true, null, SyncDatabase.QueryType.Select, false);
        boolean success = true;
        if(totalExportCount > 0) {
            try {
                broadcastProgress(0, totalExportCount); // Report that export is starting

                // start is called before any write and finish after the last one; an exception
                // between them jumps to the catch and skips finish, while a cancelled loop still
                // reaches finish.
                GpxWriter gpx = new GpxWriter(this, file);
                gpx.start();
                int exportedCount = 0;
                // step runs before the cancel check, so cancellation is noticed between
                // annotations and, inside a route, between points.
                while (selectStmt.step() && !isStopping()) {
                    Annotation annotation = SyncDatabase.getInstance(this).readAnnotation(selectStmt, true, true);
                    // A row that reads back as null is skipped without being counted, so the final
                    // processed count can stay below the total.
                    if (annotation != null) {
                        String title = annotation.name;
                        long exportedDate = annotation.createdTimestamp;

                        List<String> keywords = annotation.getKeywords();

                        // Only places and routes produce GPX output, but an annotation of any
                        // other type is still counted as processed.
                        if (annotation.isPlace()) {
                            gpx.writePlace(title, annotation.location.getLatitude(), annotation.location.getLongitude(), null, keywords, exportedDate);
                        } else if (annotation.isRoute()) {
                            gpx.writeRoute(title, null, keywords, exportedDate);
                            // The Route rebuilds its points from the stored geometry and per-point
                            // properties, so each point is written with latitude, longitude,
                            // altitude and time.
                            Route r = new Route(annotation.id, "route");
                            r.setGeometry(annotation.geometry, annotation.geometryPointProperties, annotation.modifiedTimestamp);

                            for (RoutePoint point : r.getPoints(this)) {
                                // Breaking here still reaches endRoute, so the route opened above
                                // is closed even when the run is cancelled partway through a
                                // route.
                                if (isStopping()) break;

                                gpx.writeRoutePoint(point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getTime());
                            }

                            gpx.endRoute();
                        }
                        exportedCount++;

                        broadcastProgress(exportedCount, totalExportCount);
                    }
                }
                gpx.finish();
            } catch (Exception e) {
                // Any exception while reading rows or writing GPX ends the export and is reported
                // as a failure with no reason string.
                Log.d(LOG_TAG, "Exporting places and routes failed:" + e.toString());
                success = false;
                broadcastFailed(null);
            } finally {
                try {
                    // Closing in finally releases the statement after success, failure and
                    // cancellation alike; an error while closing is only logged.
                    selectStmt.close();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Closing the statement failed:" + e.toString());
                }
            }

            // Cancellation is checked before success, so a stopped run reports cancelled instead
            // of succeeded; after an exception the failure event has already been sent from the
            // catch block.
            if(isStopping()) {
                broadcastCancelled();
            } else if(success) {
                broadcastSucceeded();
            }
        } else {
            // When no annotations match, no GPX file is written and the run is reported as failed
            // with a localized reason.
            broadcastFailed(getString(StringIds.noAnnotationsToExport)); // Nothing to export
            try {
                selectStmt.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Closing the statement failed:" + e.toString());
            }
        }
        running = false;
    }
}
