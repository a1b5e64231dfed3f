/*
 * Keeps the offline map SQLite database up to date. It creates the tables and indexes on first
 * open and later brings older files up to schema version 3 through migrateSchema. The schema
 * version lives in a db_info row rather than in SQLite's own user version, which stays at 1, so
 * onUpgrade is empty and callers check needsMigration or call migrateSchema after opening. Each
 * migration step runs in its own transaction and is guarded by hasColumn so it can be rerun. The
 * version 2 step also fills in tile file paths by probing removable and internal storage for each
 * map.
 */
package app.offlinemap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import io.sentry.Sentry;

import java.io.File;

public class MapDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = "KsCoreDatabaseHelper";

    public MapDatabaseHelper(Context context) {
        // The version passed to the helper stays at 1, so SQLiteOpenHelper never calls onUpgrade;
        // schema steps are tracked through the db_info row instead.
        super(context, "KsCore.db", null, 1);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Set in onConfigure so foreign key checks apply to the connection before onCreate or any
        // query runs.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            for (String sql : DatabaseSchema.TABLES) {
                Log.d("Database", "Creating table " + sql);
                db.execSQL(sql);
            }
            for (String sql : DatabaseSchema.INDEXES) {
                Log.d("Database", "Creating index " + sql);
                db.execSQL(sql);
            }

            // A new database already has the current layout, so it is stamped straight at version
            // 3 and migrateSchema finds nothing to do.
            setSchemaVersion(3, db);

            Log.d(logTag, "KsCoreData created at " + db.getPath());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Schema changes are applied by migrateSchema instead.
    }

    /**
     * Reads the stored version, falling back to 1 when the row is missing or the query throws, for
     * example on a file with no db_info table. Such files then run every step from 2 up.
     */
    private int getSchemaVersion() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int version = 1;
        try {
            String query = "SELECT property_value FROM db_info WHERE property_name='schema_version'";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }

    /**
     * Delete then insert keeps at most one schema_version row. Called from migrateSchema, this
     * transaction nests inside the step's own, so the new version commits only together with that
     * step's column changes.
     */
    private void setSchemaVersion(int version, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM db_info WHERE property_name='schema_version'");
            SQLiteStatement sqLiteStatement = db.compileStatement("INSERT INTO db_info (property_name, property_value) VALUES (?, ?)");
            sqLiteStatement.bindString(1, "schema_version");
            sqLiteStatement.bindLong(2, version);
            sqLiteStatement.executeInsert();
            sqLiteStatement.close();
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Walks every offline_maps id and lets updateOfflineMapPath fill in its file location. Any
     * error is logged, sent to Sentry and rethrown, so migrateSchema's catch rolls back the whole
     * version 2 step, including the new version row.
     */
    private void migrateOfflineMapDbFilePaths(Context context, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT id FROM offline_maps", null);
        try {
            // The do-while reads a row before advancing, so it needs at least one row; an empty
            // table needs no path updates.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            cursor.moveToFirst();
            do {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                updateOfflineMapPath(context, db, id);
            } while (cursor.moveToNext());
        } catch (Exception ex) {
            Log.e(logTag, "migrateOfflineMapDbFilePaths failed");
            ex.printStackTrace();
            Sentry.captureException(ex);
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean hasColumn(String tableName, String columnName) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        boolean found = false;
        try {
            String query = "PRAGMA table_info(" + tableName + ")";
            cursor = db.rawQuery(query, null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext() && !found) {
                String name = cursor.getString(nameIndex);
                if (columnName.equals(name)) {
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    protected boolean needsMigration() {
        return 3 > getSchemaVersion();
    }

    /**
     * Runs each step after the stored version up to 3. A stored 1 runs steps 2 and 3, a stored 2
     * runs only step 3, and 3 or more runs nothing and returns true. A failed step is rolled back
     * and false is returned at once, while earlier steps stay committed, so the next call resumes
     * from the last version written.
     */
    protected boolean migrateSchema(Context context) {
        int currentVersion = getSchemaVersion();
        if (3 > currentVersion) {
            Log.d(logTag, "KsCoreData migration starting...");
            SQLiteDatabase db = getWritableDatabase();
            for (int i = currentVersion + 1; i <= 3; i++) {
                if (i == 2) {
                    try {
                        db.beginTransaction();
                        // Checking first lets the step run on a table that already has the column
                        // without a duplicate column error.
                        if (!hasColumn("offline_maps", "in_external_storage")) {
                            db.execSQL("ALTER TABLE offline_maps ADD COLUMN in_external_storage INTEGER NOT NULL DEFAULT 1");
                        }
                        if (!hasColumn("offline_maps", "tiles_db_path")) {
                            db.execSQL("ALTER TABLE offline_maps ADD COLUMN tiles_db_path TEXT");
                        }
                        // Created here because setSchemaVersion below writes to db_info, which a
                        // version 1 file may lack.
                        db.execSQL("CREATE TABLE IF NOT EXISTS db_info (property_name TEXT NOT NULL, property_value TEXT)");

                        setSchemaVersion(i, db);

                        // Last step of migration: update tiles DB paths, does not change DB version
                        migrateOfflineMapDbFilePaths(context, db);

                        db.setTransactionSuccessful();
                        Log.d(logTag, "KsCoreData migrated to version " + i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Sentry.captureException(ex);
                        Log.d(logTag, "KsCoreData migration to version " + i + " failed!");
                        return false;
                    } finally {
                        db.endTransaction();
                    }
                } else if (i == 3) {
                    try {
                        db.beginTransaction();
                        if (!hasColumn("map_feedbacks", "contact_name")) {
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN contact_name TEXT");
                        }
                        if (!hasColumn("map_feedbacks", "contact_phone")) {
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN contact_phone TEXT");
                        }
                        if (!hasColumn("map_feedbacks", "contact_email")) {
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN contact_email TEXT");
                        }
                        if (!hasColumn("map_feedbacks", "feedback_type")) {
                            // Existing feedback rows get the MML type name as their default.
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN feedback_type TEXT NOT NULL DEFAULT '" + MapFeedback.FeedbackType.MML.name() + "'");
                        }
                        if (!hasColumn("map_feedbacks", "harvest_type")) {
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN harvest_type TEXT");
                        }
                        if (!hasColumn("map_feedbacks", "harvest_amount")) {
                            db.execSQL("ALTER TABLE map_feedbacks ADD COLUMN harvest_amount INTEGER");
                        }
                        setSchemaVersion(i, db);

                        db.setTransactionSuccessful();
                        Log.d(logTag, "KsCoreData migrated to version " + i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Sentry.captureException(ex);
                        Log.d(logTag, "KsCoreData migration to version " + i + " failed!");
                        return false;
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Prefers the tiles file on removable storage and falls back to the internal offline_maps
     * folder, then stores the found path and its storage flag on the row. If neither file exists,
     * the row is left as it is and false is returned. An update that matches no row is only logged
     * as a warning.
     */
    protected boolean updateOfflineMapPath(Context context, SQLiteDatabase db, String offlineMapId) {
        String tilesPath = null;
        boolean inExternalStorage = false;
        File externalFile = OfflineMap.getExternalTilesFile(context, offlineMapId);
        if (externalFile != null && externalFile.exists()) {
            tilesPath = externalFile.getAbsolutePath();
            inExternalStorage = true;
        }
        // If file was not found in external storage, try known internal storage folder
        if (tilesPath == null) {
            File internalFile = OfflineMap.getInternalTilesFile(context, offlineMapId);
            if (internalFile.exists()) {
                tilesPath = internalFile.getAbsolutePath();
                inExternalStorage = false;
            }
        }
        // One last thing: update offline map entry
        if (tilesPath != null) {
            ContentValues cv = new ContentValues();
            Log.d(logTag, "Setting offline map " + offlineMapId + " DB path to " + tilesPath);
            // ContentValues stores the boolean as 1 or 0 in the INTEGER column.
            cv.put("in_external_storage", inExternalStorage);
            cv.put("tiles_db_path", tilesPath);
            int updateCount = db.update("offline_maps", cv, "id = ?", new String[]{offlineMapId});
            if (updateCount == 0) {
                Log.w(logTag, "Failed to update offline map path for " + offlineMapId);
            }
        }
        return tilesPath != null;
    }
}
