package legacydb;

/**
 * Tables of the legacy version's "userdata" database: places in markers, routes in routes and
 * their track points in route_points (route_id refers to routes._id). Coordinates are stored as
 * micro-degrees.
 */
public abstract class LegacySchema {

    public static final String markersTable = "markers";
    public static final String routesTable = "routes";
    public static final String routePointsTable = "route_points";

    /**
     * The tables as the legacy version created them, for an install whose database file is gone
     * while its preferences file is left.
     */
    public static final String[] tableStatements = {
            "CREATE TABLE IF NOT EXISTS " + markersTable + " (_id INTEGER PRIMARY KEY, title TEXT, lat INTEGER, lon INTEGER, visible INTEGER)",
            "CREATE TABLE IF NOT EXISTS " + routesTable + " (_id INTEGER PRIMARY KEY, title TEXT, visible INTEGER)",
            "CREATE TABLE IF NOT EXISTS " + routePointsTable + " (_id INTEGER PRIMARY KEY, route_id INTEGER, lat INTEGER, lon INTEGER, altitude REAL, time INTEGER)"
    };

    /**
     * Indexes that speed up the export; route points are read route by route.
     */
    public static final String[] indexStatements = {
            "CREATE INDEX IF NOT EXISTS route_points_route_id ON " + routePointsTable + " (route_id)"
    };
}
