/*
 * Collects locally changed rows from the synchronized SQLite tables into one JSON file and sends
 * it with SyncUploadRequest. upload is the entry point: writeSyncJson builds the file and marks
 * each written row's sync_status as upload, then uploadFile sends it and, on failure, deletes the
 * file and clears the pending upload id. The JSON is one object keyed by table name, each key
 * holding an array of row objects. The outcome is kept in uploadSucceeded and read through
 * getUploadSucceeded.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.util.JsonWriter;
import android.util.Log;

import com.melletor.karttaselaincore.backend.BackendResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

import state.SyncState;
import model.RowSyncStatus;

import org.json.JSONException;

import app.core.SettingsStore;
import app.ui.dialog.AppFolders;
import app.util.Checks;

class SyncUploader {

    private static final String TAG = "a";

    /**
     * Set true only after a successful upload and false when there was nothing to upload; a failed
     * upload or an exception leaves the previous value.
     */
    private boolean uploadSucceeded;

    boolean getUploadSucceeded() {
        return uploadSucceeded;
    }

    /**
     * On success the file stays on disk; on any other result it is deleted and the pending id that
     * SyncUploadRequest may already have saved is cleared.
     */
    private BackendResult uploadFile(Context context, File file) {
        SyncUploadRequest request = new SyncUploadRequest(context, file);
        BackendResult result = request.perform(context);

        // If the upload failed, delete the file and clear the pending upload id
        if (result != BackendResult.Success) {
            Log.d(TAG, "Sync file upload failed: " + result.name());
            file.delete();
            SettingsStore.setPendingSyncUploadId(context, null);
        }

        return result;
    }

    /**
     * Returns the written file, or deletes it and returns null when no table yielded a row. A
     * table that is included gets its name and an array written even when the array stays empty.
     */
    private File writeSyncJson(Context context) throws jsqlite.Exception, JSONException, IOException  {
        Database db = SyncHelper.getDatabase();
        List<String> tableNames = SyncHelper.getTableNames();
        File jsonFile = AppFolders.getSyncUploadFile(context);
        FileOutputStream out = new FileOutputStream(jsonFile);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        List<String> uploadIds = new ArrayList<>();
        boolean hasDataToUpload = false;
        try {

        writer.beginObject();

        for (String table: tableNames) {

            // If a table does not have the following fields, do not synchronize it to the backend server
            List<String> columns = SyncHelper.getTableColumns(table);
            // A table missing any of these three columns is left out of the JSON entirely.
            if (!columns.contains("local_change") || !columns.contains("sync_status") || !columns.contains("timestamp"))
                continue;

            // Every synchronized table needs an 'id' column
            Checks.check("Synchronized table must contain 'id' column.", columns.contains("id"));


            // The table does have the required columns
            // We can now create an array with items that have local changes

            // If the upload limit is reached or there is no valid subscription, only upload deletions
            boolean onlyUploadDeletes = SyncHelper.isUploadLimitReached(context, table) || !SettingsStore.isSubscriptionValid(context);

            writer.name(table);
            writer.beginArray();

            String query;
            // In deletes-only mode local_change must equal SyncState.deleted's name; otherwise any
            // non-null local_change qualifies. Both queries exclude rows whose sync_status is
            // RowSyncStatus.download's name, so rows already marked upload are picked again on a
            // later run.
            if (onlyUploadDeletes) {
                query = "select * from " + table + " where local_change IS ? AND sync_status IS NOT ?";
            } else {
                query = "select * from " + table + " where local_change IS NOT NULL AND sync_status IS NOT ?";
            }

            Stmt stmt = SyncHelper.getDatabase().prepare(query);
            try {

            // Parameter positions follow the chosen query: the download status is parameter 2 in
            // the deletes-only query and parameter 1 in the other.
            if (onlyUploadDeletes) {
                stmt.bind(1, SyncState.deleted.name());
                stmt.bind(2, RowSyncStatus.download.name());
            } else {
                stmt.bind(1, RowSyncStatus.download.name());
            }

            // Each matching row becomes one JSON object, and finding any row makes the method
            // return the file.
            while (stmt.step()) {
                hasDataToUpload = true;
                writer.beginObject();
                ArrayList<String> geoColumns = new ArrayList<>();
                String id = null;

                // Write each column of the row; geometry blobs are collected for a separate query
                for (int i = 0 ; i < stmt.column_count() ; i++) {
                    // The cases are SQLite's column type codes; a NULL column (code 5) matches
                    // none and is left out of the object.
                    switch (stmt.column_type(i)) {
                        case 1: // integer
                            // Integers are written as booleans: 1 becomes true, and 0 or any other
                            // value becomes false.
                            writer.name(stmt.column_name(i)).value(stmt.column_int(i) == 1);
                            break;
                        case 3: // text
                            // The id is captured only when it is stored as text; a row whose id is
                            // not text gets no geometry lookup and no status update.
                            if (stmt.column_name(i).equals("id")) {
                                id = stmt.column_string(i);
                                uploadIds.add(id);
                            }
                            writer.name(stmt.column_name(i)).value(stmt.column_string(i));
                            break;
                        case 2: // float
                            writer.name(stmt.column_name(i)).value(stmt.column_double(i));
                            break;
                        case 4: // blob
                            // Blob columns are not written here; only their names are kept for the
                            // GeoJSON query.
                            geoColumns.add(stmt.column_name(i));
                            break;
                    }
                }

                // For geography columns, parse in a separate step as a GeoJSON
                if (id != null && geoColumns.size() > 0) {
                    // For blob columns a and b this builds SELECT AsGeoJSON(a, 6, 2),AsGeoJSON(b,
                    // 6, 2) FROM table WHERE id=?, so result column i matches entry i of
                    // geoColumns.
                    StringBuilder geoSql = new StringBuilder();
                    geoSql.append("SELECT ");
                    int i = 0;
                    for (String geoColumnName : geoColumns) {
                        if (i > 0)
                            geoSql.append(",");
                        geoSql.append("AsGeoJSON(");
                        geoSql.append(geoColumnName);
                        geoSql.append(", 6, 2)");
                        i += 1;
                    }
                    geoSql.append(" FROM ");
                    geoSql.append(table);
                    geoSql.append(" WHERE id=?");
                    Stmt geoStmt = db.prepare(geoSql.toString());
                    geoStmt.bind(1, id);
                    // If no row matches the id, the geometry names are left out of the object.
                    if (geoStmt.step()) {
                        i = 0;
                        for (String geoColumnName : geoColumns) {
                            // Add each column value as a geoJSON string
                            writer.name(geoColumnName).value(geoStmt.column_string(i));
                            i += 1;
                        }
                    }
                    geoStmt.close();
                }

                writer.endObject();

                // Mark each written row with sync_status = 'upload'

                if (id != null) {
                    // The row is marked before the upload takes place; a failed update is printed
                    // and skipped, so the row is still in the file but keeps its old sync_status.
                    try {
                        Stmt stmt2 = SyncHelper.getDatabase().prepare(
                                "UPDATE " + table + " SET sync_status = ? WHERE id = ?");
                        stmt2.bind(1, RowSyncStatus.upload.name());
                        stmt2.bind(2, id);
                        stmt2.step();
                        stmt2.close();
                    } catch (jsqlite.Exception ex) {
                        ex.printStackTrace();
                    }

                }


            }
            } finally {
                stmt.close();
            }

            writer.endArray();
        }

        writer.endObject();
        writer.close();
        } finally {
            out.close();
        }

        // hasDataToUpload is set as soon as any table returns a row, so a single changed row in
        // any table keeps the file.
        if (hasDataToUpload) {
            Log.d(TAG, "Found " + uploadIds.size() + " rows to upload.");
            return jsonFile;
        } else {
            Log.d(TAG, "No items found to upload.");
            jsonFile.delete();
            return null;
        }

    }

    /**
     * Returns Success both after a successful upload and when there is nothing to send. Database,
     * JSON or I/O errors while writing give Failed, and rows already marked upload keep that
     * status. A failed upload returns the request's own result.
     */
    BackendResult upload(Context context) {
        try {
            File file = writeSyncJson(context);
            if (file != null) {
                BackendResult result = uploadFile(context, file);
                if (result == BackendResult.Success)
                    uploadSucceeded = true;
                return result;
            } else {
                uploadSucceeded = false;
                Log.d(TAG, "No data to upload.");
            }
            return BackendResult.Success;
        } catch (jsqlite.Exception | JSONException | IOException ex) {
            ex.printStackTrace();
            return BackendResult.Failed;
        }
    }
}
