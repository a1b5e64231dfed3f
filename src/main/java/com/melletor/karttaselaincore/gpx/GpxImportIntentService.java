/*
 * Runs GPX imports as a background job. Callers queue either a content URI with a keyword and an
 * origin flag, or the path of the migration backup file, and onHandleWork feeds the chosen source
 * to GpxFileImporter. Progress from the importer's listener is rebroadcast locally with counts,
 * and annotations reported through onItemImported are made visible after each source. A run ends
 * with a succeeded, cancelled or failed broadcast and a full sync request when an auth token is
 * stored. The static running, cancelled and lastError values are shared with callers on other
 * threads through isRunning, requestCancel and getLastError.
 */
package com.melletor.karttaselaincore.gpx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.core.SettingsStore;
import app.sync.SyncDatabase;
import app.ui.dialog.AppFolders;

import com.melletor.karttaselaincore.sync.SyncHelper;

import app.broadcast.LocalBroadcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GpxImportIntentService extends JobIntentService {
    private static final String LOG_TAG = GpxImportIntentService.class.getSimpleName();

    /**
     * Fixed per class, as JobIntentService.enqueueWork expects, by hashing the simple class name.
     */
    static final int JOB_ID = GpxImportIntentService.class.getSimpleName().hashCode();

    private static final String EVENT_IMPORT_PROGRESS = "import_progress";
    private static final String EVENT_IMPORT_SUCCEEDED = "import_succeeded";
    private static final String EVENT_IMPORT_CANCELLED = "import_cancelled";
    private static final String EVENT_IMPORT_FAILED = "import_failed";
    private static final String EXTRA_IMPORT_FILE_URI = "extra_import_file_uri";
    private static final String EXTRA_IMPORT_FILE_PATH = "extra_import_file_path";
    private static final String EXTRA_IMPORT_KEYWORD = "extra_import_keyword";
    private static final String EXTRA_IMPORT_STARTED_FROM_FILE_CLICK = "extra_import_started_from_file_click";
    private static final String EXTRA_IMPORT_PROGRESS_FILE_NAME = "extra_import_progress_file_name";
    private static final String EXTRA_IMPORT_PROGRESS_PLACE_COUNT = "extra_import_progress_place_count";
    private static final String EXTRA_IMPORT_PROGRESS_ROUTE_COUNT = "extra_import_progress_route_count";
    private static final String EXTRA_IMPORT_SUCCESS_EMPTY = "extra_import_success_empty";

    /**
     * onHandleWork resets running and cancelled at the start of each run, so only cancels issued
     * during a run apply; lastError keeps the last failure's stack trace until the next run
     * begins.
     */
    private static volatile boolean running = false;
    private static volatile boolean cancelled = false;
    private static String lastError = null;

    /**
     * Holds a file or a URI depending on the constructor used; onHandleWork checks the file first,
     * both to choose how to open the stream and because importGpx moves only file sources.
     */
    private class ImportSource {
        private File file;
        private Uri uri;

        public ImportSource(File file) {
            this.file = file;
        }

        public ImportSource(Uri uri) { this.uri = uri; }

        public File getFile() { return file; }

        public Uri getUri() { return uri; }
    }

    private boolean isStopping() {
        return cancelled || isStopped();
    }

    public static String getLastError() {
        return lastError;
    }

    public static boolean isRunning() {
        return  running;
    }

    /**
     * Sets both flags: the importer's flag stops parsing between top-level elements, and this
     * service's flag skips remaining sources and selects the cancelled broadcast.
     */
    public static void requestCancel() {
        cancelled = true;
        GpxFileImporter.cancel();
    }

    /**
     * The keyword and the file-click flag are copied into the succeeded event when the run
     * completes.
     */
    public static void enqueueUriImport(Context context, Uri file, String keyword, boolean startedFromFileClick) {
        Intent intentService = new Intent(context, GpxImportIntentService.class);
        intentService.putExtra(EXTRA_IMPORT_FILE_URI, file);
        intentService.putExtra(EXTRA_IMPORT_KEYWORD, keyword);
        intentService.putExtra(EXTRA_IMPORT_STARTED_FROM_FILE_CLICK, startedFromFileClick);
        JobIntentService.enqueueWork(context, GpxImportIntentService.class, JOB_ID, intentService);
    }

    /**
     * Imports the migration backup file by absolute path; if that file does not exist, the run
     * ends with an empty success.
     */
    public static void enqueuePathImport(Context context) {
        Intent intentService = new Intent(context, GpxImportIntentService.class);
        File file = AppFolders.getMigrationBackupFile(context);
        intentService.putExtra(EXTRA_IMPORT_FILE_PATH, file.getAbsolutePath());
        JobIntentService.enqueueWork(context, GpxImportIntentService.class, JOB_ID, intentService);
    }

    private void syncIfEnabled() {
        // Request full sync if user has account specified
        if(SettingsStore.hasAuthToken(this)) {
            SyncHelper.requestFullSync(this);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        lastError = null;
        running = true;
        cancelled = false;

        List<ImportSource> sources = new ArrayList<>();

        boolean importStartedFromFileClick = intent.getBooleanExtra(EXTRA_IMPORT_STARTED_FROM_FILE_CLICK, false);
        String filePath = intent.getStringExtra(EXTRA_IMPORT_FILE_PATH);
        Uri uri = intent.getParcelableExtra(EXTRA_IMPORT_FILE_URI);
        // This extra is passed to the importer as the keyword added to every stored item and is
        // echoed in the succeeded event.
        String releatedAnnotationId = intent.getStringExtra(EXTRA_IMPORT_KEYWORD);
        try {

            // A path extra takes precedence over a URI, so at most one source is added, and a
            // missing file leaves the list empty.
            if(filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    sources.add(new ImportSource(file));
                }
            } else if(uri != null) {
                sources.add(new ImportSource(uri));
            }

            // finalCounts sums finished sources so progress events can report totals across
            // sources; with one source it equals that source's counts.
            int[] finalCounts = new int[]{0, 0}; // 0 place count, 1 route count

            for(ImportSource source : sources) {
                // A cancelled run skips the remaining sources but still reaches the result
                // broadcast below.
                if(isStopping()) continue;

                if(source.getFile() != null) {
                    Log.d(LOG_TAG, "Importing file: " + source.getFile().getPath());
                } else {
                    Log.d(LOG_TAG, "Importing file from URI: " + source.getUri());
                }

                // Single-element arrays let the anonymous listener store values that the loop
                // reads afterwards; importCounts keeps the last values onProgress received, so a
                // file with two places and one route leaves {2, 1}.
                final int[] importCounts = new int[]{0, 0}; // 0 place count, 1 route count
                final Set<String> importedAnnotationIds = new HashSet<>();

                // importGpx closes this stream itself on both the normal and the failing path, and
                // it moves a file source into the imported folder after a full parse.
                InputStream is = source.getFile() != null ? new FileInputStream(source.getFile()) : getApplicationContext().getContentResolver().openInputStream(source.getUri());

                GpxFileImporter.importGpx(this, is, source.getFile(), releatedAnnotationId, new GpxFileImporter.ImportListener() {
                    @Override
                    public void onProgress(String fileName, int placesImported, int routesImported) {
                        Intent intent = new Intent(EVENT_IMPORT_PROGRESS);
                        intent.putExtra(EXTRA_IMPORT_PROGRESS_FILE_NAME, fileName);
                        intent.putExtra(EXTRA_IMPORT_PROGRESS_PLACE_COUNT, finalCounts[0] + placesImported);
                        intent.putExtra(EXTRA_IMPORT_PROGRESS_ROUTE_COUNT, finalCounts[1] + routesImported);
                        importCounts[0] = placesImported;
                        importCounts[1] = routesImported;
                        LocalBroadcast.getInstance(GpxImportIntentService.this).sendBroadcast(intent);
                    }

                    @Override
                    public void onItemImported(String annotationId) {
                        importedAnnotationIds.add(annotationId);
                    }
                });

                finalCounts[0] += importCounts[0];
                finalCounts[1] += importCounts[1];

                // Visibility is set once per source after parsing, for the ids of waypoints and
                // track segments whose flag read as 1.
                SyncDatabase.getInstance(GpxImportIntentService.this).setAnnotationsVisible(new ArrayList<String>(importedAnnotationIds), true);
            }

            // True when no place or route element was handed to the parse methods, including when
            // no source was found.
            final boolean empty = finalCounts[0] == 0 && finalCounts[1] == 0;

            // Success is reported only if no stop was requested during the run.
            if(!isStopping()) {
                Intent resultIntent = new Intent(EVENT_IMPORT_SUCCEEDED);
                resultIntent.putExtra(EXTRA_IMPORT_STARTED_FROM_FILE_CLICK, importStartedFromFileClick);
                resultIntent.putExtra(EXTRA_IMPORT_KEYWORD, releatedAnnotationId);
                resultIntent.putExtra(EXTRA_IMPORT_SUCCESS_EMPTY, empty);
                LocalBroadcast.getInstance(GpxImportIntentService.this).sendBroadcast(resultIntent);
            } else {
                LocalBroadcast.getInstance(GpxImportIntentService.this).sendBroadcast(new Intent(EVENT_IMPORT_CANCELLED));
            }

            // A sync is requested after both success and cancellation.
            syncIfEnabled();
        } catch (Exception e) {
            // On failure the migration file from AppFolders is deleted, the stack trace is kept
            // for getLastError, and a failed event is sent; a sync is still requested.
            AppFolders.getMigrationFile(this).delete();

            Log.d("GPX Import", "Importing places and routes failed:" + e.toString());
            lastError = Log.getStackTraceString(e);
            LocalBroadcast.getInstance(this).sendBroadcast(new Intent(EVENT_IMPORT_FAILED));

            syncIfEnabled();
        }
        running = false;
    }
}
