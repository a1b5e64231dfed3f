/*
 * Fetches the payload that a journal sync points to and applies it locally, either by swapping in
 * a whole downloaded sync database or by parsing a journal message into table rows.
 * downloadSyncData proceeds only when the caller's download id matches the one stored in settings,
 * and it clears that stored id after success or failure. Throughout, the sync database file's
 * modification time is compared with the time stored in settings, and a mismatch abandons the
 * download. After a call, getSyncType and getBundle expose what was applied.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.ui.dialog.AppFolders;
import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class SyncDataDownloader {
    private static final String TAG = "SyncDataDownloader";

    /**
     * Compared against the syncType argument; any other value is handled as a journal message.
     */
    public static String DB_TYPE = "db";

    /**
     * Set only when the server answered 200, so it stays null after a skipped or failed download.
     */
    private String syncType;
    /**
     * Filled only for journal downloads; maps table names to the ids of rows written.
     */
    private Bundle bundle;

    /**
     * Returns true when the sync database file exists and its last-modified time differs from the
     * time saved in settings, e.g. saved 1000 and file now 1500 gives true. A missing file counts
     * as unchanged.
     */
    private boolean isDbChanged(Context context) {
        File file = AppFolders.getSyncDbFile(context);
        if (file.exists()) {
            long modificationTime = file.lastModified();
            long synchedModificationTime = SettingsStore.getSyncDbModificationTime(context);
            if (modificationTime != synchedModificationTime) {
                Log.d(TAG, "Sync DB has been changed. Aborting DB download. " +
                        "Synched modified time: " + synchedModificationTime + " " +
                        "current modified time: " + modificationTime);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Success, Failed, or null when a local database change aborted the download; the null
     * paths leave the stored download id in place. times is the number of retries left after a
     * 404, so times = 2 allows up to three requests with 4 s pauses between them.
     */
    protected BackendResult downloadSyncData(Context context, String syncType, String downloadId,
                                             String downloadUrl, int times) {
        String downloadIdValue = SettingsStore.getSyncDownloadId(context);
        // An empty stored id, or one that differs from downloadId, stops the download before any
        // request is made.
        if (TextUtils.isEmpty(downloadIdValue) || !downloadId.equals(downloadIdValue)) {
            Log.d(TAG, "Skip downloading sync data: download URL's don't match.");
            SettingsStore.setSyncDownloadId(context, null);
            return BackendResult.Failed;
        }

        Log.d(TAG, "Downloading sync data");
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(new URL(downloadUrl).openConnection());
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(BackendRequest.CONNECTION_TIMEOUT_MILLISECONDS);
            urlConnection.setReadTimeout(BackendRequest.CONNECTION_TIMEOUT_MILLISECONDS);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                // Saved as the last journal id only once the data has been applied.
                String lastTimestamp = urlConnection.getHeaderField("x-amz-meta-last-timestamp");

                InputStream in = urlConnection.getInputStream();

                this.syncType = syncType;

                if (syncType.equals(DB_TYPE)) {
                    // Written to a separate file first so the live database is untouched until the
                    // whole download has arrived.
                    File file = new File(AppFolders.getDatabasesDir(context), "sync_download");
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int dataRead;
                    while ((dataRead = in.read(buffer)) != -1) {
                        // Checked after every chunk of up to 4 KB so a long download stops soon
                        // after the local database changes; the partial file is removed.
                        if (isDbChanged(context)) {
                            out.close();
                            in.close();
                            if (file.exists()) {
                                file.delete();
                            }
                            return null;
                        }
                        out.write(buffer, 0, dataRead);
                    }
                    out.close();
                    in.close();
                    // A final check covers changes made between the last chunk and the swap.
                    if (isDbChanged(context)) {
                        if (file.exists()) {
                            file.delete();
                        }
                        return null;
                    }

                    SyncDatabase.getInstance(context).replaceDatabaseWithFile(file);

                    // The downloaded file replaces the whole database, so the resync flag is
                    // cleared here.
                    SettingsStore.setDataResyncRequired(context, Boolean.FALSE);

                    Log.d(TAG, "Sync DB downloaded successfully.");
                } else {
                    byte[] rawData = readStream(urlConnection.getInputStream());

                    if (isDbChanged(context)) {
                        Log.d(TAG, "Sync DB changed. Abort processing journal...");
                        return null;
                    }

                    // Writes rows straight into the sync tables; the returned bundle lists the
                    // updated row ids per table.
                    bundle = SyncDownloader.parseSyncData(context, rawData);
                    if (bundle == null) {
                        return BackendResult.Failed;
                    }

                    // Refresh the collections of the updated annotations
                    ArrayList<String> rows = bundle.getStringArrayList("annotations");
                    // Ids listed under "annotations" are looked up again; a null lookup result is
                    // skipped.
                    if (rows != null) {
                        for (String rowId: rows) {
                            Annotation annotation = SyncDatabase.getInstance(context).getAnnotation(rowId, false);

                            if (annotation != null) {
                                SyncDatabase.getInstance(context).updateAnnotationCollections(annotation);
                            }
                        }
                    }
                    Log.d(TAG, "Sync protobuf downloaded successfully.");
                }

                SettingsStore.setSyncDownloadId(context, null);
                SettingsStore.setLastJournalId(context, lastTimestamp);

                return BackendResult.Success;
            } else if (responseCode == 404 && times > 0) {
                Thread.sleep(4000);
                Log.d(TAG, "Retrying. Times left " + times);
                return downloadSyncData(context, syncType, downloadId, downloadUrl, times - 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached on non-200 responses with no retries left, on other status codes, and on I/O
        // errors or interruption.
        SettingsStore.setSyncDownloadId(context, null);
        return BackendResult.Failed;
    }

    public String getSyncType() {
        return syncType;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Reads the stream to its end into memory in 1 KB chunks; the stream is not closed here.
     */
    public byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = 0;
        byte[] b = new byte[1024];

        while ((i = is.read(b)) != -1)
        {
            bo.write(b, 0, i);
        }
        return bo.toByteArray();
    }
}
