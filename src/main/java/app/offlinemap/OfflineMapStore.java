/*
 * Stores offline map records and map feedback reports in two SQLite tables, offline_maps and
 * map_feedbacks, reached through a MapDatabaseHelper that is created on first use. Read methods
 * turn cursor rows into OfflineMap and MapFeedback objects. Write methods copy those objects'
 * fields into ContentValues, and updates and deletes find rows by the id column. getInstance
 * caches one store built on the application context, while the public constructor can still make
 * others. markForDelete works through updateOfflineMap, and the migration and restore calls hand
 * their work to the helper.
 */
package app.offlinemap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class OfflineMapStore {
    /**
     * Tag used by every Log call in this class.
     */
    private static final String logTag = "KsCoreData";

    /**
     * Set by the first getInstance call and returned by every later call, whatever context those
     * calls pass.
     */
    private static OfflineMapStore instance = null;
    private Context context = null;
    /**
     * Stays null until getHelper first runs, so building the store does not open the database.
     */
    private MapDatabaseHelper helper = null;

    public OfflineMapStore(Context context) {
        this.context = context;
    }

    /**
     * Every database access in this class goes through here, so all methods share one helper and
     * the database connection it opens.
     */
    private MapDatabaseHelper getHelper() {
        if (helper == null) {
            helper = new MapDatabaseHelper(context);
        }
        return helper;
    }

    /**
     * Keeping the application context rather than the caller's context stops the cached store from
     * holding on to a short-lived component such as an Activity.
     */
    public static OfflineMapStore getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineMapStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Any row whose status is something other than 'ready' counts, including rows that
     * markForDelete set to 'pending_delete'. In SQL a NULL status makes the != test NULL, so such
     * rows are not counted.
     */
    public boolean hasPendingMaps(){
        final String selectQuery = "SELECT  * FROM offline_maps WHERE status != 'ready'";
        SQLiteDatabase db = this.getHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt > 0;
    }

    public void deleteOfflineMap(String id) {
        // delete returns the number of rows removed, so 0 means no row had this id. That case is
        // only logged and the caller is not told.
        int deleteResult = getHelper().getWritableDatabase().delete("offline_maps", "id = ?",new String[] { id });
        if (deleteResult == 0) {
            Log.d(logTag, "Failed to delete offline map.");
        }
    }

    /**
     * Like deleteOfflineMap, a feedback id that matches no row is only logged.
     */
    public void deleteFeedback(String id) {
        int deleteResult = getHelper().getWritableDatabase().delete("map_feedbacks", "id = ?", new String[] { id });
        if (deleteResult == 0) {
            Log.d(logTag, "Failed to delete map feedback.");
        }
    }

    /**
     * filter holds the status values to match, and null means all rows. orderBy is inserted as raw
     * SQL text after ORDER BY, not bound as an argument, and null falls back to newest first.
     */
    public ArrayList<MapFeedback> getFeedbacks(String filter[], String orderBy) {
        SQLiteDatabase db = getHelper().getReadableDatabase();

        final String DEFAULT_SORT_ORDER = "created_timestamp DESC";
        String orderBy2 = orderBy;
        if (orderBy2 == null)
            orderBy2 = DEFAULT_SORT_ORDER;

        ArrayList<String> whereArgsList = new ArrayList<>();
        StringBuilder whereConditionBuilder = new StringBuilder();

        // Each filter entry adds one placeholder and one bound argument. For example, {"new",
        // "sent"} builds "status IN (?,?)" with the arguments ["new", "sent"]. An empty array
        // builds "status IN ()".
        if (filter != null) {
            String statuses = "";
            for (String s: filter) {
                if (statuses.length() > 0)
                    statuses+= ",";

                statuses+="?";
                whereArgsList.add(s);
            }

            whereConditionBuilder.append("status");
            whereConditionBuilder.append(" IN (" + statuses + ")");
        }

        // With a null filter the selection is an empty string and the argument array is empty, so
        // the query has no WHERE clause.
        Cursor cursor = db.query("map_feedbacks", null, whereConditionBuilder.toString(), whereArgsList.toArray(new String[whereArgsList.size()]), null, null, orderBy2, null);
        ArrayList<MapFeedback> feedbacks = new ArrayList<>();

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            do {
                // valueOf throws IllegalArgumentException if the stored text is not a FeedbackType
                // name. This method has no catch, so that exception reaches the caller.
                MapFeedback.FeedbackType feedbackType = MapFeedback.FeedbackType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("feedback_type")));
                MapFeedback feedback = new MapFeedback(feedbackType);
                feedback.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                feedback.mapId = cursor.getString(cursor.getColumnIndexOrThrow("map_id"));
                feedback.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                feedback.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_timestamp"));
                feedback.target =cursor.getString(cursor.getColumnIndexOrThrow("target"));
                feedback.reason = cursor.getString(cursor.getColumnIndexOrThrow("reason"));
                feedback.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                feedback.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                feedback.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                feedback.contactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
                feedback.contactPhone = cursor.getString(cursor.getColumnIndexOrThrow("contact_phone"));
                feedback.contactEmail = cursor.getString(cursor.getColumnIndexOrThrow("contact_email"));

                // This matches insertFeedback, which writes harvest_type and harvest_amount only
                // for HARVEST rows. Reading harvest_type on other rows would pass a missing value
                // to valueOf.
                if (MapFeedback.FeedbackType.HARVEST.equals(feedbackType)) {
                    feedback.targetSpecies = MapFeedback.TargetSpecies.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("harvest_type")));
                    feedback.harvestAmount = cursor.getInt(cursor.getColumnIndexOrThrow("harvest_amount"));
                }

                feedbacks.add(feedback);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return feedbacks;
    }

    /**
     * Builds its status filter and ordering the same way as getFeedbacks, but maps each row to an
     * OfflineMap.
     */
    public ArrayList<OfflineMap> getOfflineMaps(String filter[], String orderBy) {
        SQLiteDatabase db = getHelper().getReadableDatabase();

        final String DEFAULT_SORT_ORDER = "created_timestamp DESC";
        String orderBy2 = orderBy;
        if (orderBy2 == null)
            orderBy2 = DEFAULT_SORT_ORDER;

        ArrayList<String> whereArgsList = new ArrayList<>();
        StringBuilder whereConditionBuilder = new StringBuilder();

        if (filter != null) {
            String statuses = "";
            for (String s: filter) {
                if (statuses.length() > 0)
                    statuses+= ",";

                statuses+="?";
                whereArgsList.add(s);
            }

            whereConditionBuilder.append("status");
            whereConditionBuilder.append(" IN (" + statuses + ")");
        }

        Cursor cursor = db.query("offline_maps", null, whereConditionBuilder.toString(), whereArgsList.toArray(new String[whereArgsList.size()]), null, null, orderBy2, null);
        ArrayList<OfflineMap> offlineMaps = new ArrayList<>();

        // Any failure while mapping a row is logged and sent to Sentry. For example, bad overlay
        // JSON or a missing column in row 3 of 5 returns only rows 1 and 2, and no exception
        // reaches the caller.
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    OfflineMap offlineMap = new OfflineMap();
                    offlineMap.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    offlineMap.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // Booleans are stored as the integers 1 and 0 by the insert and update
                    // methods, so any value other than 1 reads as false.
                    offlineMap.allowDownloadWithoutWifi = cursor.getInt(cursor.getColumnIndexOrThrow("allow_download_without_wifi")) == 1;

                    // The NULL check leaves the object's own default value in place rather than
                    // reading the column.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("tiles_count")))
                        offlineMap.tilesCount = cursor.getInt(cursor.getColumnIndexOrThrow("tiles_count"));

                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("size")))
                        offlineMap.size = cursor.getLong((cursor.getColumnIndexOrThrow("size")));

                    offlineMap.mapId = cursor.getString(cursor.getColumnIndexOrThrow("map_id"));

                    // The column holds the JSON array text written by insertOfflineMap and
                    // updateOfflineMap. For example, "[\"a\",\"b\"]" becomes the list [a, b].
                    String mapOverlayIds = cursor.getString(cursor.getColumnIndexOrThrow("map_overlay_ids"));
                    ArrayList<String> ids = new ArrayList<>();
                    // Malformed text throws JSONException here. The outer catch handles it, which
                    // stops the loop for this row and every row after it.
                    JSONArray json = new JSONArray(mapOverlayIds);
                    for (int i = 0; i < json.length(); i++) {
                        ids.add(json.getString(i));
                    }

                    offlineMap.mapOverlayIds = ids;
                    offlineMap.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                    offlineMap.version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                    offlineMap.createdTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("created_timestamp"));

                    // Only lat_south_west is checked for NULL. If it is present, the other seven
                    // corner columns are read as well.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("lat_south_west"))) {
                        offlineMap.latSouthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_west"));
                        offlineMap.lonSouthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_west"));
                        offlineMap.latNorthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_west"));
                        offlineMap.lonNorthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_west"));
                        offlineMap.latNorthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_east"));
                        offlineMap.lonNorthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_east"));
                        offlineMap.latSouthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_east"));
                        offlineMap.lonSouthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_east"));
                    }

                    // The tile corners follow the same rule, with lat_south_west_tile deciding
                    // whether all eight are read.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("lat_south_west_tile"))) {
                        offlineMap.latSouthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_west_tile"));
                        offlineMap.lonSouthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_west_tile"));
                        offlineMap.latNorthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_west_tile"));
                        offlineMap.lonNorthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_west_tile"));
                        offlineMap.latNorthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_east_tile"));
                        offlineMap.lonNorthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_east_tile"));
                        offlineMap.latSouthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_east_tile"));
                        offlineMap.lonSouthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_east_tile"));
                    }

                    offlineMap.inExternalStorage = cursor.getInt(cursor.getColumnIndexOrThrow("in_external_storage")) == 1;

                    offlineMap.tilesDbPath = cursor.getString(cursor.getColumnIndexOrThrow("tiles_db_path"));
                    offlineMaps.add(offlineMap);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(logTag, "getAllOfflineMaps failed");
            e.printStackTrace();
            Sentry.captureException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return offlineMaps;
    }

    /**
     * Hands out the helper's writable database, which restoreDatabase passes on to the helper.
     */
    public SQLiteDatabase getWritableDatabase(){
        return getHelper().getWritableDatabase();
    }
    /**
     * The argument is matched against the id column, not map_id. Returns null when no row matches.
     */
    public OfflineMap getOfflineMap(String mapId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("offline_maps", new String[] { "id", "name", "allow_download_without_wifi", "tiles_count", "tiles_downloaded", "size", "map_id", "map_overlay_ids", "status", "version", "created_timestamp", "lat_south_west", "lon_south_west", "lat_north_west", "lon_north_west", "lat_north_east", "lon_north_east", "lat_south_east", "lon_south_east",

                "lat_south_west_tile", "lon_south_west_tile", "lat_north_west_tile", "lon_north_west_tile", "lat_north_east_tile", "lon_north_east_tile", "lat_south_east_tile", "lon_south_east_tile", "in_external_storage", "tiles_db_path"}, "id = ?", new String[] { mapId }, null, null, null, null);
        OfflineMap offlineMap = null;
        // Only the first matching row is read, so a duplicate id would return just one of the
        // rows.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            offlineMap = new OfflineMap();
            offlineMap.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            offlineMap.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            offlineMap.allowDownloadWithoutWifi = cursor.getInt(cursor.getColumnIndexOrThrow("allow_download_without_wifi")) == 1;

            if (!cursor.isNull(cursor.getColumnIndexOrThrow("tiles_count"))) {
                offlineMap.tilesCount = cursor.getInt(cursor.getColumnIndexOrThrow("tiles_count"));
            }
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("size"))) {
                offlineMap.size = cursor.getLong((cursor.getColumnIndexOrThrow("size")));
            }

            offlineMap.mapId = cursor.getString(cursor.getColumnIndexOrThrow("map_id"));

            String mapOverlayIds = cursor.getString(cursor.getColumnIndexOrThrow("map_overlay_ids"));
            ArrayList<String> ids = new ArrayList<>();
            JSONArray json = null;
            // Unlike getOfflineMaps, a JSON error is handled right here. Ids added before the
            // failure are kept and the rest of the map is still filled in.
            try {
                json = new JSONArray(mapOverlayIds);

                for (int i = 0; i < json.length(); i++) {
                    ids.add(json.getString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            offlineMap.mapOverlayIds = ids;

            offlineMap.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
            offlineMap.version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
            offlineMap.createdTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("created_timestamp"));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow("lat_south_west"))) {
                offlineMap.latSouthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_west"));
                offlineMap.lonSouthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_west"));
                offlineMap.latNorthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_west"));
                offlineMap.lonNorthWest = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_west"));
                offlineMap.latNorthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_east"));
                offlineMap.lonNorthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_east"));
                offlineMap.latSouthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_east"));
                offlineMap.lonSouthEast = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_east"));
            }

            if (!cursor.isNull(cursor.getColumnIndexOrThrow("lat_south_west_tile"))) {
                offlineMap.latSouthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_west_tile"));
                offlineMap.lonSouthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_west_tile"));
                offlineMap.latNorthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_west_tile"));
                offlineMap.lonNorthWestTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_west_tile"));
                offlineMap.latNorthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_north_east_tile"));
                offlineMap.lonNorthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_north_east_tile"));
                offlineMap.latSouthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lat_south_east_tile"));
                offlineMap.lonSouthEastTile = cursor.getDouble(cursor.getColumnIndexOrThrow("lon_south_east_tile"));
            }

            offlineMap.inExternalStorage = cursor.getInt(cursor.getColumnIndexOrThrow("in_external_storage")) == 1;
            offlineMap.tilesDbPath = cursor.getString(cursor.getColumnIndexOrThrow("tiles_db_path"));
        }

        // The cursor is closed whether or not a row was found.
        cursor.close();

        return offlineMap;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insertFeedback(MapFeedback mapFeedback) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", mapFeedback.id);
        values.put("map_id", mapFeedback.mapId);
        values.put("status", mapFeedback.status);
        values.put("created_timestamp", mapFeedback.createdAt);
        values.put("description", mapFeedback.description);
        values.put("latitude", mapFeedback.lat);
        values.put("longitude", mapFeedback.lon);
        MapFeedback.FeedbackType feedbackType = mapFeedback.getFeedbackType();
        values.put("feedback_type", feedbackType.name());

        // HARVEST rows store empty target and reason and do not set the contact columns. Other
        // types do not set the harvest columns. getFeedbacks depends on this split when it reads
        // harvest_type.
        if (MapFeedback.FeedbackType.HARVEST.equals(feedbackType)) {
            values.put("target", "");
            values.put("reason", "");
            // targetSpecies must be set for HARVEST feedback, because name() is called on it.
            values.put("harvest_type", mapFeedback.targetSpecies.name());
            values.put("harvest_amount", mapFeedback.harvestAmount);
        } else {
            values.put("target", mapFeedback.target);
            values.put("reason", mapFeedback.reason);
            values.put("contact_name", mapFeedback.contactName);
            values.put("contact_phone", mapFeedback.contactPhone);
            values.put("contact_email", mapFeedback.contactEmail);

        }
        // insert reports failures such as a constraint violation by returning -1 rather than
        // throwing, so callers must check the result.
        long id = db.insert("map_feedbacks", null, values);
        if (id == -1) {
            Log.e(logTag, "Failed to write offline map to DB");
        }

        return id;
    }

    /**
     * Writes every field, including both sets of corner coordinates. Returns the row id, or -1
     * when the insert fails.
     */
    public long insertOfflineMap(OfflineMap offlineMap) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", offlineMap.id);
        values.put("name", offlineMap.name);
        values.put("allow_download_without_wifi", offlineMap.allowDownloadWithoutWifi);
        values.put("tiles_count", offlineMap.tilesCount);
        values.put("size", offlineMap.size);
        values.put("map_id", offlineMap.mapId);

        JSONArray ids = new JSONArray();
        // mapOverlayIds must not be null, because the for-each loop iterates it. An empty list is
        // stored as "[]".
        for (String str : offlineMap.mapOverlayIds) {
            ids.put(str);
        }

        values.put("map_overlay_ids", ids.toString());
        values.put("status", offlineMap.status);
        values.put("version", offlineMap.version);
        values.put("created_timestamp", offlineMap.createdTimestamp);
        values.put("lat_south_west", offlineMap.latSouthWest);
        values.put("lon_south_west", offlineMap.lonSouthWest);
        values.put("lat_north_west", offlineMap.latNorthWest);
        values.put("lon_north_west", offlineMap.lonNorthWest);
        values.put("lat_north_east", offlineMap.latNorthEast);
        values.put("lon_north_east", offlineMap.lonNorthEast);
        values.put("lat_south_east", offlineMap.latSouthEast);
        values.put("lon_south_east", offlineMap.lonSouthEast);

        values.put("lat_south_west_tile", offlineMap.latSouthWestTile);
        values.put("lon_south_west_tile", offlineMap.lonSouthWestTile);
        values.put("lat_north_west_tile", offlineMap.latNorthWestTile);
        values.put("lon_north_west_tile", offlineMap.lonNorthWestTile);
        values.put("lat_north_east_tile", offlineMap.latNorthEastTile);
        values.put("lon_north_east_tile", offlineMap.lonNorthEastTile);
        values.put("lat_south_east_tile", offlineMap.latSouthEastTile);
        values.put("lon_south_east_tile", offlineMap.lonSouthEastTile);

        values.put("in_external_storage", offlineMap.inExternalStorage);
        values.put("tiles_db_path", offlineMap.tilesDbPath);

        long id = db.insert("offline_maps", null, values);
        if (id == -1) {
            Log.e(logTag, "Failed to write offline map to DB");
        }

        return id;
    }

    /**
     * Passes the question to the helper. This store does no schema check of its own.
     */
    public boolean needsMigration() {
        return getHelper().needsMigration();
    }
    /**
     * Changes the status on each object passed in, then writes the whole object back. The rows
     * stay in the table, so hasPendingMaps reports them until they are deleted.
     */
    public void markForDelete(Collection<OfflineMap> offlineMaps) {
        int count = 0;
        for (OfflineMap map : offlineMaps) {
            map.status = "pending_delete";
            updateOfflineMap(map);
            // Counts the maps processed, not the rows changed, because the result of
            // updateOfflineMap is ignored. A map whose id is not in the table still adds one.
            count++;
        }

        Log.d(logTag, "Marked " + count + " offline maps for delete.");
    }

    /**
     * Returns whatever the helper's migrateSchema returns for the given context.
     */
    public boolean deleteDatabase(Context context) {
        return this.getHelper().migrateSchema(context);
    }

    /**
     * Passes the writable database and defaultDir to the helper's updateOfflineMapPath and returns
     * its result.
     */
    public boolean restoreDatabase(Context context, String defaultDir) {
        return this.getHelper().updateOfflineMapPath(context,this.getWritableDatabase(),defaultDir);
    }

    /**
     * Changes only the status column. Returns the number of rows updated, which is 0 when no
     * feedback has this id.
     */
    public int updateFeedbackStatus(String feedbackId, String status) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);

        int update = db.update("map_feedbacks", values, "id = ?", new String[] { feedbackId });
        return update;
    }

    /**
     * Overwrites every column, id included, of the row whose id equals offlineMap.id. Any field
     * that is stale in the object replaces the stored value. Returns the number of rows updated,
     * so 0 means the id is not in the table.
     */
    public int updateOfflineMap(OfflineMap offlineMap) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", offlineMap.id);
        values.put("name", offlineMap.name);
        values.put("allow_download_without_wifi", offlineMap.allowDownloadWithoutWifi);
        values.put("tiles_count", offlineMap.tilesCount);
        values.put("size", offlineMap.size);
        values.put("map_id", offlineMap.mapId);

        JSONArray ids = new JSONArray();
        for (String str : offlineMap.mapOverlayIds) {
            ids.put(str);
        }

        values.put("map_overlay_ids", ids.toString());
        values.put("status", offlineMap.status);
        values.put("version", offlineMap.version);
        values.put("created_timestamp", offlineMap.createdTimestamp);
        values.put("lat_south_west", offlineMap.latSouthWest);
        values.put("lon_south_west", offlineMap.lonSouthWest);
        values.put("lat_north_west", offlineMap.latNorthWest);
        values.put("lon_north_west", offlineMap.lonNorthWest);
        values.put("lat_north_east", offlineMap.latNorthEast);
        values.put("lon_north_east", offlineMap.lonNorthEast);
        values.put("lat_south_east", offlineMap.latSouthEast);
        values.put("lon_south_east", offlineMap.lonSouthEast);

        values.put("lat_south_west_tile", offlineMap.latSouthWestTile);
        values.put("lon_south_west_tile", offlineMap.lonSouthWestTile);
        values.put("lat_north_west_tile", offlineMap.latNorthWestTile);
        values.put("lon_north_west_tile", offlineMap.lonNorthWestTile);
        values.put("lat_north_east_tile", offlineMap.latNorthEastTile);
        values.put("lon_north_east_tile", offlineMap.lonNorthEastTile);
        values.put("lat_south_east_tile", offlineMap.latSouthEastTile);
        values.put("lon_south_east_tile", offlineMap.lonSouthEastTile);

        values.put("in_external_storage", offlineMap.inExternalStorage);
        values.put("tiles_db_path", offlineMap.tilesDbPath);

        int updated = db.update("offline_maps", values, "id = ?", new String[] { offlineMap.id });
        return updated;
    }
}
