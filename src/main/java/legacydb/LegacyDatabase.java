package legacydb;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.ui.dialog.AppFolders;

/**
 * Read access to the legacy version's places and routes database (AppFolders.getUserDataFile).
 * It is opened read-write, since the export adds its indexes first; a missing file is created
 * with empty tables, so an install with only the legacy preferences exports those.
 */
public class LegacyDatabase {

    private static LegacyDatabase instance;

    private final SQLiteDatabase database;

    private LegacyDatabase(Context context) {
        database = SQLiteDatabase.openDatabase(AppFolders.getUserDataFile(context).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        for (String statement : LegacySchema.tableStatements) {
            database.execSQL(statement);
        }
    }

    public static synchronized LegacyDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public int getMarkerCount() {
        return (int) DatabaseUtils.queryNumEntries(database, LegacySchema.markersTable);
    }

    public int getRouteCount() {
        return (int) DatabaseUtils.queryNumEntries(database, LegacySchema.routesTable);
    }

    public Cursor queryMarkers() {
        return database.query(LegacySchema.markersTable, new String[]{"title", "lat", "lon", "visible"},
                null, null, null, null, "_id");
    }

    public Cursor queryRoutes() {
        return database.query(LegacySchema.routesTable, new String[]{"_id", "title", "visible"},
                null, null, null, null, "_id");
    }

    /**
     * The points of one route in the order they were recorded.
     */
    public Cursor queryRoutePoints(String routeId) {
        return database.query(LegacySchema.routePointsTable, new String[]{"lat", "lon", "altitude", "time"},
                "route_id = ?", new String[]{routeId}, null, null, "_id");
    }
}
