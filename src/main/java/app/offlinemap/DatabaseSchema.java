package app.offlinemap;

/**
 * The tables of "KsCore.db" at schema version 3, which MapDatabaseHelper.onCreate writes for a new
 * database. The columns are those that OfflineMapStore reads and writes; in_external_storage,
 * tiles_db_path and the map_feedbacks contact, type and harvest columns are the ones that
 * migrateSchema adds to older databases, with the same types and defaults.
 */
public abstract class DatabaseSchema {

    public static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS db_info (property_name TEXT NOT NULL, property_value TEXT)",
            "CREATE TABLE IF NOT EXISTS offline_maps ("
                    + "id TEXT PRIMARY KEY, name TEXT, allow_download_without_wifi INTEGER NOT NULL DEFAULT 0, "
                    + "tiles_count INTEGER, tiles_downloaded INTEGER, size INTEGER, map_id TEXT, map_overlay_ids TEXT, "
                    + "status TEXT, version INTEGER, created_timestamp INTEGER, "
                    + "lat_south_west REAL, lon_south_west REAL, lat_north_west REAL, lon_north_west REAL, "
                    + "lat_north_east REAL, lon_north_east REAL, lat_south_east REAL, lon_south_east REAL, "
                    + "lat_south_west_tile REAL, lon_south_west_tile REAL, lat_north_west_tile REAL, lon_north_west_tile REAL, "
                    + "lat_north_east_tile REAL, lon_north_east_tile REAL, lat_south_east_tile REAL, lon_south_east_tile REAL, "
                    + "in_external_storage INTEGER NOT NULL DEFAULT 1, tiles_db_path TEXT)",
            "CREATE TABLE IF NOT EXISTS map_feedbacks ("
                    + "id TEXT PRIMARY KEY, map_id TEXT, status TEXT, created_timestamp INTEGER, "
                    + "target TEXT, reason TEXT, description TEXT, latitude REAL, longitude REAL, "
                    + "contact_name TEXT, contact_phone TEXT, contact_email TEXT, "
                    + "feedback_type TEXT NOT NULL DEFAULT '" + MapFeedback.FeedbackType.MML.name() + "', "
                    + "harvest_type TEXT, harvest_amount INTEGER)"
    };

    // Both stores list and count their rows by status.
    public static final String[] INDEXES = {
            "CREATE INDEX IF NOT EXISTS offline_maps_status ON offline_maps (status)",
            "CREATE INDEX IF NOT EXISTS map_feedbacks_status ON map_feedbacks (status)"
    };
}
