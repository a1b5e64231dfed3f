package app.tiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.offlinemap.OfflineMap;

import java.io.File;
import java.util.HashMap;

/**
 * The tiles of one offline map, in a SQLite file of their own at the map's tilesDbPath: one row per
 * tile key with the tile's bytes. A store is made for each call, so the open databases are shared
 * by path; downloads save tiles from several threads at once.
 */
public class OfflineTileStore {

    private static final String logTag = "OfflineTileStore";

    private static final HashMap<String, SQLiteDatabase> openDatabases = new HashMap<>();

    private final Context context;
    private final File dbFile;
    private final String name;

    public OfflineTileStore(Context context, File dbFile, String name) {
        this.context = context;
        this.dbFile = dbFile;
        this.name = name;
    }

    /**
     * The store at the map's tilesDbPath, or null while the map has no tilesDbPath.
     */
    public static OfflineTileStore forMap(Context context, OfflineMap map) {
        if (map.tilesDbPath == null) {
            return null;
        }
        return new OfflineTileStore(context.getApplicationContext(), new File(map.tilesDbPath), map.id);
    }

    /**
     * Creates the file and its table; throws when the file cannot be created.
     */
    public void create() {
        SQLiteDatabase db = getDatabase(true);
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (tile_key TEXT PRIMARY KEY, tile_data BLOB NOT NULL)");
        Log.d(logTag, "Created tile store for " + name + " at " + dbFile.getAbsolutePath());
    }

    /**
     * Closes the file and deletes it.
     */
    public void delete() {
        synchronized (openDatabases) {
            SQLiteDatabase db = openDatabases.remove(dbFile.getAbsolutePath());
            if (db != null) {
                db.close();
            }
        }
        SQLiteDatabase.deleteDatabase(dbFile);
    }

    /**
     * Number of tiles saved so far; 0 while the file does not exist.
     */
    public int count() {
        SQLiteDatabase db = getDatabase(false);
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM tiles", null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            Log.e(logTag, "Could not count tiles of " + name + ": " + e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The tile's bytes, or an empty array when it is not saved.
     */
    public byte[] getTile(String key) {
        SQLiteDatabase db = getDatabase(false);
        if (db == null) {
            return new byte[0];
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE tile_key = ?", new String[]{key});
            return cursor.moveToFirst() ? cursor.getBlob(0) : new byte[0];
        } catch (Exception e) {
            Log.e(logTag, "Could not read tile " + key + " of " + name + ": " + e);
            return new byte[0];
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves or replaces the tile; false when it could not be written.
     */
    public boolean saveTile(String key, byte[] data) {
        SQLiteDatabase db = getDatabase(false);
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("tile_key", key);
        values.put("tile_data", data);
        try {
            return db.insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Log.e(logTag, "Could not save tile " + key + " of " + name + ": " + e);
            return false;
        }
    }

    /**
     * The shared open database of this file. Without create, a missing file gives null.
     */
    private SQLiteDatabase getDatabase(boolean create) {
        String path = dbFile.getAbsolutePath();
        synchronized (openDatabases) {
            SQLiteDatabase db = openDatabases.get(path);
            if (db != null && db.isOpen()) {
                return db;
            }
            if (!create && !dbFile.exists()) {
                return null;
            }
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            openDatabases.put(path, db);
            return db;
        }
    }
}
