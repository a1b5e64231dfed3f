package app.sync;

import geometry.GeoPoint;
import com.esri.core.geometry.Polyline;
import geometry.GeometryUtils;
import geometry.WktException;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.SettingsStore;
import app.ui.dialog.AppFolders;
import app.ui.dialog.GeometryBuilders;
import app.trackers.Tracker2;
import state.SyncState;
import database.RowValues;
import database.StatementBuilder;
import app.groups.AnnotationGroup;

import com.melletor.karttaselaincore.backend.json.GroupResponse;
import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import io.sentry.Sentry;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jsqlite.Callback;
import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance from getInstance shares one Database connection among all callers. Most methods
 * catch jsqlite exceptions, log them and return an empty list, null, zero or false, so a failed
 * query and an empty result reach the caller the same way. Statements returned by the query
 * builders are left open and must be closed by whoever steps them.
 */
public class SyncDatabase {
    private static final String TAG = "SyncData";
    /**
     * Static, so it is shared across every SyncDatabase object; replaceDatabaseWithFile holds it
     * for the whole close, rename, reopen and copy sequence.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Null until getDatabase opens it. resetDatabase and replaceDatabaseWithFile set it back to
     * null after closing so the next getDatabase call opens the file again instead of returning
     * the closed handle.
     */
    private Database database;
    /**
     * When built through getInstance this is the application context, which is used for file
     * locations, settings lookups and local broadcasts.
     */
    private Context context;
    private static SyncDatabase instance;
    /**
     * A single worker thread, so asynchronous tracker reads run one at a time in the order they
     * were submitted and never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; results computed on the executor are posted through it so
     * callbacks run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Select returns the full row layout; Count swaps the column list for count(*) while the FROM,
     * WHERE and ORDER BY parts stay the same, so a count matches the rows a Select with the same
     * arguments would return.
     */
    public enum QueryType {
        Select, Count
    }

    /**
     * Target schema version. needsMigration compares the value stored in db_info against it, and
     * upgradeDatabase runs each step from the stored version plus one up to this number, so a new
     * migration needs both a higher value here and a matching case.
     */
    private static final int SCHEMA_VERSION = 10;

    public SyncDatabase(Context context) {
        this.context = context;
    }

    /**
     * Probes spatial_ref_sys for srid 2393, the row buildKkjSridInsert writes. A failed prepare is
     * logged and reported as not found, which makes openDatabase attempt the insert.
     */
    private boolean hasKkjSrid() {
        boolean found = false;
        String sql = "SELECT srid FROM spatial_ref_sys WHERE srid = 2393";
        try {
            Stmt stmt = database.prepare(sql);
            found = stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * The first call fixes the context to the application context; later calls return the same
     * instance and ignore the context they pass.
     */
    public static SyncDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SyncDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The null check is repeated inside the block synchronized on this, so a thread that waited
     * while another thread opened the database sees the new handle and does not open a second one.
     */
    public Database getDatabase() {
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    openDatabase();
                }
            }
        }
        return database;
    }

    /**
     * Setup order matters: the asset copy must come before the open, geometry columns must be
     * registered before their spatial indexes, and the spatial reference rows must exist before
     * any query transforms into them. Exceptions are logged and leave the method early.
     */
    private void openDatabase() {
        try {
            // The open below passes only the read-write flag, and SQLite does not create a missing
            // file without the create flag, so the database file has to be in place before the
            // open.
            AppFolders.copySyncDbFromAssets(context);

            String sql;
            Stmt stmt;
            database = new Database();
            File syncDbFile = AppFolders.getSyncDbFile(context);
            // Assigning the field before opening means later calls in this method, such as
            // getSpatialiteVersion through getDatabase, see a non-null handle and use it instead
            // of recursing into openDatabase.
            database.open(syncDbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);

            // srid 50031 is the last row the loop below inserts, so its presence marks that this
            // whole block already ran. Example: a fresh asset file without that row gets six
            // geometry statements plus thirteen inserts for zones 19 to 31.
            if (!hasEtrsSrid()) {
                // RecoverGeometryColumn registers an existing column in SpatiaLite's metadata with
                // its SRID, type and dimension. CreateSpatialIndex refuses columns that are not
                // registered, so each recover call precedes its index call.
                stmt = database.prepare("SELECT RecoverGeometryColumn('annotations','location', 4326, 'POINT', 'XY');");
                stmt.step();
                stmt.close();
                stmt = database.prepare("SELECT CreateSpatialIndex('annotations','location');");
                stmt.step();
                stmt.close();
                stmt = database.prepare("SELECT RecoverGeometryColumn('annotations','geometry', 4326, 'MULTILINESTRING', 'XY');");
                stmt.step();
                stmt.close();
                stmt = database.prepare("SELECT CreateSpatialIndex('annotations','geometry');");
                stmt.step();
                stmt.close();
                stmt = database.prepare("SELECT RecoverGeometryColumn('tracking_locations','location', 4326, 'POINT', 'XY');");
                stmt.step();
                stmt.close();
                stmt = database.prepare("SELECT CreateSpatialIndex('tracking_locations','location');");
                stmt.step();
                stmt.close();
                // The range is inclusive at both ends, giving thirteen zones and SRIDs 50019 to
                // 50031, as buildEtrsSridInsert turns each central meridian into 50000 plus its
                // number.
                for (int i = 19; i <= 31; i++) {
                    sql = buildEtrsSridInsert(i);
                    stmt = database.prepare(sql);
                    stmt.step();
                    stmt.close();
                }
            }
            // Checked on its own so databases that already had the ETRS rows still receive the KKJ
            // row.
            if (!hasKkjSrid()) {
                sql = buildKkjSridInsert();
                stmt = database.prepare(sql);
                stmt.step();
                stmt.close();
            }
            // getSpatialiteVersion returns an empty string when its query fails, so the log line
            // still appears with no version details.
            String info = getSpatialiteVersion();
            Log.d(TAG, "Opened sync database. Version info:" + info);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an INSERT with literal values instead of bound parameters, wrapping each text value
     * in single quotes. auth_name is the text NONE and auth_srid repeats the srid. The proj4 and
     * WKT strings contain double quotes but no single quotes, so the quoting holds them intact.
     */
    private String buildKkjSridInsert() {
        String refSysName = "KKJ";
        Integer srid = 2393;
        String proj = "+proj=tmerc +lat_0=0 +lon_0=27 +k=1 +x_0=3500000 +y_0=0 +ellps=intl +towgs84=-96.062,-82.428,-121.753,4.801,0.345,-1.376,1.496 +units=m +no_defs";
        String srText = "PROJCS[\"KKJ / Finland Uniform Coordinate System\",GEOGCS[\"KKJ\",DATUM[\"Kartastokoordinaattijarjestelma_1966\",SPHEROID[\"International 1924\",6378388,297,AUTHORITY[\"EPSG\",\"7022\"]],TOWGS84[-96.062,-82.428,-121.753,4.801,0.345,-1.376,1.496],AUTHORITY[\"EPSG\",\"6123\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4123\"]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",27],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\",3500000],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],AUTHORITY[\"EPSG\",\"2393\"]]";
        // %s renders the Integer srid as plain digits, so the same value fills both the srid and
        // auth_srid columns.
        return String.format("INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, ref_sys_name, proj4text, srtext) " +
                        "VALUES (%s, %s, %s, %s, %s, %s)",
                srid, "'NONE'", srid, "'" + refSysName + "'",
                "'" + proj + "'", "'" + srText + "'");
    }

    /**
     * Same probe as hasKkjSrid but for srid 50031, the final zone row, which openDatabase uses as
     * the marker that its first-time setup has run.
     */
    private boolean hasEtrsSrid() {
        boolean found = false;
        String sql = "SELECT srid FROM spatial_ref_sys WHERE srid = 50031";
        try {
            Stmt stmt = database.prepare(sql);
            found = stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Derives all values from the zone number. Example: central 25 gives srid 50025, name
     * ETRS89-GK25FIN, lon_0=25 and a false easting built by text concatenation, 25 followed by
     * 500000, that is 25500000. recoverGeometryColumns runs the same builder without checking for
     * existing rows.
     */
    private String buildEtrsSridInsert(int central) {
        int srid = 50000 + central;
        String refSysName = "ETRS89-GK" + central + "FIN";
        // The false easting is formed by string concatenation, not arithmetic, so central 19
        // yields x_0=19500000; the same concatenation is repeated in srText so both descriptions
        // agree.
        String proj = "+proj=tmerc +lat_0=0 +lon_0="+ central +" +k=1 +x_0=" + central + "500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
        String srText = "PROJCS[\"" + refSysName + "\",GEOGCS[\"GRS 1980(IUGG, 1980)\",DATUM[\"unknown\",SPHEROID[\"GRS80\",6378137,298.257222101]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\","+ central +"],PARAMETER[\"scale_factor\",1],PARAMETER[\"false_easting\","+ central +"500000],PARAMETER[\"false_northing\",0],UNIT[\"Meter\",1]]";
        return String.format("INSERT INTO spatial_ref_sys (srid, auth_name, auth_srid, ref_sys_name, proj4text, srtext) " +
                "VALUES (%s, %s, %s, %s, %s, %s)",
                srid, "'NONE'", srid, "'" + refSysName + "'",
                "'" + proj + "'", "'" + srText + "'");
    }

    /**
     * Runs the all-trackers query on the executor thread and posts the list to the main thread.
     * The statement is closed in finally on the worker thread; by then the list is fully built, so
     * the posted callback never touches the statement.
     */
    public void getAllTrackersAsync(AnnotationsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Stmt stmt = null;
                // Declared final so the posted Runnable can capture it; it is assigned only once
                // readTrackers has finished stepping.
                final List trackers;
                try {
                    stmt = createTrackersStatement(null);
                    trackers = readTrackers(stmt);
                    // Posting only queues the callback, so the finally block may close the
                    // statement before the callback runs; the list no longer depends on it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(trackers);
                        }
                    });
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "getAllTrackersAsync failed " + e);
                    // A read failure still produces a callback, with an empty list, so a caller
                    // waiting on the result is not left without an answer for that case.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new ArrayList());
                        }
                    });
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (jsqlite.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Synchronous form of getAllTrackersAsync. createTrackersStatement returns null when preparing
     * fails, and readTrackers turns a null statement into an empty list, so the result is empty
     * rather than null in that case.
     */
    public List getAllTrackers() {
        Stmt stmt = createTrackersStatement(null);
        List results = new ArrayList();
        try {
            results = readTrackers(stmt);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get all trackers.");
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Column positions follow the SELECT in createTrackersStatement: 0 id, 1 name, 2 type, 3 mode,
     * 4 timestamp, 5 reporting interval, 6 recording route, 7 latitude, 8 longitude, 9 speed, 10
     * battery, 11 tracking timestamp, 12 live tracking end. Changing one list requires changing
     * the other.
     */
    private List readTrackers(Stmt stmt) throws jsqlite.Exception {
        List trackers = new ArrayList();
        if (stmt != null) {
            try {
                while (stmt.step()) {
                    Tracker2 tracker = new Tracker2(stmt.column_string(0), stmt.column_string(1), stmt.column_string(2), stmt.column_string(3));
                    // Nullable numeric columns are tested with column(n) first, so a NULL leaves
                    // the Tracker2 field at its default instead of the zero a typed getter would
                    // give.
                    if (stmt.column(4) != null) {
                        tracker.timestamp = stmt.column_long(4);
                    }
                    if (stmt.column(5) != null) {
                        tracker.reportingInterval = stmt.column_int(5);
                    }
                    tracker.recordingRouteId = stmt.column_string(6);
                    // Only the latitude column is tested; trackers with no tracking_locations row
                    // get NULL for both coordinates from the outer join and are left without a
                    // location.
                    if (stmt.column(7) != null) {
                        double latitude = stmt.column_double(7);
                        double longitude = stmt.column_double(8);
                        tracker.location = new LatLng(latitude, longitude);
                    }
                    if (stmt.column(9) != null) {
                        tracker.speed = stmt.column_double(9);
                    }
                    if (stmt.column(10) != null) {
                        tracker.battery = stmt.column_int(10);
                    }
                    if (stmt.column(11) != null) {
                        tracker.trackingTimestamp = stmt.column_long(11);
                    }
                    if (stmt.column(12) != null) {
                        tracker.liveTrackingActiveUntil = stmt.column_long(12);
                    }
                    trackers.add(tracker);
                }
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Failed to read all trackers from DB, error: " + e.toString());
                // Rethrown after logging so callers such as getAllTrackersAsync can choose their
                // own fallback; trackers read before the failure are discarded with the local
                // list.
                throw e;
            }
        }
        return trackers;
    }

    /**
     * With a null id the statement returns every tracker not marked deleted; with an id it narrows
     * to that one. Returns null when preparing fails, which readTrackers treats as no rows.
     */
    private Stmt createTrackersStatement(String id) {
        Database db = getDatabase();
        Stmt stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("trackers.id, ");
            sql.append("trackers.name, ");
            sql.append("trackers.type, ");
            sql.append("trackers.mode, ");
            sql.append("trackers.timestamp, ");
            sql.append("trackers.setting_reporting_interval, ");
            sql.append("trackers.recording_route_id, ");
            sql.append("ST_Y(tracking_locations.location), ");
            sql.append("ST_X(tracking_locations.location), ");
            sql.append("tracking_locations.speed, ");
            sql.append("tracking_locations.battery, ");
            sql.append("tracking_locations.tracking_timestamp, ");
            sql.append("trackers.live_tracking_active_until");
            // The outer join keeps trackers that have never reported a location. The join is on
            // the shared id, so a tracker with several tracking_locations rows would appear once
            // per row.
            sql.append(" FROM trackers LEFT OUTER JOIN tracking_locations ON ");
            sql.append("trackers.id=tracking_locations.id");
            List<String> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            where.append("trackers");
            where.append(".");
            where.append("local_change");
            where.append(" IS NOT ?");
            // The filter uses IS NOT rather than != so rows whose local_change is NULL, meaning no
            // pending change, are kept; with != the comparison against NULL yields NULL and those
            // rows would be dropped.
            params.add(SyncState.deleted.name());
            if (id != null) {
                where.append(" AND ");
                where.append("trackers");
                where.append(".");
                where.append("id");
                where.append(" IS ?");
                params.add(id);
            }

            // The deleted filter is always appended, so this check is true on every call as
            // written.
            if (where.length() > 0) {
                sql.append(" WHERE ");
                sql.append(where.toString());
            }

            // Newest reports come first. SQLite orders NULL below every value, so with DESC the
            // trackers without a location row sort last.
            sql.append(" ORDER BY tracking_locations.tracking_timestamp DESC");
            stmt = db.prepare(sql.toString());
            // Placeholders are numbered from 1 in the order params were added: the deleted state
            // name first, then the id when one was given.
            int i = 1;
            for (String param : params) {
                stmt.bind(i, param);
                ++i;
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to create all annotations DB statement, error: " + e.toString());
        }
        return stmt;
    }

    /**
     * The builder fragments carry their own placeholders and values in the order they are
     * appended, so the SET value comes before the WHERE id. Tracker updates here leave
     * local_change untouched and request no sync.
     */
    public void setTrackerReportingInterval(String trackerId, Integer reportingInterval) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE trackers SET ");
        builder.appendInt("setting_reporting_interval = ?", reportingInterval);
        builder.appendString(" WHERE id = ?", trackerId);
        builder.executeUpdate();
    }

    /**
     * The name is always written, including null. The interval fragment starts with a comma so it
     * joins the name assignment, and a null interval leaves the stored value unchanged instead of
     * clearing it.
     */
    public void updateTracker(String trackerId, String name, Integer reportingInterval) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE trackers SET ");
        builder.appendString("name = ?", name);
        if (reportingInterval != null) {
            builder.appendInt(", setting_reporting_interval = ? ", reportingInterval);
        }
        builder.appendString(" WHERE id = ?", trackerId);
        builder.executeUpdate();
    }

    public void setTrackerMode(String trackerId, String mode) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE trackers SET ");
        builder.appendString("mode = ?", mode);
        builder.appendString(" WHERE id = ?", trackerId);
        builder.executeUpdate();
    }

    /**
     * The timestamp is stored in its string form; a null until passes null to the builder and
     * clears the column. readTrackers later reads it back with column_long.
     */
    public void setTrackerLiveTrackingUntil(String trackerId, Long until) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE trackers SET ");
        builder.appendString("live_tracking_active_until = ?", until != null ? until.toString() : null);
        builder.appendString(" WHERE id = ?", trackerId);
        builder.executeUpdate();
    }

    /**
     * A null routeId clears recording_route_id; readTrackers copies the column directly without a
     * null check.
     */
    public void setTrackerRecordingRoute(String trackerId, String routeId) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE trackers SET ");
        builder.appendString("recording_route_id = ?", routeId);
        builder.appendString(" WHERE id = ?", trackerId);
        builder.executeUpdate();
    }

    /**
     * Converts a WKB blob to GeoJSON inside SpatiaLite with six decimal places, then reads
     * coordinates as a flat list of positions, the shape a single line's GeoJSON has. Parse or
     * query failures are logged and whatever was collected so far is returned.
     */
    public ArrayList<LatLng> getRouteCoordinates(byte[] wkb) {
        ArrayList<LatLng> coordinates = new ArrayList<>();
        Database db = getDatabase();
        StringBuilder sql = new StringBuilder();
        // GeomFromWKB needs an SRID, so 4326 is supplied here to match the SRID used for stored
        // geometry.
        sql.append("SELECT AsGeoJSON(GeomFromWKB(?, 4326), 6)");
        Stmt stmt;
        try {
            stmt = db.prepare(sql.toString());
            stmt.bind(1, wkb);
            // No row from step leaves the list empty.
            if (stmt.step()) {
                String geoJsonTxt = stmt.column_string(0);
                JSONObject jsonObject = new JSONObject(geoJsonTxt);
                JSONArray coordinatesArr = (JSONArray) jsonObject.get("coordinates");
                for (int i = 0; i < coordinatesArr.length(); i++) {
                    JSONArray coordinate = coordinatesArr.getJSONArray(i);
                    // GeoJSON stores longitude first
                    coordinates.add(new LatLng(coordinate.getDouble(1), coordinate.getDouble(0)));
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coordinates;
    }

    //region Annotations
    public void deleteAnnotation(String id) {
        // Convenience entry that always asks for a sync after the delete; bulk callers use
        // deleteAnnotationById with false and request one sync at the end.
        deleteAnnotationById(id, true);
    }

    /**
     * Convenience entry that always requests a sync after inserting.
     */
    public void insertAnnotation(Annotation annotation) {
        insertAnnotationRow(annotation, true);
    }

    /**
     * Optional columns are appended in the same order to the column list, to the VALUES list and
     * to the bindings, so the three must stay aligned. Example: location and groupId set, geometry
     * and point properties null, gives 13 fixed markers, two inside MakePoint and one for
     * group_id, sixteen in all.
     */
    public void insertAnnotationRow(Annotation annotation, boolean requestSync) {
        Database db = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO annotations (");
            sql.append("id, ");
            sql.append("local_change, ");
            sql.append("name, ");
            sql.append("user_id, ");
            sql.append("created_timestamp, ");
            sql.append("modified_timestamp, ");
            sql.append("type, ");
            sql.append("keywords, ");
            sql.append("icon, ");
            sql.append("color, ");
            sql.append("address, ");
            sql.append("phone_number, ");
            sql.append("description");

            // Only non-null optional values get a column, so a missing location, geometry, point
            // properties or group falls back to the table default rather than being bound as NULL.
            if (annotation.location != null) {
                sql.append(", ");
                sql.append("location");
            }
            if (annotation.geometry != null) {
                sql.append(", ");
                sql.append("geometry");
            }
            if (annotation.geometryPointProperties != null) {
                sql.append(", ");
                sql.append("geometry_point_properties");
            }
            if (annotation.groupId != null) {
                sql.append(", ");
                sql.append("group_id");
            }
            // Thirteen markers, one per fixed column listed above.
            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");

            if (annotation.location != null) {
                // MakePoint takes X before Y, so the bindings below pass longitude before
                // latitude.
                sql.append(", MakePoint(?, ?, 4326)");
            }
            if (annotation.geometry != null) {
                // The geometry field holds GeoJSON text; it is parsed in SQL and tagged with SRID
                // 4326, as the registered column expects.
                sql.append(", SetSRID(GeomFromGeoJSON(?), 4326)");
            }
            if (annotation.geometryPointProperties != null) {
                sql.append(", ?");
            }
            if (annotation.groupId != null) {
                sql.append(", ?");
            }
            sql.append(")");

            int i = 1;
            Stmt stmt = db.prepare(sql.toString());
            stmt.bind(i, annotation.id);
            // A route saved before it has any geometry gets NULL local_change, so it is not
            // recorded as a pending change; every other annotation is marked created.
            // getRouteIdsMissingGeometry relies on such routes keeping a NULL local_change.
            String localChange = (annotation.isRoute() && annotation.geometry == null) ? null : SyncState.created.name();
            stmt.bind(++i, localChange);
            stmt.bind(++i, annotation.name);
            stmt.bind(++i, annotation.userId);
            stmt.bind(++i, annotation.createdTimestamp);
            stmt.bind(++i, annotation.modifiedTimestamp);
            stmt.bind(++i, annotation.type);
            stmt.bind(++i, annotation.keywords);
            stmt.bind(++i, annotation.icon);
            stmt.bind(++i, annotation.color);
            stmt.bind(++i, annotation.address);
            stmt.bind(++i, annotation.phoneNumber);
            stmt.bind(++i, annotation.description);

            if (annotation.location != null) {
                stmt.bind(++i, annotation.location.getLongitude());
                stmt.bind(++i, annotation.location.getLatitude());
            }
            if (annotation.geometry != null) {
                stmt.bind(++i, annotation.geometry);
            }
            if (annotation.geometryPointProperties != null) {
                stmt.bind(++i, annotation.geometryPointProperties);
            }
            if (annotation.groupId != null) {
                stmt.bind(++i, annotation.groupId);
            }

            stmt.step();
            stmt.close();
            // Collection links are rebuilt only after the insert succeeded; a failed insert skips
            // both this and the sync request.
            updateAnnotationCollections(annotation);
            // Callers that insert many rows pass false and request one sync themselves afterwards.
            if (requestSync) {
                requestSyncIfEnabled();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to write annotation to DB, error: " + e.toString());
        }
    }

    /**
     * Updates the row when one with this id exists, and inserts it otherwise.
     */
    public void saveAnnotation(Annotation annotation, boolean requestSync) {
        // Existence is checked with location not required, so an annotation without a location
        // still takes the update path. Rows marked deleted are not returned by that lookup, so
        // saving such an id takes the insert path.
        if (getAnnotation(annotation.id, false) != null) {
            updateAnnotation(annotation, requestSync);
        } else {
            insertAnnotationRow(annotation, requestSync);
        }
    }

    /**
     * Rewrites every editable column. group_id and snooze_until_timestamp are written as NULL when
     * absent on the object, while location, geometry and point properties are left unchanged when
     * null. The type column is not written. Returns true once the statement ran, false after a
     * logged failure.
     */
    public boolean updateAnnotation(Annotation annotation, boolean requestSync) {
        Database db = getDatabase();
            try {
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE annotations SET ");
                sql.append("local_change = ?,");
                sql.append("sync_status = ?,");
                sql.append("name = ?,");
                sql.append("user_id = ?,");
                sql.append("created_timestamp = ?,");
                sql.append("modified_timestamp = ?,");
                sql.append("keywords = ?,");
                sql.append("description = ?,");
                sql.append("address = ?,");
                sql.append("phone_number = ?,");
                sql.append("icon = ?,");
                sql.append("color = ?,");
                sql.append("snooze_until_timestamp = ?,");
                sql.append("group_id = ?");

                if (annotation.location != null) {
                    sql.append(", ");
                    sql.append("location = MakePoint(?, ?, 4326)");
                }
                if (annotation.geometry != null) {
                    sql.append(", ");
                    sql.append("geometry = SetSRID(GeomFromGeoJSON(?), 4326)");
                }
                if (annotation.geometryPointProperties != null) {
                    sql.append(", ");
                    sql.append("geometry_point_properties = ?");
                }
                sql.append(" WHERE id = ?");

                int i = 1;
                Stmt stmt = db.prepare(sql.toString());
                // Same rule as the insert: a route still lacking geometry keeps NULL local_change,
                // anything else is marked updated.
                String localChange = (annotation.isRoute() && annotation.geometry == null) ? null : SyncState.updated.name();
                stmt.bind(i, localChange);
                // Clearing sync_status together with setting local_change makes the row read as
                // unsynced in readAnnotation and getAnnotationsByIds.
                stmt.bind(++i, (String) null);
                stmt.bind(++i, annotation.name);
                stmt.bind(++i, annotation.userId);
                stmt.bind(++i, annotation.createdTimestamp);
                // The modified time comes from the device clock at save time, not from the
                // annotation object, so annotation.modifiedTimestamp is ignored here.
                stmt.bind(++i, System.currentTimeMillis());
                stmt.bind(++i, annotation.keywords);
                stmt.bind(++i, annotation.description);
                stmt.bind(++i, annotation.address);
                stmt.bind(++i, annotation.phoneNumber);
                stmt.bind(++i, annotation.icon);
                stmt.bind(++i, annotation.color);

                // NULL is bound explicitly when there is no snooze time because the SET list
                // always holds this placeholder; skipping the bind would shift every later
                // position.
                if (annotation.snoozeUntilTimestamp != null) {
                    stmt.bind(++i, annotation.snoozeUntilTimestamp.longValue());
                } else {
                    stmt.bind(++i, (String) null);
                }
                // Same fixed placeholder as the snooze column, so a null group clears group_id
                // instead of keeping the old one.
                if (annotation.groupId != null) {
                    stmt.bind(++i, annotation.groupId);
                } else {
                    stmt.bind(++i, (String) null);
                }

                // Longitude first, matching MakePoint's X, Y order in the SET clause.
                if (annotation.location != null) {
                    stmt.bind(++i, annotation.location.getLongitude());
                    stmt.bind(++i, annotation.location.getLatitude());
                }
                if (annotation.geometry != null) {
                    stmt.bind(++i, annotation.geometry);
                }
                if (annotation.geometryPointProperties != null) {
                    stmt.bind(++i, annotation.geometryPointProperties);
                }
                // The id is bound last because WHERE follows all the SET assignments, including
                // the optional ones.
                stmt.bind(++i, annotation.id);

                stmt.step();
                stmt.close();

                // Links are rebuilt from the new keywords, so a keyword removed from the
                // annotation also loses its link.
                updateAnnotationCollections(annotation);
                if (requestSync) {
                    requestSyncIfEnabled();
                }
                return true;
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Failed to write update to DB, error: " + e.toString());
            }
        return false;
    }

    public void updateAnnotationCollections(Annotation annotation) {
        // Every link for the annotation is removed first, so running this twice on the same
        // keywords gives the same links. Empty keywords end with no links at all.
        deleteCollectionLinks(annotation.id);
        if (TextUtils.isEmpty(annotation.keywords)) {
            return;
        }
        try {
            // Each keyword is a collection; missing collections are created on the fly
            JSONArray keywords = new JSONArray(annotation.keywords);
            // keywords must be a JSON array of strings. Malformed text raises JSONException after
            // the old links were already removed, so the annotation ends with no links and the
            // error is only printed.
            for (int i = 0; i < keywords.length(); i++) {
                String keyword = keywords.getString(i);
                if (!TextUtils.isEmpty(keyword)) {
                    // findStoredCollection is used rather than getCollectionByName because the
                    // latter finds only collections that still have a linked annotation, and this
                    // annotation's own links were just removed.
                    CollectionItem collection = findStoredCollection(keyword, annotation.groupId);
                    String collectionId;
                    // A keyword new to the group creates a collection with a random UUID.
                    // Collections are scoped by group, so the same keyword in two groups gives two
                    // collections.
                    if (collection == null) {
                        collectionId = UUID.randomUUID().toString();
                        insertCollection(collectionId, annotation.groupId, keyword);
                    } else {
                        collectionId = collection.id;
                    }
                    // Each array entry adds a link, so a keyword repeated in the array produces
                    // two links to the same collection.
                    insertCollectionLink(collectionId, annotation.id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one statement for the whole list. Example: ids [a, b] and visible true give INSERT OR
     * REPLACE INTO visible_annotations (annotation_id) VALUES (?),(?); hidden gives DELETE ... IN
     * (?,?). annotation_id is the primary key, so OR REPLACE makes already visible ids harmless.
     */
    public void setAnnotationsVisible(List<String> ids, boolean visible) {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        int i;
        if (visible) {
            // The column name is spliced in as a string constant; only the ids travel as bound
            // values.
            builder.appendSql("INSERT OR REPLACE INTO visible_annotations (" + "annotation_id" + ") VALUES ");
            for (i = 0; i < ids.size(); i++) {
                builder.appendString("(?)", ids.get(i));
                if (i < ids.size() - 1) {
                    builder.appendSql(",");
                }
            }
        } else {
            // The closing parenthesis is appended after the loop, so the statement is complete
            // only once every id has been added.
            builder.appendSql("DELETE FROM visible_annotations WHERE " + "annotation_id" + " IN (");
            for (i = 0; i < ids.size(); i++) {
                builder.appendString("?", ids.get(i));
                if (i < ids.size() - 1) {
                    builder.appendSql(",");
                }
            }
            builder.appendSql(")");
        }
        // The affected count is only logged; the broadcast below is sent whatever the count.
        int affected = builder.executeUpdate();
        Log.d(TAG, "Visibility set to " + visible + " for " + affected + " annotations.");
        // A local broadcast stays inside the app process; receivers listening for this action can
        // refresh their view of which annotations are shown.
        Intent shownAnnotationsUpdated = new Intent("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(shownAnnotationsUpdated);
    }

    public void setAnnotationVisible(String id, boolean visible) {
        setAnnotationsVisible(Collections.singletonList(id), visible);
    }

    /**
     * Returns a HashSet, so callers get no particular order; a failed query yields an empty set.
     */
    public Set getVisibleAnnotationIds() {
        Database db = getDatabase();
        Set<String> ids = new HashSet<>();
        Stmt stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("annotation_id");
            sql.append(" FROM visible_annotations");
            stmt = db.prepare(sql.toString());
            while (stmt.step()) {
                String id = stmt.column_string(0);
                ids.add(id);
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "getVisibleAnnotationIds failed, error: " + e.toString());
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return ids;
    }

    /**
     * A null or empty collection id targets annotations that have no collection link, through the
     * LEFT JOIN and IS NULL test. Unlike setAnnotationsVisible, no broadcast is sent, and
     * local_change is not checked, so rows marked deleted are included.
     */
    public void updateCollectionVisibility(String collectionId, boolean visible) {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        if (visible) {
            // The insert reads the matching ids straight from a SELECT, so no ids are read into
            // Java.
            builder.appendSql("INSERT OR REPLACE INTO visible_annotations ('annotation_id') SELECT a.id FROM annotations a LEFT JOIN collection_annotations AS ca ON ca.annotation_id = a.id WHERE ");
        } else {
            builder.appendSql("DELETE FROM visible_annotations WHERE annotation_id IN (SELECT a.id FROM annotations a LEFT JOIN collection_annotations AS ca ON ca.annotation_id = a.id WHERE ");
        }
        // Empty and null are handled alike; both select the unlinked annotations.
        if (collectionId == null || collectionId.isEmpty()) {
            builder.appendSql("ca.annotation_id IS NULL");
        } else {
            builder.appendString("ca.collection_id = ?", collectionId);
        }
        // Only the DELETE form opened a subquery parenthesis, so only it needs closing.
        if (!visible) {
            builder.appendSql(")");
        }
        int affected = builder.executeUpdate();
        Log.d(TAG, "updateAnnotationVisibilityForCollection " + collectionId + " : " + affected);
    }

    /**
     * Deletes every visibility row and broadcasts the same action as setAnnotationsVisible.
     */
    public void clearVisibleAnnotations() {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        builder.appendSql("DELETE FROM visible_annotations");
        builder.executeUpdate();
        Intent shownAnnotationsUpdated = new Intent("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(shownAnnotationsUpdated);
    }

    /**
     * bind with a position and no value binds SQL NULL, clearing the point. The row is not marked
     * as a local change and no sync is requested.
     */
    public void clearAnnotationLocation(String id) {
        Database db = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE annotations SET ");
            sql.append("location = ?");
            sql.append(" WHERE id = ?");
            Stmt stmt = db.prepare(sql.toString());
            // NULL goes into the location placeholder; position 2 is the id in WHERE.
            stmt.bind(1);
            stmt.bind(2, id);
            stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to clear annotation location " + e.toString());
        }
    }
    //endregion

    //region Legacy annotations
    public Stmt buildLegacyAnnotationQuery(Set ids, String type, ArrayList collections, String query, boolean optionalGroup, LatLng drawCenter, Double limitDistance, boolean orderByDistance, boolean includeSpatial, Long limit, QueryType queryType) {
        // Builds the older row layout with sent_to_service and no snooze or group columns,
        // matching readLegacyAnnotation. relinkCollectionAnnotations uses it during migration step
        // 3, before step 6 adds sync_status. Returns null when preparing fails; the caller closes
        // the statement.
        Database db = getDatabase();
        Stmt stmt = null;
        try {
            List params = new ArrayList();
            StringBuilder sql = new StringBuilder();
            // Count keeps every filter, so it counts exactly the rows a Select with the same
            // arguments would return.
            if (queryType == QueryType.Count) {
                sql.append("SELECT count(*)");
            } else {
                sql.append("SELECT ");
                sql.append("a.id, ");
                sql.append("a.sent_to_service, ");
                sql.append("a.local_change, ");
                sql.append("a.name, ");
                sql.append("a.user_id, ");
                sql.append("a.created_timestamp, ");
                sql.append("a.modified_timestamp, ");
                sql.append("a.type, ");
                sql.append("a.keywords, ");
                sql.append("a.icon, ");
                sql.append("a.color, ");
                sql.append("a.address, ");
                sql.append("a.phone_number, ");
                sql.append("a.description, ");
                sql.append("a.shared_with_team, ");
                sql.append("a.read_only, ");

                // includeSpatial inserts two extra columns before the coordinates, so
                // readLegacyAnnotation must be given the same flag as includeGeometry.
                if (includeSpatial) {
                    sql.append("AsGeoJSON(a.geometry, 6), ");
                    sql.append("a.geometry_point_properties, ");
                }

                // Latitude precedes longitude, Y before X, which the reader relies on.
                sql.append("ST_Y(a.location), ");
                sql.append("ST_X(a.location), ");
                sql.append("a.group_id");
            }
            sql.append(" FROM annotations AS a");

            // The join is added only when collections are filtered, so unfiltered queries return
            // one row per annotation.
            if (collections != null && collections.size() > 0) {
                sql.append(" LEFT JOIN collection_annotations AS c ON c.annotation_id=a.id");
            }
            sql.append(" WHERE ");

            // Tracks whether an OR group was opened, so the closing parenthesis and the AND before
            // the fixed filters are added only when something precedes them.
            boolean whereOpen = false;
            if (ids != null && !ids.isEmpty()) {
                whereOpen = true;
                sql.append("(");
                sql.append("(a.id in (");
                Iterator iter = ids.iterator();
                boolean first = true;
                while (iter.hasNext()) {
                    String id = (String) iter.next();
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("?");
                    params.add(id);
                }
                sql.append("))");
            }
            if (collections != null && collections.size() > 0) {
                if (ids != null && !ids.isEmpty()) {
                    sql.append(" OR ");
                } else {
                    sql.append("(");
                }
                whereOpen = true;
                sql.append("(");
                int i = 0;
                Iterator iter = collections.iterator();
                while (iter.hasNext()) {
                    String collection = (String) iter.next();
                    if (i > 0) {
                        sql.append(" OR ");
                    }
                    // An empty string stands for no collection and matches annotations without any
                    // link.
                    if (collection.equals("")) {
                        sql.append("c.annotation_id IS NULL");
                    } else {
                        sql.append("(c.collection_id = ?");
                        params.add(collection);
                        sql.append(" AND c.annotation_id = a.id)");
                    }
                    i++;
                }
                sql.append(")");
            } else {
                // With no collections given, optionalGroup here means requiring non-empty keywords
                // rather than any group filter; this builder has no group id parameter.
                if (optionalGroup) {
                    if (ids != null && !ids.isEmpty()) {
                        sql.append(" OR ");
                    } else {
                        sql.append("(");
                    }
                    whereOpen = true;
                    sql.append("(");
                    sql.append("(a.keywords IS NOT NULL AND a.keywords != '')");
                    sql.append(")");
                }
            }

            // Closes the OR group opened above, so ids, collections and keyword tests stay
            // together as one alternative before the fixed AND filters.
            if (whereOpen) {
                sql.append(")");
                sql.append(" AND ");
            }

            // Rows marked deleted and rows without a location are always excluded.
            sql.append("a.local_change IS NOT ? AND ");
            params.add(SyncState.deleted.name());
            sql.append("a.location IS NOT NULL");

            if (type != null) {
                sql.append(" AND ");
                sql.append("a.type = ?");
                params.add(type);
            }
            sql.append(" AND ");
            // These four types are always left out of annotation lists built here.
            sql.append("a.type NOT IN ('varasto', 'paaura', 'sahkolinja', 'kuvio')");
            // The search text is wrapped in % signs, so it matches anywhere in the name.
            if (!TextUtils.isEmpty(query)) {
                sql.append(" AND ");
                sql.append("a.name LIKE ? ");
                params.add("%" + query + "%");
            }

            // Appended only when the LIKE clause was added, directly after it, so the collation
            // applies to that pattern.
            if (!TextUtils.isEmpty(query)) {
                sql.append(" " + "COLLATE NOCASE"); // Make the query case-insensitive
            }

            if (drawCenter == null) {
                sql.append(" ORDER BY a.created_timestamp DESC"); // Descending order
            } else if (orderByDistance) {
                // With a center and orderByDistance, routes are ordered by distance to their line
                // and other types by distance to their point. The same WKT point is bound twice,
                // once per CASE branch. A center without orderByDistance leaves the rows
                // unordered.
                GeoPoint geoPoint = new GeoPoint(drawCenter.getLongitude(), drawCenter.getLatitude());
                sql.append(" ORDER BY CASE WHEN a.type='route' THEN " +
                        "ST_Distance(a.geometry, ST_GeomFromText(?, 4326)) ELSE " +
                        "ST_Distance(a.location, ST_GeomFromText(?, 4326)) END");
                params.add(GeometryUtils.toWkt(geoPoint, 0));
                params.add(GeometryUtils.toWkt(geoPoint, 0));
            }

            // limit is a Long, so the appended text is digits only; it is placed after ORDER BY as
            // SQL requires.
            if (limit != null) {
                sql.append(" LIMIT " + limit);
            }

            stmt = db.prepare(sql.toString());
            // Every parameter is bound as a string, including the WKT and the deleted state name.
            for (int i = 1; i <= params.size(); i++) {
                stmt.bind(i, (String) params.get(i - 1));
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to read annotation from DB, error: " + e.toString());
        }
        return stmt;
    }

    /**
     * Runs through exec with a callback rather than a prepared statement. The ids are written into
     * the SQL as quoted literals, and columns are read by name through RowValues, so column order
     * does not matter here. Rows marked deleted are excluded.
     */
    public List<Annotation> getAnnotationsByIds(Collection ids, boolean requireLocation) {
        Database db = getDatabase();
        final List<Annotation> annotations = new ArrayList<Annotation>();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("id, ");
            sql.append("sync_status, ");
            sql.append("local_change, ");
            sql.append("name, ");
            sql.append("user_id, ");
            sql.append("created_timestamp, ");
            sql.append("modified_timestamp, ");
            sql.append("type, ");
            sql.append("keywords, ");
            sql.append("icon, ");
            sql.append("color, ");
            sql.append("address, ");
            sql.append("phone_number, ");
            sql.append("description, ");
            sql.append("shared_with_team, ");
            sql.append("read_only, ");
            sql.append("snooze_until_timestamp, ");
            sql.append("AsGeoJSON(geometry, 6) as geom, ");
            sql.append("geometry_point_properties, ");
            sql.append("ST_Y(location) as lat, ");
            sql.append("ST_X(location) as lon,");
            sql.append("group_id");
            sql.append(" FROM annotations WHERE id in (");
            Iterator iter = ids.iterator();
            boolean first = true;
            while (iter.hasNext()) {
                String id = (String) iter.next();
                if (!first) {
                    sql.append(",");
                } else {
                    first = false;
                }
                // sqlEscapeString wraps each id in single quotes and doubles any single quote
                // inside it, so an id such as o'x becomes 'o''x'.
                sql.append(DatabaseUtils.sqlEscapeString(id));
            }
            sql.append(")");
            sql.append(" AND ");
            // With requireLocation, rows lacking a location are filtered in SQL; the callback also
            // drops rows whose coordinates read as zero.
            if (requireLocation) {
                sql.append("location");
                sql.append(" IS NOT NULL AND ");
            }
            // The state name is written as a literal instead of a bound value because exec takes
            // plain SQL text here.
            sql.append("local_change IS NOT '" + SyncState.deleted.name() + "'");
            // Matching is case-insensitive, since the annotations table created in step 3 declares
            // id with COLLATE NOCASE.
            db.exec(sql.toString(), new Callback() {
                RowValues rowValues;

                // columns arrives before the first row, so rowValues holds the header mapping by
                // the time newrow reads names.
                @Override
                public void columns(String[] coldata) {
                    rowValues = new RowValues(coldata);
                }

                @Override
                public void types(String[] types) {
                }

                // Returning false tells exec to continue with the next row; returning true would
                // stop the query early.
                @Override
                public boolean newrow(String[] rowdata) {
                    Annotation annotation = new Annotation(rowValues.getString("id", rowdata));
                    String syncStatus = rowValues.getString("sync_status", rowdata);
                    String localChange = rowValues.getString("local_change", rowdata);
                    // An annotation counts as synced only when it has neither a pending server
                    // status nor a local change.
                    annotation.synced = (syncStatus == null && localChange == null);
                    annotation.name = rowValues.getString("name", rowdata);
                    annotation.userId = rowValues.getString("user_id", rowdata);
                    // Timestamps default to 0 when the column is empty, while the snooze time
                    // below defaults to null so that having no snooze stays distinguishable.
                    annotation.createdTimestamp = rowValues.getLong("created_timestamp", rowdata, 0L);
                    annotation.modifiedTimestamp = rowValues.getLong("modified_timestamp", rowdata, 0L);
                    annotation.type = rowValues.getString("type", rowdata);
                    annotation.keywords = rowValues.getString("keywords", rowdata);
                    annotation.icon = rowValues.getString("icon", rowdata);
                    annotation.color = rowValues.getString("color", rowdata);
                    annotation.address = rowValues.getString("address", rowdata);
                    annotation.phoneNumber = rowValues.getString("phone_number", rowdata);
                    annotation.description = rowValues.getString("description", rowdata);
                    annotation.sharedWithTeam = rowValues.getInt("shared_with_team", rowdata) == 1;
                    annotation.readOnly = rowValues.getInt("read_only", rowdata) == 1;
                    // Stays null when the column is empty, keeping an unset snooze distinct from
                    // time zero.
                    annotation.snoozeUntilTimestamp = rowValues.getLong("snooze_until_timestamp", rowdata, null);

                    annotation.geometry = rowValues.getString("geom", rowdata);
                    annotation.geometryPointProperties = rowValues.getString("geometry_point_properties", rowdata);

                    double latitude = rowValues.getDouble("lat", rowdata);
                    double longitude = rowValues.getDouble("lon", rowdata);
                    // A location of exactly latitude 0 and longitude 0 is treated as no location.
                    // Example: with requireLocation false, such a row is still returned but
                    // without a LatLng.
                    if (latitude == 0 && longitude == 0) {
                        if (requireLocation) {
                            return false;
                        }
                    } else {
                        annotation.location = new LatLng(latitude, longitude);
                    }
                    annotation.groupId = rowValues.getString("group_id", rowdata);
                    annotations.add(annotation);
                    // False continues the iteration, so the result can hold every requested id.
                    return false;
                }
            });
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to read annotation from DB, error: " + e.toString());
        }
        return annotations;
    }

    /**
     * Wraps a single collection in a list and runs the annotation query with the group filter on,
     * so a null groupId returns only ungrouped annotations. includeGeometry decides whether the
     * geometry columns are selected and read. With no draw center, rows come newest first.
     */
    public List<Annotation> getAnnotations(String type, String collection, String query, String groupId, boolean includeGeometry, Long limit) {
        List<Annotation> annotations = null;

        // A null collection leaves the list null, so buildAnnotationQuery adds no collection
        // filter at all; an empty string instead selects annotations without collections.
        ArrayList collections = null;
        if (collection != null) {
            collections = new ArrayList<>();
            collections.add(collection);
        }
        Log.d("Testi", "getAnnotations");
        try {
            // Arguments in order: ids none, the type, collection list, search text, group filter
            // on, groupId, keyword filter off, no vertices, no center, no distance,
            // includeGeometry as includeSpatial, the limit, a row Select, and no visibility join.
            Stmt stmt = buildAnnotationQuery(null, type, collections, query, true, groupId, false, null, null, null, includeGeometry, limit, QueryType.Select, false);
            annotations = readAnnotationsWithGeometry(stmt, false, includeGeometry);
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotations;
    }

    /**
     * Returns only visible annotations that have a location. The optional-group flag is passed as
     * false, so groupId has no effect. vertices form the shape used to clip geometry and to
     * prefilter by bounding box, and drawCenter orders rows by distance.
     */
    public List<Annotation> getNearbyAnnotations(String type, ArrayList collections, String query, String groupId, ArrayList vertices, LatLng drawCenter, Double limitDistance, Long limit) {
        List<Annotation> annotations = new ArrayList<>();
        try {
            // Because drawCenter is passed, the geometry column comes back as WKT text rather than
            // GeoJSON, so annotation.geometry holds WKT for these results.
            Stmt stmt = buildAnnotationQuery(null, type, collections, query, false, groupId, false, vertices, drawCenter, limitDistance, true, limit, QueryType.Select, true);
            annotations = readAnnotations(stmt, true);
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotations;
    }

    /**
     * Tries names until one is unused. Example: with the base name and #2 already taken, index 0
     * tries the base name, index 1 tries #2, and index 2 returns #3; there is never a #1.
     */
    public String generateTrackerName() {
        String generatedName = null;
        int index = 0;
        while (generatedName == null) {
            String candidate = "Paikannin";
            // Suffixes start at #2 because index 0 already stands for the bare name.
            if (index > 0) {
                candidate += " #" + (index + 1);
            }
            if (!trackerNameExists(candidate)) {
                generatedName = candidate;
                break;
            }
            index += 1;
        }
        return generatedName;
    }

    /**
     * Exact, case-sensitive comparison with =. Rows marked deleted still count as taken. A query
     * failure reports false, which ends generateTrackerName's loop.
     */
    public boolean trackerNameExists(String name) {
        if (name == null) {
            return false;
        }
        Database db = getDatabase();
        boolean exists = false;
        // The query stops after the first step, since one matching row is enough to answer.
        String sql = "SELECT id FROM trackers WHERE name=?;";
        try {
            Stmt stmt = db.prepare(sql);
            stmt.bind(1, name);
            exists = stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * includeLocation is passed as requireLocation, so true returns null for an annotation without
     * a location, while false returns it with a null location.
     */
    public Annotation getAnnotation(String id, boolean includeLocation) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        List list = getAnnotationsByIds(ids, includeLocation);
        if (!list.isEmpty()) {
            return (Annotation)list.get(0);
        }
        return null;
    }

    /**
     * Closes the connection, deletes the file and reopens it. The open uses only the read-write
     * flag, so the new file has to come from openDatabase's asset copy. The context argument, not
     * the stored field, locates the file.
     */
    public void resetDatabase(Context context) {
        synchronized (this) {
            try {
                // getDatabase opens the database first if it was not yet open, so a reset on a
                // fresh instance opens and closes once before deleting.
                getDatabase().close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
            File dbFile = AppFolders.getSyncDbFile(context);
            dbFile.delete();

            // Cleared before reopening so getDatabase cannot hand out the closed handle if
            // openDatabase fails.
            database = null;
            openDatabase();
        }
    }

    /**
     * Counts every annotation not marked deleted, including untouched rows whose local_change is
     * NULL. The builder statement is stepped once because COUNT always yields a single row.
     */
    public long countUnsyncedAnnotations() {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        builder.appendSql("SELECT COUNT(*) FROM ");
        builder.appendSql("annotations");
        builder.appendSql(" WHERE ");
        builder.appendSql("local_change");
        // IS NOT keeps rows with NULL local_change, the same rule as the other deleted filters.
        builder.appendString(" IS NOT ?", SyncState.deleted.name());
        Stmt stmt = builder.prepareStatement();
        long total = 0;
        try {
            if (stmt.step()) {
                total = stmt.column_long(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Always reads the geometry columns, so it must be used only with statements built with
     * includeSpatial true.
     */
    private List<Annotation> readAnnotations(Stmt stmt, boolean requireLocation) {
        return readAnnotationsWithGeometry(stmt, requireLocation, true);
    }

    /**
     * A null statement, which builders return on failure, gives an empty list. Step failures stop
     * the loop but keep the rows read so far.
     */
    private List<Annotation> readAnnotationsWithGeometry(Stmt stmt, boolean requireLocation, boolean includeGeometry) {
        List<Annotation> annotations = new ArrayList<>();
        if (stmt == null) {
            return annotations;
        }
        try {
            while (stmt.step()) {
                // readAnnotation returns null when a location is required but missing, and such
                // rows are skipped.
                Annotation annotation = readAnnotation(stmt, requireLocation, includeGeometry);
                if (annotation != null) {
                    annotations.add(annotation);
                }
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotations;
    }

    /**
     * Takes a route's GeoJSON, closes its first line into a ring, finds the centroid longitude and
     * measures the polygon area after reprojecting into the ETRS zone at that longitude. A null
     * route returns NaN; query or JSON failures return 0.0.
     */
    public double calculateRouteArea(String route) {
        // NaN rather than 0.0 lets callers tell a missing route apart from a failure.
        if (route == null) {
            return Double.NaN;
        }
        String sql;
        try {
            // Close the line into a ring so it can be turned into a polygon
            JSONObject json = new JSONObject(route);
            // Only the first line of the multi-line geometry is kept. Example: coordinates
            // [[[24,60],[25,60],[25,61]]] end up as [[[24,60],[25,60],[25,61],[24,60]]], the same
            // nesting with the closing point added and any later lines gone.
            JSONArray coordinates = json.getJSONArray("coordinates").getJSONArray(0);
            JSONArray firstPoint = coordinates.getJSONArray(0);
            // The array read from json is modified in place, so appending the first point also
            // changes the object that is serialised below.
            coordinates.put(firstPoint);
            JSONArray wrapper = new JSONArray();
            wrapper.put(coordinates);
            json.put("coordinates", wrapper);
            // The centroid is computed in degrees; only its longitude is used, to pick the
            // projection zone.
            sql = "SELECT X(Centroid(MakePolygon(SetSRID(GeomFromGeoJSON(?), 4326)))) as centroid_lon";
            StatementBuilder builder = new StatementBuilder(getDatabase());
            builder.appendString(sql, json.toString());
            Stmt stmt = builder.prepareStatement();
            double centroidLongitude = 0.0;
            if (stmt.step()) {
                centroidLongitude = stmt.column_double(0);
            }
            stmt.close();
            // The centroid longitude selects the ETRS zone, and the SRID is 50000 plus the zone, as
            // buildEtrsSridInsert registers it. The second query reprojects into that zone before
            // measuring, so the area is in metres rather than degrees.
            int etrsProjection = 50000 + CoordinateUtils.zoneForLongitude(centroidLongitude);
            sql = "SELECT Area(MakePolygon(Transform(SetSRID(GeomFromGeoJSON(?), 4326), " + etrsProjection + "))) as area";
            builder = new StatementBuilder(getDatabase());
            builder.appendString(sql, json.toString());
            stmt = builder.prepareStatement();
            double result = 0.0;
            if (stmt.step()) {
                result = stmt.column_double(0);
            }
            stmt.close();
            // The area is in the square units of the chosen zone projection, which
            // buildEtrsSridInsert sets to metres.
            return result;
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get route area, error: " + e.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get route area, error: " + e.toString());
        }
        // Reached only after a caught exception.
        return 0.0;
    }

    /**
     * Reprojects the GeoJSON geometry into SRID 3067 and measures it there, so the length is in
     * that projection's units. A failure returns 0.0.
     */
    public double calculateRouteLength(String route) {
        // The GeoJSON carries no SRID, so SetSRID must tag it 4326 before Transform can reproject
        // it.
        String sql = "SELECT GLength(Transform(SetSRID(GeomFromGeoJSON(?), 4326), 3067)) as length";
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendString(sql, route);
        Stmt stmt = builder.prepareStatement();
        double result = 0.0;
        try {
            if (stmt.step()) {
                result = stmt.column_double(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get route area, error: " + e.toString());
        }
        return result;
    }

    /**
     * Returns the stored point properties parsed as a JSON array. null means no such row, an empty
     * column or text that did not parse.
     */
    public JSONArray getRoutePointProperties(String id) {
        Database db = getDatabase();
        JSONArray json = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT geometry_point_properties from annotations where id=?");
            Stmt stmt = db.prepare(sql.toString());
            stmt.bind(1, id);
            if (stmt.step()) {
                String legacy = stmt.column_string(0);
                if (legacy != null) {
                    json = new JSONArray(legacy);
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed get route point properties, error: " + e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the geometry as WKB, the form getRouteCoordinates accepts; null when the row or
     * geometry is missing or the query fails.
     */
    public byte[] getRouteWkb(String id) {
        Database db = getDatabase();
        byte[] wkb = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT AsBinary(geometry) from annotations where id=?");
            Stmt stmt = db.prepare(sql.toString());
            stmt.bind(1, id);
            if (stmt.step()) {
                wkb = stmt.column_bytes(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed get route wkb, error: " + e.toString());
        }
        return wkb;
    }

    /**
     * Appends one point to the end of the route's first line and writes it back as a multi-line
     * geometry. The row's local_change and modified time are not changed, and no sync is
     * requested.
     */
    public void appendRoutePoint(String id, LatLng point) {
        Database db = getDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE annotations set ");
            // GeometryN extracts the first line from the stored multi geometry and CastToMulti
            // wraps the result again, so the column keeps the MULTILINESTRING type it was
            // registered with.
            sql.append("geometry = CastToMulti(AddPoint(GeometryN(geometry, 1), MakePoint(?, ?, 4326)))");
            sql.append(" where id=?");

            Stmt stmt = db.prepare(sql.toString());
            // Longitude first, as MakePoint expects X then Y.
            stmt.bind(1, point.getLongitude());
            stmt.bind(2, point.getLatitude());
            stmt.bind(3, id);
            stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to append point to annotation, error: " + e.toString());
        }
    }

    /**
     * Finds group routes that still lack geometry, have no pending local change, and were created
     * exactly at syncStartTimestamp. These match the insert rule that leaves local_change NULL for
     * routes saved without geometry.
     */
    public List<String> getRouteIdsMissingGeometry(long syncStartTimestamp) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("SELECT id FROM annotations");
        builder.appendSql(" WHERE group_id IS NOT NULL");
        builder.appendSql(" AND type IS 'route'");
        builder.appendSql(" AND geometry IS NULL");
        builder.appendSql(" AND local_change IS NULL");
        // The timestamp is written into the SQL as a number and compared with IS, so only an exact
        // match selects a row.
        builder.appendSql(" AND created_timestamp IS " + syncStartTimestamp);
        List<String> annotationIds = new ArrayList<>();
        Stmt stmt = builder.prepareStatement();
        try {
            while (stmt.step()) {
                String id = stmt.column_string(0);
                annotationIds.add(id);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotationIds;
    }

    /**
     * Reads the row layout of buildLegacyAnnotationQuery. The includeGeometry flag must equal the
     * includeSpatial flag the statement was built with, otherwise every later column shifts by
     * two.
     */
    public Annotation readLegacyAnnotation(Stmt stmt, boolean requireLocation, boolean includeGeometry) {
        Annotation annotation = null;
        try {
            int i = 0;
            annotation = new Annotation(stmt.column_string(i++));
            // sent_to_service equal to 1 marks the row as synced on its own, without regard to
            // local_change.
            boolean sentToService = stmt.column_int(i++) == 1;
            String localChange = stmt.column_string(i++);
            // Synced when the server has it or when nothing is pending, an OR where readAnnotation
            // uses an AND of two NULL checks.
            annotation.synced = (sentToService || localChange == null);
            annotation.name = stmt.column_string(i++);
            annotation.userId = stmt.column_string(i++);
            annotation.createdTimestamp = stmt.column_long(i++);
            annotation.modifiedTimestamp = stmt.column_long(i++);
            annotation.type = stmt.column_string(i++);
            annotation.keywords = stmt.column_string(i++);
            annotation.icon = stmt.column_string(i++);
            annotation.color = stmt.column_string(i++);
            annotation.address = stmt.column_string(i++);
            annotation.phoneNumber = stmt.column_string(i++);
            annotation.description = stmt.column_string(i++);
            annotation.sharedWithTeam = stmt.column_int(i++) == 1;
            annotation.readOnly = stmt.column_int(i++) == 1;

            // The two geometry columns are present only when the query selected them.
            if (includeGeometry) {
                annotation.geometry = stmt.column_string(i++);
                annotation.geometryPointProperties = stmt.column_string(i++);
            }

            // The longitude column tells whether a location is stored
            if (stmt.column(i + 1) != null) {
                double latitude = stmt.column_double(i++);
                double longitude = stmt.column_double(i++);
                annotation.location = new LatLng(latitude, longitude);
            } else {
                if (requireLocation) {
                    return null;
                }
            }
            annotation.groupId = stmt.column_string(i++);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotation;
    }

    /**
     * Reads buildAnnotationQuery's Select layout: 0 to 15 fixed columns, 16 snooze, 17 group, then
     * geometry and point properties when included, then latitude and longitude. Example: with
     * geometry included latitude is column 20 and longitude 21, without it 18 and 19.
     */
    public Annotation readAnnotation(Stmt stmt, boolean requireLocation, boolean includeGeometry) {
        Annotation annotation = null;
        try {
            int i = 0;
            annotation = new Annotation(stmt.column_string(i++));
            String syncStatus = stmt.column_string(i++);
            String localChange = stmt.column_string(i++);
            // Synced only when neither a server status nor a local change is pending.
            annotation.synced = (syncStatus == null && localChange == null);
            annotation.name = stmt.column_string(i++);
            annotation.userId = stmt.column_string(i++);
            annotation.createdTimestamp = stmt.column_long(i++);
            annotation.modifiedTimestamp = stmt.column_long(i++);
            annotation.type = stmt.column_string(i++);
            annotation.keywords = stmt.column_string(i++);
            annotation.icon = stmt.column_string(i++);
            annotation.color = stmt.column_string(i++);
            annotation.address = stmt.column_string(i++);
            annotation.phoneNumber = stmt.column_string(i++);
            annotation.description = stmt.column_string(i++);
            annotation.sharedWithTeam = stmt.column_int(i++) == 1;
            annotation.readOnly = stmt.column_int(i++) == 1;

            // The index is advanced outside the null check so skipping a NULL snooze or group
            // keeps later positions aligned.
            if (stmt.column(i) != null) {
                annotation.snoozeUntilTimestamp = stmt.column_long(i);
            }
            i++;
            if (stmt.column(i) != null) {
                annotation.groupId = stmt.column_string(i);
            }
            i++;
            // Must match the includeSpatial flag used to build the statement, or the coordinates
            // are read from the wrong columns.
            if (includeGeometry) {
                annotation.geometry = stmt.column_string(i++);
                annotation.geometryPointProperties = stmt.column_string(i++);
            }
            // The longitude column tells whether a location is stored
            if (stmt.column(i + 1) != null) {
                double latitude = stmt.column_double(i++);
                double longitude = stmt.column_double(i++);
                annotation.location = new LatLng(latitude, longitude);
            } else {
                // Returning null lets readAnnotationsWithGeometry skip the row; the partly filled
                // object is discarded.
                if (requireLocation) {
                    return null;
                }
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return annotation;
    }
    //endregion

    //region Collections
    public void insertCollection(String id, String groupId, String name) {
        // Inserts a collection with no local_change set; a null groupId stores an ungrouped
        // collection, which findStoredCollection later matches with IS.
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("INSERT INTO collections(");
        builder.appendSql("id, ");
        builder.appendSql("group_id, ");
        builder.appendSql("name");
        builder.appendString(") VALUES (?,", id);
        builder.appendString("?, ", groupId);
        builder.appendString("?) ", name);
        builder.executeUpdate();
    }

    /**
     * Each link gets its own random UUID as id. No duplicate check is made, so the same pair
     * inserted twice gives two link rows.
     */
    public void insertCollectionLink(String collectionId, String annotationId) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("INSERT INTO collection_annotations (");
        builder.appendSql("id, ");
        builder.appendSql("annotation_id, ");
        builder.appendSql("collection_id");
        // The UUID fills the first placeholder, so annotationId and collectionId follow in column
        // order.
        builder.appendString(") VALUES (?,", UUID.randomUUID().toString());
        builder.appendString("?,", annotationId);
        builder.appendString("?) ", collectionId);
        builder.executeUpdate();
    }

    /**
     * Removes every link of the annotation outright rather than marking them deleted.
     */
    public void deleteCollectionLinks(String annotationId) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("DELETE FROM ");
        builder.appendSql("collection_annotations");
        builder.appendSql(" WHERE ");
        builder.appendSql("annotation_id");
        builder.appendString(" = ?", annotationId);
        builder.executeUpdate();
    }

    /**
     * Reads only columns 0 and 1 as id and name, which fits both createCollectionsStatement and
     * findStoredCollection. createCollectionsStatement yields one row per collection and
     * annotation type, so a collection holding both places and routes appears twice.
     */
    public List<CollectionItem> readCollectionsFromStatement(Stmt stmt) {
        List<CollectionItem> collections = new ArrayList<>();
        if (stmt != null) {
            try {
                while (stmt.step()) {
                    CollectionItem collection = new CollectionItem();
                    collection.id = stmt.column_string(0);
                    collection.name = stmt.column_string(1);
                    collections.add(collection);
                }
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "getAllCollectionsFromStatement failed, error: " + e.toString());
            }
        }
        return collections;
    }

    //endregion

    public void setUserIdForUnsetAnnotations(String userId) {
        // Assigns the user id to every annotation whose user_id is NULL, marks them updated and
        // clears sync_status. A sync is requested only when at least one row changed.
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("UPDATE annotations SET ");
        builder.appendString("user_id = ?,", userId);
        builder.appendString("local_change = ?,", SyncState.updated.name());
        // sync_status is cleared together with setting local_change, so the rows read as unsynced.
        builder.appendString("sync_status = ?", null);
        builder.appendSql(" WHERE ");
        builder.appendSql("user_id IS NULL");
        int count = builder.executeUpdate();
        // executeUpdate's count decides whether a sync is worth requesting.
        if (count < 1) {
            Log.d(TAG, "No annotations found to set user ID.");
        } else {
            Log.d(TAG, "UserID " + userId + " set for " + count + " items.");
            requestSyncIfEnabled();
        }
    }

    /**
     * Decides between a soft and a hard delete. A row with a sync_status or a server timestamp is
     * treated as known to the server; other rows are removed outright. A sync is requested only
     * when requestSync is true and a row changed.
     */
    public void deleteAnnotationById(String id, boolean requestSync) {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        builder.appendSql("SELECT COUNT(*) FROM ");
        builder.appendSql("annotations");
        builder.appendSql(" WHERE ");
        // The id and the condition share one fragment, and the parenthesis opened here is closed
        // by the timestamp condition two lines below.
        builder.appendString("id = ? AND (", id);
        builder.appendSql("sync_status IS NOT NULL OR ");
        builder.appendSql("timestamp IS NOT NULL)");
        boolean isSynchronized = false;
        Stmt stmt = builder.prepareStatement();
        try {
            // COUNT(*) always returns exactly one row, so column 0 is read straight after step.
            stmt.step();
            long total = stmt.column_long(0);
            isSynchronized = total > 0;
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to check synchronized status.");
            e.printStackTrace();
            // When the check fails nothing is deleted, since a wrong guess would either lose the
            // server-side delete or leave a row behind.
            return;
        }
        builder = new StatementBuilder(db);
        // Rows known to the server are only marked deleted so the deletion can be synced
        if (isSynchronized) {
            Log.d(TAG, "Deleting synchronized annotation: " + id);
            builder.appendSql("UPDATE annotations SET ");
            builder.appendString("local_change = ?,", SyncState.deleted.name());
            builder.appendString("sync_status = ?", null);
            builder.appendSql(" WHERE ");
            builder.appendSql("id");
            builder.appendString(" = ?", id);
        } else {
            Log.d(TAG, "Deleting local annotation: " + id);
            builder.appendSql("DELETE FROM ");
            builder.appendSql("annotations");
            builder.appendString(" WHERE id = ?", id);
        }
        // The count is 0 when no row had this id, which also suppresses the sync request below.
        int count = builder.executeUpdate();
        if (requestSync && count > 0) {
            requestSyncIfEnabled();
        }
    }

    /**
     * Removes the group row outright; annotations and collections that carry its id are left as
     * they are.
     */
    public void deleteLocalGroup(String id) {
        Log.d(TAG, "Deleting local group: " + id);
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("DELETE FROM ");
        builder.appendSql("groups");
        builder.appendString(" WHERE id = ?", id);
        builder.executeUpdate();
    }

    /**
     * Turns the literal text None in collections.group_id into NULL so the IS NULL filters used
     * for ungrouped collections match those rows. Errors are thrown to the caller instead of
     * logged.
     */
    public void clearNoneGroupIds() throws jsqlite.Exception {
        Database db = getDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE collections SET group_id=null where group_id='None'");
        Stmt stmt = db.prepare(sql.toString());
        stmt.step();
        stmt.close();
    }

    /**
     * Runs one DELETE per id, each through a fresh builder; an empty collection deletes nothing.
     */
    public void deleteTrackers(Collection trackerIds) {
        Iterator iter = trackerIds.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            StatementBuilder builder = new StatementBuilder(getDatabase());
            Log.d(TAG, "Deleting tracker: " + id);
            builder.appendSql("DELETE FROM ");
            builder.appendSql("trackers");
            builder.appendString(" WHERE id = ?", id);
            builder.executeUpdate();
        }
    }

    /**
     * Selects ids with the same filters as the annotation list, including the group filter, then
     * deletes each one with its own sync request suppressed and asks for a single sync at the end
     * if any row was visited.
     */
    public void deleteAnnotationsInCollections(String type, ArrayList collections, String query, String groupId) {
        // includeSpatial is false here, and only column 0, the id, is read from each row.
        Stmt stmt = buildAnnotationQuery(null, type, collections, query, true, groupId, false, null, null, null, false, null, QueryType.Select, false);
        boolean requestSync = false;
        try {
            while (stmt.step()) {
                String id = stmt.column_string(0);
                // Each call may soft-delete or hard-delete depending on whether the row was
                // already synced.
                deleteAnnotationById(id, false);
                requestSync = true;
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
            // requestSync is set per row visited, not per row actually changed, so one visited row
            // is enough to ask for a sync.
            if (requestSync) {
                requestSyncIfEnabled();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a single collection in a list; null means no collection filter and an empty string
     * means annotations without a collection.
     */
    public void deleteMatchingAnnotations(String type, String collection, String query, String groupId) {
        ArrayList collections = null;
        if (collection != null) {
            collections = new ArrayList<>();
            collections.add(collection);
        }
        deleteAnnotationsInCollections(type, collections, query, groupId);
    }

    /**
     * Summarises the annotations that have no collection link. The result is a single CollectionSummary
     * with a null id and an empty name. It stays null when no rows match.
     */
    public CollectionSummary getCollectionSummary(String query, String groupId) {
        // Rows are grouped by annotation type, and the summary object is created on the first row,
        // so an empty result returns null.
        Database db = getDatabase();
        CollectionSummary collection = null;
        try {
            StringBuilder sql = new StringBuilder();
            // COUNT of a column skips NULLs, so COUNT(av.annotation_id) counts only annotations
            // with a visibility row while count(a.id) counts all of them.
            sql.append("SELECT count(a.id) as count, COUNT(av.annotation_id) AS visible_count, a.type FROM annotations a ");
            sql.append("LEFT JOIN collection_annotations ca ON ca.annotation_id = a.id ");
            sql.append("LEFT JOIN collections ON collections.id = ca.collection_id ");
            sql.append("LEFT JOIN visible_annotations av on av.annotation_id = a.id  ");

            List<String> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            where.append("ca.annotation_id IS NULL AND ");
            where.append("collections.local_change IS NOT ?");
            // For annotations with no link the joined collection columns are NULL, and NULL IS NOT
            // the deleted name is true, so the deleted filter lets them through.
            params.add(SyncState.deleted.name());
            // Unlike createCollectionsStatement, the group test here is on the annotation's
            // group_id, since unlinked annotations have no collection to carry one.
            if (groupId == null) {
                where.append(" AND ");
                where.append("a.group_id IS NULL");
            } else {
                where.append(" AND ");
                where.append("a.group_id IS ?");
                params.add(groupId);
            }
            // The search applies to the joined collection name, which is NULL for unlinked
            // annotations.
            if (!TextUtils.isEmpty(query)) {
                where.append(" AND ");
                where.append("collections.name LIKE ?");
                params.add("%" + query + "%");
            }
            if (where.length() > 0) {
                sql.append(" WHERE ");
                sql.append(where.toString());
            }

            if (!TextUtils.isEmpty(query)) {
                sql.append(" " + "COLLATE NOCASE"); // Make the query case-insensitive
            }

            // One row per annotation type.
            sql.append(" GROUP BY a.type");

            Stmt stmt = db.prepare(sql.toString());
            int i = 1;
            for (String param : params) {
                stmt.bind(i, param);
                ++i;
            }
            // Only the place and route rows are stored; other types are ignored. Example: rows
            // place 3 with 1 visible and route 2 with 2 visible give placeCount 3, routeCount 2
            // and visibleCount 3.
            while (stmt.step()) {
                // The summary has a null id and an empty name, the same marker the annotation
                // builders use for no collection.
                if (collection == null) {
                    collection = new CollectionSummary(null, "", 0L, 0L, 0L);
                }
                Long count = stmt.column_long(0);
                long visible = stmt.column_long(1);
                String type = stmt.column_string(2);
                // The visible count is summed across both types, while the two type counts are set
                // from their own rows.
                if (type.equals("place")) {
                    collection.placeCount = count;
                    collection.visibleCount = collection.visibleCount + visible;
                } else if (type.equals("route")) {
                    collection.routeCount = count;
                    collection.visibleCount = collection.visibleCount + visible;
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to create all annotations DB statement, error: " + e.toString());
        }
        return collection;
    }

    /**
     * Merges the per-type rows of createCollectionsStatement into one summary per collection id.
     * The empty name is removed from the caller's list, since unlinked annotations are summarised
     * by getCollectionSummary. The LinkedHashMap keeps the case-insensitive name order of the
     * query.
     */
    public ArrayList queryCollections(ArrayList collections, String query, String groupId) {
        Map<String, CollectionSummary> resultMap = new LinkedHashMap<>();
        // The argument list itself is changed, so the caller sees the empty entry removed.
        if (collections != null && collections.contains("")) {
            collections.remove("");
        }
        // The query runs for a search text, for a null list meaning all collections, or for a list
        // that still has names. A list that held only the empty string skips it and returns an
        // empty list.
        if (!TextUtils.isEmpty(query) || collections == null || collections.size() > 0) {
            Stmt stmt = createCollectionsStatement(collections, query, groupId);
            if (stmt != null) {
                try {
                    while (stmt.step()) {
                        String collectionId = stmt.column_string(0);
                        String collectionName = stmt.column_string(1);
                        Long count = stmt.column_long(2);
                        long visible = stmt.column_long(3);
                        String type = stmt.column_string(4);
                        // Rows without a collection id or an annotation type are skipped.
                        if (collectionId == null || type == null) {
                            continue;
                        }

                        // A collection with both places and routes arrives as two rows; the second
                        // finds the summary created by the first and adds its counts.
                        CollectionSummary collectionObj = resultMap.get(collectionId);
                        if (collectionObj == null) {
                            collectionObj = new CollectionSummary(collectionId, collectionName, 0L, 0L, 0L);
                            resultMap.put(collectionId, collectionObj);
                        }
                        if (type.equals("place")) {
                            collectionObj.placeCount = count;
                            collectionObj.visibleCount = collectionObj.visibleCount + visible;
                        } else if (type.equals("route")) {
                            collectionObj.routeCount = count;
                            collectionObj.visibleCount = collectionObj.visibleCount + visible;
                        }
                    }
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "Failed to read all collections from DB, error: " + e.toString());
                }
            }
        }
        // A copy of the values in insertion order, so collections stay sorted by name.
        ArrayList result = new ArrayList<>(resultMap.values());
        return result;
    }

    /**
     * Every collection in the group that has at least one linked annotation.
     */
    public ArrayList getCollections(String groupId) {
        return queryCollections(null, null, groupId);
    }

    /**
     * isGroup is passed as the optional-group flag, so it turns on the group filter: null groupId
     * counts only ungrouped annotations.
     */
    public long countAnnotations(Set ids, String type, String collection, String query, boolean isGroup, String groupId) {
        ArrayList collections = null;
        if (collection != null) {
            collections = new ArrayList<>();
            collections.add(collection);
        }
        return queryAnnotationCount(ids, type, collections, query, isGroup, groupId);
    }

    /**
     * Runs the Count form of buildAnnotationQuery with no visibility join and no spatial filter,
     * so the count matches getAnnotations with the same filters.
     */
    public long queryAnnotationCount(Set ids, String type, ArrayList collections, String query, boolean optionalGroup, String groupId) {
        long count = 0;
        try {
            // Arguments after groupId: keyword filter off, no vertices, center or distance, no
            // spatial columns, no limit, Count, and all annotations rather than only visible ones.
            Stmt stmt = buildAnnotationQuery(ids, type, collections, query, optionalGroup, groupId, false, null, null, null, false, null, QueryType.Count, false);
            if (stmt.step()) {
                count = stmt.column_long(0);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public Stmt buildAnnotationQuery(Set ids, String type, ArrayList collections, String query, boolean optionalGroup, String groupId,
                                     boolean ignoreRoutes, ArrayList vertices, LatLng drawCenter, Double limitDistance,
                                     boolean includeSpatial, Long limit, QueryType queryType, boolean onlyVisible) {
        // Central builder for annotation lists and counts. The Select column order must match
        // readAnnotation. Returns null when preparing fails or the draw shape cannot be written as
        // WKT; callers close the returned statement.
        Database db = getDatabase();
        Stmt stmt = null;
        try {
            Polyline drawShape = null;
            // The vertices become one line used twice: to clip geometry in the SELECT list and to
            // prefilter rows by bounding box.
            if (vertices != null && vertices.size() > 0) {
                drawShape = GeometryBuilders.buildLineString(vertices);
            }

            List params = new ArrayList();
            StringBuilder sql = new StringBuilder();
            // Count skips the column list entirely, including the spatial expressions, so the draw
            // center and limit distance have no effect on the select part of a count.
            if (queryType == QueryType.Count) {
                sql.append("SELECT count(*)");
            } else {
                sql.append("SELECT ");
                sql.append("a.id, ");
                sql.append("a.sync_status, ");
                sql.append("a.local_change, ");
                sql.append("a.name, ");
                sql.append("a.user_id, ");
                sql.append("a.created_timestamp, ");
                sql.append("a.modified_timestamp, ");
                sql.append("a.type, ");
                sql.append("a.keywords, ");
                sql.append("a.icon, ");
                sql.append("a.color, ");
                sql.append("a.address, ");
                sql.append("a.phone_number, ");
                sql.append("a.description, ");
                sql.append("a.shared_with_team, ");
                sql.append("a.read_only, ");
                sql.append("a.snooze_until_timestamp, ");
                sql.append("a.group_id, ");

                // The geometry column takes one of three forms: with a center and a shape, clipped
                // to the shape and simplified, as WKT; with a center only, simplified WKT; without
                // a center, GeoJSON. Consumers have to parse whichever form their arguments
                // produced.
                if (includeSpatial) {
                    if (drawCenter != null) {
                        // US symbols keep a dot as the decimal separator whatever the device
                        // locale, since the value is written into SQL. The pattern allows at most
                        // six decimals, for example 12.3456789 becomes 12.345679, and no leading
                        // zero, so 0.5 becomes .5.
                        DecimalFormat df = new DecimalFormat("#.######");
                        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
                        df.setDecimalFormatSymbols(decimalFormatSymbols);
                        // With no limit distance the tolerance is 0, which simplifies nothing.
                        String simplify = "0";
                        if (limitDistance != null) {
                            simplify = df.format(limitDistance);
                        }

                        // The shape's WKT is written into the SQL text here but bound as
                        // parameters in the WHERE clause.
                        if (drawShape != null) {
                            try {
                                sql.append("AsWKT(ST_Multi(ST_Intersection(" +
                                        "ST_Simplify(geometry, " + simplify + "), " +
                                        "ST_GeomFromText('");
                                sql.append(GeometryUtils.toWkt(drawShape, 0));
                                sql.append("', 4326))), 6) as geometry, ");
                            } catch (WktException e) {
                                e.printStackTrace();
                                // Returning null here skips the prepare, so callers get no
                                // statement at all.
                                return null;
                            }
                        } else {
                            // ST_Multi keeps the result a multi geometry, the same kind as the
                            // clipped case.
                            sql.append("AsWKT(ST_Multi(ST_Simplify(geometry, " + simplify + ")), 6) as geometry, ");
                        }
                        sql.append("a.geometry_point_properties, ");
                    } else {
                        // Without a center the stored geometry is returned as GeoJSON with six
                        // decimals, the form calculateRouteArea and getRouteCoordinates-style
                        // parsing expect.
                        sql.append("AsGeoJSON(a.geometry, 6), ");
                        sql.append("a.geometry_point_properties, ");
                    }
                }

                sql.append("ST_Y(a.location), ");
                sql.append("ST_X(a.location)");
            }

            sql.append(" FROM annotations AS a");

            // The inner join drops annotations without a visibility row.
            if (onlyVisible) {
                sql.append(" INNER JOIN visible_annotations AS av ON av.annotation_id=a.id");
            }
            // A LEFT JOIN so the empty collection entry can match annotations with no link through
            // IS NULL.
            if (collections != null && collections.size() > 0) {
                sql.append(" LEFT JOIN collection_annotations AS c ON c.annotation_id=a.id");
            }
            sql.append(" WHERE ");

            // Example: ids {x} and collections [c1, ""] give WHERE ((a.id in (?)) OR
            // ((c.collection_id = ? AND c.annotation_id = a.id) OR c.annotation_id IS NULL)) AND
            // a.local_change IS NOT ? AND ..., with x, c1 and the deleted name bound first.
            boolean whereOpen = false;
            if (ids != null && !ids.isEmpty()) {
                whereOpen = true;
                sql.append("(");
                sql.append("(a.id in (");
                Iterator iter = ids.iterator();
                boolean first = true;
                while (iter.hasNext()) {
                    String id = (String) iter.next();
                    if (!first) {
                        sql.append(",");
                    } else {
                        first = false;
                    }
                    sql.append("?");
                    params.add(id);
                }
                sql.append("))");
            }
            // When ids came first the collection group joins them with OR; otherwise this opens
            // the outer parenthesis that whereOpen later closes.
            if (collections != null && collections.size() > 0) {
                if (ids != null && !ids.isEmpty()) {
                    sql.append(" OR ");
                } else {
                    sql.append("(");
                }
                whereOpen = true;
                sql.append("(");
                int i = 0;
                Iterator iter = collections.iterator();
                while (iter.hasNext()) {
                    String collection = (String) iter.next();
                    if (i > 0) {
                        sql.append(" OR ");
                    }
                    // The empty string stands for no collection.
                    if (collection.equals("")) {
                        sql.append("c.annotation_id IS NULL");
                    } else {
                        sql.append("(c.collection_id = ?");
                        params.add(collection);
                        sql.append(" AND c.annotation_id = a.id)");
                    }
                    i++;
                }
                sql.append(")");
            } else {
                // With no collections, ignoreRoutes adds a test for non-empty keywords; the test
                // sits inside the OR group, so it widens the ids alternative rather than narrowing
                // it.
                if (ignoreRoutes) {
                    if (ids != null && !ids.isEmpty()) {
                        sql.append(" OR ");
                    } else {
                        sql.append("(");
                    }
                    whereOpen = true;
                    sql.append("(");
                    sql.append("(a.keywords IS NOT NULL AND a.keywords != '')");
                    sql.append(")");
                }
            }

            // Closes the outer group so the OR alternatives stay together ahead of the fixed AND
            // filters.
            if (whereOpen) {
                sql.append(")");
                sql.append(" AND ");
            }

            // Every query excludes rows marked deleted and rows without a location; the IS NOT
            // keeps rows whose local_change is NULL.
            sql.append("a.local_change IS NOT ? AND ");
            params.add(SyncState.deleted.name());
            sql.append("a.location IS NOT NULL");
            // Routes also need geometry, so a route saved without geometry, which
            // insertAnnotationRow leaves unmarked, does not show in lists yet.
            sql.append(" AND (a.type != 'route' OR a.geometry IS NOT NULL)");
            if (type != null) {
                sql.append(" AND ");
                sql.append("a.type = ?");
                params.add(type);
            }
            sql.append(" AND ");
            // These four types are always left out.
            sql.append("a.type NOT IN ('varasto', 'paaura', 'sahkolinja', 'kuvio')");
            if (!TextUtils.isEmpty(query)) {
                sql.append(" AND ");
                sql.append("a.name LIKE ? ");
                params.add("%" + query + "%");
            }

            // When on, a null groupId selects ungrouped annotations and any other value requires
            // that group; when off, annotations of every group are returned.
            if (optionalGroup) {
                if (groupId == null) {
                    sql.append(" AND a.group_id IS NULL");
                } else {
                    sql.append(" AND a.group_id = ?");
                    params.add(groupId);
                }
            }

            // Envelope tests compare bounding boxes only, so rows near the shape may pass without
            // touching it. Routes pass if either their point or their line box overlaps. The same
            // WKT fills all three placeholders.
            if (drawShape != null) {
                sql.append(" AND CASE WHEN a.type='route'" +
                        " THEN ((ST_EnvelopesIntersects(a.location, ST_GeomFromText(?, 4326)) = 1)" +
                        " OR (ST_EnvelopesIntersects(a.geometry, ST_GeomFromText(?, 4326)) = 1))" +
                        " ELSE ST_EnvelopesIntersects(a.location, ST_GeomFromText(?, 4326)) = 1 END");
                // Three copies, in the order of the three placeholders in the CASE above.
                params.add(GeometryUtils.toWkt(drawShape, 0));
                params.add(GeometryUtils.toWkt(drawShape, 0));
                params.add(GeometryUtils.toWkt(drawShape, 0));
            }

            if (!TextUtils.isEmpty(query)) {
                sql.append(" " + "COLLATE NOCASE"); // Make the query case-insensitive
            }

            // With a center, rows are always ordered by distance here; the legacy builder has an
            // extra flag for this.
            if (drawCenter == null) {
                sql.append(" ORDER BY a.created_timestamp DESC"); // Descending order
            } else {
                // GeoPoint takes longitude then latitude, the X, Y order WKT uses.
                GeoPoint geoPoint = new GeoPoint(drawCenter.getLongitude(), drawCenter.getLatitude());
                sql.append(" ORDER BY CASE WHEN a.type='route' THEN " +
                        "ST_Distance(a.geometry, ST_GeomFromText(?, 4326)) ELSE " +
                        "ST_Distance(a.location, ST_GeomFromText(?, 4326)) END");
                params.add(GeometryUtils.toWkt(geoPoint, 0));
                params.add(GeometryUtils.toWkt(geoPoint, 0));
            }

            if (limit != null) {
                sql.append(" LIMIT " + limit);
            }

            // Parameters are bound in the order they were added while building: ids, collections,
            // deleted name, type, search text, group, shape copies, then center copies.
            stmt = db.prepare(sql.toString());
            for (int i = 1; i <= params.size(); i++) {
                stmt.bind(i, (String) params.get(i - 1));
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to read annotation from DB, error: " + e.toString());
        }
        return stmt;
    }

    private Stmt createCollectionsStatement(ArrayList collections, String query, String groupId) {
        // Builds one row per annotation type per collection, with total and visible counts. Inner
        // joins mean a collection appears only when it has at least one linked annotation. Returns
        // null when preparing fails.
        Database db = getDatabase();
        Stmt stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            // COUNT(av.annotation_id) skips annotations without a visibility row, giving the
            // visible count beside the total.
            sql.append("SELECT c.id, c.name, count(a.id) as count, COUNT(av.annotation_id) AS visible_count, a.type FROM collections c ");
            sql.append("join collection_annotations ca on ca.collection_id = c.id ");
            sql.append("join annotations a on a.id == ca.annotation_id ");
            sql.append("left join visible_annotations av on av.annotation_id = a.id ");

            List<String> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            where.append("c.local_change IS NOT ?");
            // Collections marked deleted are left out; the joined annotations are not filtered on
            // local_change.
            params.add(SyncState.deleted.name());
            where.append(" AND a.id IS NOT NULL");
            // A null group selects ungrouped collections; IS with a bound value matches that
            // group.
            if (groupId == null) {
                where.append(" AND c.group_id IS NULL");
            } else {
                where.append(" AND c.group_id IS ?");
                params.add(groupId);
            }

            // A search text takes precedence, so the name list is ignored when both are given. The
            // search is a substring LIKE on the name.
            if (!TextUtils.isEmpty(query)) {
                where.append(" AND ");
                where.append("c.name LIKE ?");
                params.add("%" + query + "%");
            } else {
                // Without a search, a non-null list restricts to exact names, one bound value per
                // name; a null list applies no name filter.
                if (collections != null) {
                    StringBuilder colList = new StringBuilder();
                    Iterator iter = collections.iterator();
                    while (iter.hasNext()) {
                        String collection = (String)iter.next();
                        if (colList.length() > 0) {
                            colList.append(",");
                        }
                        colList.append("?");
                        params.add(collection);
                    }
                    where.append(" AND c.name IN (");
                    where.append(colList.toString());
                    where.append(")");
                }
            }
            if (where.length() > 0) {
                sql.append(" WHERE ");
                sql.append(where.toString());
            }

            // Grouping by type and collection yields the per-type rows that queryCollections
            // merges and that readCollectionsFromStatement reads as separate entries.
            sql.append(" GROUP BY a.type, c.id");

            sql.append(" ORDER BY c.name");

            // Placed after ORDER BY c.name, so collection names sort case-insensitively.
            sql.append(" " + "COLLATE NOCASE"); // Make the query case-insensitive

            stmt = db.prepare(sql.toString());

            int i = 1;
            for (String param : params) {
                stmt.bind(i, param);
                ++i;
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "getAllCollectionsStatement failed, error: " + e.toString());
        }
        return stmt;
    }

    /**
     * Exact name lookup within a group through createCollectionsStatement, so it finds a
     * collection only when at least one annotation is linked to it. Returns the first row, or null
     * for a null name or no match.
     */
    public CollectionItem getCollectionByName(String name, String groupId) {
        if (name == null) {
            return null;
        }
        ArrayList list = new ArrayList<>();
        list.add(name);
        // Passing a null search makes the builder use the name list.
        Stmt stmt = createCollectionsStatement(list, null, groupId);
        List collections = readCollectionsFromStatement(stmt);
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        if (!collections.isEmpty()) {
            return (CollectionItem)collections.get(0);
        }
        return null;
    }

    /**
     * Looks up a collection by exact name within a group, whether or not it has links.
     */
    private CollectionItem findStoredCollection(String name, String groupId) {
        // Unlike getCollectionByName this reads the collections table alone, so a collection with
        // no links is still found; findStoredCollection relies on that while links are being
        // rebuilt.
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("SELECT id, name FROM collections WHERE ");
        builder.appendString("local_change IS NOT ?", SyncState.deleted.name());
        builder.appendString(" AND name = ?", name);
        // IS rather than = so a null group matches ungrouped collections; = NULL would match none.
        builder.appendString(" AND group_id IS ?", groupId);
        Stmt stmt = builder.prepareStatement();
        List<CollectionItem> collections = readCollectionsFromStatement(stmt);
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return collections.isEmpty() ? null : collections.get(0);
    }

    /**
     * Returns the tracker with this id, or null for a null id, no match or a failed read.
     */
    public Tracker2 getTracker(String id) {
        if (id == null) {
            return null;
        }
        Stmt stmt = createTrackersStatement(id);
        List trackers = null;
        try {
            trackers = readTrackers(stmt);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get tracker");
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        if (trackers != null && !trackers.isEmpty()) {
            return (Tracker2)trackers.get(0);
        }
        return null;
    }

    /**
     * Finds a stored keyword equal to the given one ignoring case and returns it in its stored
     * spelling, or null. The LIKE prefilter narrows rows, then each row's JSON array is checked
     * entry by entry.
     */
    public String findKeywordMatch(String keyword) {
        Database db = getDatabase();
        List params = new ArrayList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("keywords");
        sql.append(" FROM annotations");
        sql.append(" WHERE keywords LIKE ?");
        // JSONObject.quote wraps the keyword in double quotes, so for Forest the pattern is
        // %"Forest"%, matching a whole array entry rather than part of a longer keyword.
        params.add("%" + JSONObject.quote(keyword) + "%");

        sql.append(" " + "COLLATE NOCASE"); // Make the query case-insensitive

        String match = null;
        try {
            Stmt stmt = db.prepare(sql.toString());
            for (int i = 1; i <= params.size(); i++) {
                stmt.bind(i,(String) params.get(i - 1));
            }
            // Rows are checked in the order SQLite returns them, and the first matching entry
            // wins.
            while (stmt.step()) {
                String kw = stmt.column_string(0);
                JSONArray array = new JSONArray(kw);
                for (int i = 0; i < array.length(); i++) {
                    kw = array.getString(i);
                    if (kw == null) {
                        continue;
                    }
                    // The exact comparison is repeated in Java because the LIKE prefilter only
                    // narrows candidates.
                    if (kw.toLowerCase().equals(keyword.toLowerCase())) {
                        stmt.close();
                        return kw;
                    }
                }
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when no entry matched or a query or JSON error occurred; match is never
        // assigned, so it is null here.
        return match;
    }

    /**
     * Used for the open-time log line; returns an empty string when the query fails.
     */
    public String getSpatialiteVersion() {
        StringBuilder builder = new StringBuilder();
        Database db = getDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT sqlite_version(), spatialite_version(), spatialite_target_cpu()");
        try {
            Stmt stmt = db.prepare(sql.toString());
            if (stmt.step()) {
                String sqliteVersion = stmt.column_string(0);
                builder.append("SQLite version: " + sqliteVersion);
                String spatialiteVersion = stmt.column_string(1);
                builder.append(", Spatialite version: " + spatialiteVersion);
                String spatialiteCpu = stmt.column_string(2);
                builder.append(", Spatialite cpu: " + spatialiteCpu);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Without an auth token no sync is requested, and changes stay marked in local_change until a
     * later sync.
     */
    private void requestSyncIfEnabled() {
        if (SettingsStore.hasAuthToken(context)) {
            SyncHelper.requestFullSync(context);
        }
    }

    /**
     * Writes a tracker received from the backend with a plain INSERT; the values follow the column
     * list in order.
     */
    public void insertTracker(TrackerResponse tracker, String userId) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        builder.appendSql("INSERT INTO trackers(");
        builder.appendSql("id, ");
        builder.appendSql("timestamp, ");
        builder.appendSql("name, ");
        builder.appendSql("user_id, ");
        builder.appendSql("created_timestamp, ");
        builder.appendSql("type, ");
        builder.appendSql("device_id");
        builder.appendString(") VALUES (?,", tracker.id);
        builder.appendString("?, ", tracker.timestamp);
        builder.appendString("?, ", tracker.name);
        builder.appendString("?, ", userId);
        builder.appendString("?, ", tracker.created_timestamp);
        builder.appendString("?, ", tracker.type);
        builder.appendString("?) ", tracker.device_id);
        builder.executeUpdate();
    }

    /**
     * Stores a group received from the backend.
     */
    public void insertGroup(GroupResponse group) {
        StatementBuilder builder = new StatementBuilder(getDatabase());
        // OR REPLACE deletes a conflicting row and inserts the new one, so columns not listed
        // here, such as local_change and group_type, get their defaults on the replacing row.
        builder.appendSql("INSERT OR REPLACE INTO groups(");
        builder.appendSql("id, ");
        builder.appendSql("timestamp, ");
        builder.appendSql("group_name, ");
        builder.appendSql("group_description, ");
        builder.appendSql("membership_status, ");
        builder.appendSql("created_timestamp");
        builder.appendString(") VALUES (?,", group.id);
        builder.appendString("?, ", group.timestamp);
        builder.appendString("?, ", group.name);
        builder.appendString("?, ", group.description);
        builder.appendString("?, ", group.status);
        builder.appendString("?)", group.created_timestamp);
        builder.executeUpdate();
    }

    /**
     * Ids of every annotation that has a snooze time, expired or not.
     */
    public List<String> getSnoozedAnnotationIds() {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        builder.appendSql("SELECT id FROM annotations");
        builder.appendSql(" WHERE snooze_until_timestamp IS NOT NULL");
        List<String> ids = new ArrayList<>();
        Stmt stmt = builder.prepareStatement();
        try {
            while (stmt.step()) {
                ids.add(stmt.column_string(0));
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Ids of annotations whose snooze time is before now; annotations without a snooze time give
     * NULL in the comparison and are not returned.
     */
    public List<String> getExpiredSnoozeIds() {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        builder.appendSql("SELECT id FROM annotations");
        // The current time in milliseconds is written into the SQL as a number.
        builder.appendSql(" WHERE snooze_until_timestamp < " + new Date().getTime());
        List<String> ids = new ArrayList<>();
        Stmt stmt = builder.prepareStatement();
        try {
            while (stmt.step()) {
                ids.add(stmt.column_string(0));
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Returns the group with this id unless it is marked deleted, or null when none matches or the
     * query fails.
     */
    public AnnotationGroup getGroup(String id) {
        Database db = getDatabase();
        try {
            StringBuilder query = new StringBuilder();
            // The id filter is kept in its own builder and appended after the deleted filter, so
            // the id is the second bound value.
            query.append(" AND groups.id = ?");
            List<String> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("groups.id, ");
            sql.append("groups.group_name, ");
            sql.append("groups.group_description, ");
            sql.append("groups.group_type, ");
            sql.append("groups.created_timestamp, ");
            sql.append("groups.membership_status");
            sql.append(" FROM groups");
            sql.append(" WHERE ");
            sql.append("groups.local_change IS NOT ?");
            params.add(SyncState.deleted.name());
            sql.append(query.toString());
            params.add(id);
            sql.append(" ORDER BY groups.group_name");

            Stmt stmt = db.prepare(sql.toString());
            int i = 1;
            for (String param : params) {
                stmt.bind(i, param);
                ++i;
            }
            // Only filled and returned when a row exists; otherwise the method falls through to
            // null.
            AnnotationGroup group = new AnnotationGroup();
            if (stmt.step()) {
                group.id = stmt.column_string(0);
                group.name = stmt.column_string(1);
                group.description = stmt.column_string(2);
                group.type = stmt.column_string(3);
                group.createdTimestamp = stmt.column_string(4);
                group.membershipStatus = stmt.column_string(5);
                stmt.close();
                return group;
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get group, error: " + e.toString());
        }
        return null;
    }

    /**
     * Lists groups not marked deleted, ordered by name, optionally with annotation and route
     * counts.
     */
    public List<AnnotationGroup> getGroups(boolean includeCounts) {
        Database db = getDatabase();
        List result = new ArrayList();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("groups.id, ");
            sql.append("groups.group_name, ");
            sql.append("groups.group_description, ");
            sql.append("groups.group_type, ");
            sql.append("groups.created_timestamp, ");
            sql.append("groups.membership_status");
            if (includeCounts) {
                // SUM of a CASE that yields 0 for other types, and for groups without annotations,
                // where the joined type is NULL, so such groups get 0 counts.
                sql.append(", COUNT(a.id), ");
                sql.append("SUM(CASE WHEN a.type IS 'route' THEN 1 ELSE 0 END)");
            }
            sql.append(" FROM groups");
            // The LEFT JOIN keeps groups without annotations.
            if (includeCounts) {
                sql.append(" LEFT JOIN annotations a ON a.group_id = groups.id");
            }
            sql.append(" WHERE ");
            sql.append("groups.local_change IS NOT ?");

            List<String> params = new ArrayList<>();
            params.add(SyncState.deleted.name());
            sql.append(" GROUP BY groups.id");

            sql.append(" ORDER BY groups.group_name");

            Stmt stmt = db.prepare(sql.toString());
            int i = 1;
            for (String param : params) {
                stmt.bind(i, param);
                ++i;
            }
            while (stmt.step()) {
                int j = 0;
                AnnotationGroup group = new AnnotationGroup();
                group.id = stmt.column_string(j++);
                group.name = stmt.column_string(j++);
                group.description = stmt.column_string(j++);
                group.type = stmt.column_string(j++);
                group.createdTimestamp = stmt.column_string(j++);
                group.membershipStatus = stmt.column_string(j++);
                if (includeCounts) {
                    group.annotationCount = stmt.column_int(j++);
                    group.routeCount = stmt.column_int(j++);
                }
                result.add(group);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get groups, error: " + e.toString());
        }
        return result;
    }

    /**
     * Maps each group id to the largest annotation timestamp in that group.
     */
    public Map<String, Long> getGroupLastTimestamps() {
        Database db = getDatabase();
        Map<String, Long> result = new HashMap<>();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT g.id, MAX(a.timestamp)");
            sql.append(" FROM groups g");
            sql.append(" LEFT JOIN annotations a");
            // IS compares like = for non-null ids; the LEFT JOIN keeps groups without annotations.
            sql.append(" ON g.id IS a.group_id");
            sql.append(" GROUP BY g.id");
            Stmt stmt = db.prepare(sql.toString());
            while (stmt.step()) {
                String id = stmt.column_string(0);
                Long maxTimestamp = stmt.column_long(1);
                result.put(id, maxTimestamp);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Failed to get group last timestamps, error: " + e.toString());
        }
        return result;
    }

    /**
     * The database is usable when its annotations table can be read and no schema upgrade is
     * pending.
     */
    public boolean isValid() {
        // Preparing fails when the annotations table is missing, which marks the database as not
        // usable.
        try {
            Stmt stmt = getDatabase().prepare("SELECT id FROM annotations LIMIT 1");
            stmt.step();
            stmt.close();
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Sync database is not valid, error: " + e.toString());
            return false;
        }
        // Reached only when the table read succeeded.
        return !needsMigration();
    }

    /**
     * getSchemaVersion reports 1 when db_info or its row is missing, so such a database always
     * needs migration.
     */
    public boolean needsMigration() {
        int oldVersion = getSchemaVersion();
        return SCHEMA_VERSION > oldVersion;
    }

    /**
     * Runs each migration step from the stored version plus one up to SCHEMA_VERSION. Each step
     * records its own version after its work, so a failure returns false with the version at the
     * last completed step, and the next call resumes at the failed step. Example: stored 7 runs
     * steps 8, 9 and 10.
     */
    public boolean upgradeDatabase() {
        int oldVersion = getSchemaVersion();
        // The loop starts one past the stored version, so steps already recorded never run again.
        oldVersion += 1;
        Database db = getDatabase();
        // The switch handles every number from 2 to 10; version 1 has no step and falls to
        // default.
        for (int i = oldVersion; i <= SCHEMA_VERSION; i++) {
            switch (i) {
                // Adds columns only when missing, so rerunning after a partial failure does not
                // fail on columns already added.
                case 2:
                try {
                    if (!columnExists("annotations", "icon")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN icon TEXT;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "color")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN color TEXT;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "address")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN address TEXT;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "phone_number")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN phone_number TEXT;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "description")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN description TEXT;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "shared_with_team")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN shared_with_team INTEGER NOT NULL DEFAULT 0;");
                        stmt.step();
                        stmt.close();
                    }
                    if (!columnExists("annotations", "read_only")) {
                        Stmt stmt = db.prepare("ALTER TABLE annotations ADD COLUMN read_only INTEGER NOT NULL DEFAULT 0;");
                        stmt.step();
                        stmt.close();
                    }
                    // db_info must exist before setSchemaVersion writes to it.
                    Stmt stmt = db.prepare("CREATE TABLE IF NOT EXISTS db_info (property_name TEXT NOT NULL, property_value TEXT);");
                    stmt.step();
                    stmt.close();

                    // Recording version 2 is the last action, so the version stays at 1 if any
                    // statement above fails.
                    this.setSchemaVersion(2);
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    return false;
                }
                break;
                    // Rebuilds the annotations table through a copy with a case-insensitive unique
                    // id, then creates the collection tables and fills the links from keywords.
                    // SELECT * requires the old table's columns to match the new table's count and
                    // order.
                    case 3:
                        try {
                            // Rebuild the annotations table through a helper copy
                            Stmt stmt = db.prepare("CREATE TABLE IF NOT EXISTS annotations_helper (_id INTEGER PRIMARY KEY, id TEXT UNIQUE COLLATE NOCASE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, user_id TEXT, name TEXT NOT NULL, created_timestamp TEXT NOT NULL, modified_timestamp TEXT NOT NULL, type TEXT NOT NULL, geometry_point_properties TEXT, keywords TEXT, location BLOB, geometry BLOB , icon TEXT, color TEXT, address TEXT, phone_number TEXT, description TEXT, shared_with_team INTEGER NOT NULL DEFAULT 0, read_only INTEGER NOT NULL DEFAULT 0);");
                            stmt.step();
                            stmt.close();

                            // CREATE IF NOT EXISTS keeps any rows left by an interrupted earlier
                            // attempt, so the copy starts from an empty table.
                            stmt = db.prepare("DELETE FROM annotations_helper;");
                            stmt.step();
                            stmt.close();

                            // OR REPLACE means rows whose ids differ only in case collapse into
                            // one, the one copied last.
                            stmt = db.prepare("INSERT OR REPLACE INTO annotations_helper SELECT * FROM annotations;");
                            stmt.step();
                            stmt.close();

                            // Renaming the old table out of the way before the copy takes its name
                            // keeps the data reachable until the copy is in place.
                            stmt = db.prepare("ALTER TABLE annotations RENAME TO annotations_backup;");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("ALTER TABLE annotations_helper RENAME TO annotations;");
                            stmt.step();
                            stmt.close();

                            // The original table is dropped only after the copy has its name.
                            stmt = db.prepare("DROP TABLE annotations_backup;");
                            stmt.step();
                            stmt.close();

                            // Index on id and type for lookups that filter on both.
                            stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_annotations_id_type ON annotations(id, type);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE TABLE IF NOT EXISTS collections (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, name TEXT NOT NULL);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_collections_name ON collections(name);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE TABLE IF NOT EXISTS collection_annotations (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, collection_id TEXT NOT NULL, annotation_id TEXT COLLATE NOCASE NOT NULL);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_collection_annotations_collection_id ON collection_annotations(collection_id);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_collection_annotations_annotation_id ON collection_annotations(annotation_id);");
                            stmt.step();
                            stmt.close();

                            // Links are built with the legacy query, since sync_status, which the
                            // newer query selects, is only added in step 6.
                            relinkCollectionAnnotations();
                            setSchemaVersion(3);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;

                    case 4:
                        try {
                            // IF NOT EXISTS makes this a no-op where step 3 already created the
                            // indexes.
                            Stmt stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_collection_annotations_collection_id ON collection_annotations(collection_id);");
                            stmt.step();
                            stmt.close();

                            stmt = db.prepare("CREATE INDEX IF NOT EXISTS index_collection_annotations_annotation_id ON collection_annotations(annotation_id);");
                            stmt.step();
                            stmt.close();

                            setSchemaVersion(4);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;

                        case 5:
                            try {
                                Stmt stmt = null;
                                // stmt stays null when both columns already exist.
                                if (!columnExists("annotations", "snooze_until_timestamp")) {
                                    stmt = db.prepare("ALTER TABLE annotations ADD COLUMN snooze_until_timestamp TEXT;");
                                    stmt.step();
                                    stmt.close();
                                }
                                if (!columnExists("annotations", "group_id")) {
                                    stmt = db.prepare("ALTER TABLE annotations ADD COLUMN group_id TEXT;");
                                    stmt.step();
                                    stmt.close();
                                }
                                setSchemaVersion(5);
                            } catch (jsqlite.Exception e) {
                                e.printStackTrace();
                                Sentry.captureException(e);
                                return false;
                            }
                            break;
                    case 6:
                        try {
                            // Each table the sync helper reports with sent_to_service gets
                            // sync_status, and its old sent_to_service values are cleared.
                            for (String tableName : (List<String>) SyncHelper.getTableNames()) {
                                if (SyncHelper.getTableColumns(tableName).contains("sent_to_service")) {
                                    // The table name comes from SyncHelper, not from user input.
                                    Stmt stmt = db.prepare("ALTER TABLE " + tableName + " ADD COLUMN sync_status TEXT;");
                                    stmt.step();
                                    stmt.close();

                                    // Clearing sent_to_service stops readLegacyAnnotation-style
                                    // checks from treating rows as synced by the old flag.
                                    stmt = db.prepare("UPDATE " + tableName + " SET sent_to_service = null");
                                    stmt.step();
                                    stmt.close();
                                }
                            }
                            setSchemaVersion(6);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;
                    // Collections gain group_id here, which findStoredCollection and
                    // createCollectionsStatement filter on.
                    case 7:
                        try {
                            if (!columnExists("collections", "group_id")) {
                                Stmt stmt = db.prepare("ALTER TABLE collections ADD COLUMN group_id TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            setSchemaVersion(7);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;

                    // Adds tracker and location columns only when missing.
                    case 8:
                        try {
                            if (!columnExists("trackers", "sos_timestamp")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN sos_timestamp TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            if (!columnExists("trackers", "setting_reporting_interval")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN setting_reporting_interval TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            if (!columnExists("trackers", "command_power_off")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN command_power_off INTEGER;");
                                stmt.step();
                                stmt.close();
                            }
                            if (!columnExists("trackers", "setting_live_tracking_enabled")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN setting_live_tracking_enabled INTEGER;");
                                stmt.step();
                                stmt.close();
                            }
                            if (!columnExists("tracking_locations", "battery")) {
                                Stmt stmt = db.prepare("ALTER TABLE tracking_locations ADD COLUMN battery TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            // Flags in settings that data must be downloaded again so the new
                            // tracker columns get filled.
                            SettingsStore.setDataResyncRequired(context, Boolean.TRUE);
                            setSchemaVersion(8);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;

                    // Adds the live-tracking end and mode columns that readTrackers selects.
                    case 9:
                        try {
                            if (!columnExists("trackers", "live_tracking_active_until")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN live_tracking_active_until TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            if (!columnExists("trackers", "mode")) {
                                Stmt stmt = db.prepare("ALTER TABLE trackers ADD COLUMN mode TEXT;");
                                stmt.step();
                                stmt.close();
                            }
                            setSchemaVersion(9);
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;
                    case 10:
                        try {
                            // Creates the visibility table, then moves the shown annotations and
                            // shown keyword names from settings into it.
                            Stmt stmt = db.prepare("CREATE TABLE IF NOT EXISTS visible_annotations (annotation_id TEXT PRIMARY KEY);");
                            stmt.step();
                            stmt.close();
                            // The version is recorded once the table exists; the settings copy
                            // that follows goes through methods that catch their own errors.
                            setSchemaVersion(10);

                            // Move the visibility settings from preferences into the database
                            List<String> ids = new ArrayList<>(SettingsStore.getShownAnnotationIds(context));
                            // The ids are copied into a new list before the call.
                            setAnnotationsVisible(ids, true);
                            Set<String> keywordNames = SettingsStore.getShownKeywordNames(context);
                            Iterator<String> iter = keywordNames.iterator();
                            while (iter.hasNext()) {
                                String keywordName = iter.next();
                                // An empty keyword name stands for annotations without a
                                // collection and marks all of them visible.
                                if (TextUtils.isEmpty(keywordName)) {
                                    updateCollectionVisibility(null, true);
                                } else {
                                    // Names are looked up among ungrouped collections only, and a
                                    // name with no linked annotation is skipped.
                                    CollectionItem collection = getCollectionByName(keywordName, null);
                                    if (collection != null) {
                                        updateCollectionVisibility(collection.id, true);
                                    }
                                }
                            }
                        } catch (jsqlite.Exception e) {
                            e.printStackTrace();
                            Sentry.captureException(e);
                            return false;
                        }
                        break;
                    // Versions without a step, including 1, do nothing.
                    default:
                        break;
                }
            }
        // Reached when every step from the stored version up to SCHEMA_VERSION succeeded.
        return true;
    }

    /**
     * Reads the version from db_info, defaulting to 1 when the table or the row is missing or the
     * query fails.
     */
    private int getSchemaVersion() {
        // The default of 1 makes upgradeDatabase start at step 2 on a database without db_info.
        int version = 1;

        Database db = getDatabase();
        Stmt stmt = null;
        String sql = "SELECT property_value FROM db_info WHERE property_name='schema_version'";
        try {
            stmt = db.prepare(sql);
            if (stmt.step()) {
                String versionStr = stmt.column_string(0);
                version = Integer.parseInt(versionStr);
            }
            stmt.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Replaces the single schema_version row in db_info by deleting and inserting, so at most one
     * such row exists after it runs.
     */
    private void setSchemaVersion(int version) throws jsqlite.Exception {
        Database db = getDatabase();
        StatementBuilder builder = new StatementBuilder(db);
        // Deleting first avoids a second row for the same property, since the table has no key on
        // property_name.
        builder.appendSql("DELETE FROM db_info WHERE property_name='schema_version'");
        builder.executeUpdate();

        // Locale.US keeps %d in ASCII digits on every device locale.
        String sql = String.format(Locale.US,
                "INSERT INTO db_info (property_name, property_value) VALUES (%s, %d)",
                "'schema_version'", version);

        Stmt stmt = db.prepare(sql);
        stmt.step();
        stmt.close();
    }

    /**
     * Closes the current database, renames its file to a _old copy, moves the new file into place,
     * reopens, copies visibility rows that still match annotations from the old copy, deletes it
     * and re-registers the geometry columns. jsqlite errors after the close are rethrown as
     * RuntimeException.
     */
    public void replaceDatabaseWithFile(File file) {
        // Taken before the close and released in finally, so it is freed even when an exception is
        // rethrown.
        lock.lock();
        try {
            try {
                Database db = getDatabase();
                db.close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
            try {
                // Cleared so getDatabase opens the new file instead of returning the closed
                // handle.
                database = null;
                File currentDb = AppFolders.getSyncDbFile(context);
                // The old file sits next to the current one with a _old suffix so it can be
                // attached after the swap.
                File oldDb = new File(currentDb.getAbsolutePath() + "_old");
                // An _old file left by an earlier run is removed first, since renameTo onto an
                // existing file may fail.
                if (oldDb.exists() && oldDb.delete()) {
                    Log.d(TAG, "replaceDatabaseWithFile: old file deleted.");
                }
                // Rename results are only logged; the sequence continues whether or not they
                // succeeded.
                if (currentDb.renameTo(oldDb)) {
                    Log.d(TAG, "replaceDatabaseWithFile: renamed current DB to old.");
                }
                // The incoming file takes the current name, so getDatabase opens it without
                // knowing its original location.
                if (file.renameTo(currentDb)) {
                    Log.d(TAG, "replaceDatabaseWithFile: renamed new DB as current.");
                }
                // Carry the visibility selections over from the previous database
                Database db = getDatabase();
                // Attaching lets one statement read the previous database's visibility table.
                Stmt stmt = db.prepare("ATTACH DATABASE '" + oldDb.getAbsoluteFile() + "' AS old;");
                stmt.step();
                stmt.close();
                // The inner join copies only ids that exist as annotations in the new database.
                stmt = db.prepare("INSERT INTO visible_annotations SELECT annotation_id FROM old.visible_annotations INNER JOIN annotations ON annotations.id = old.visible_annotations.annotation_id;");
                stmt.step();
                stmt.close();
                stmt = db.prepare("DETACH DATABASE old;");
                stmt.step();
                stmt.close();
                // Detaching first lets the old file be deleted.
                if (oldDb.delete()) {
                    Log.d(TAG, "replaceDatabaseWithFile: deleted old file.");
                }
                // The incoming file's geometry columns and indexes are registered again, and the
                // ETRS rows are inserted.
                recoverGeometryColumns();
            } catch (jsqlite.Exception e) {
                // Wrapping the checked exception lets callers see the failure without a throws
                // clause; the lock is still released in finally.
                throw new RuntimeException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rebuilds links for annotations that have keywords and a location, are not marked deleted and
     * are not one of the four excluded types. Errors while stepping are thrown to the caller,
     * which in step 3 fails the migration.
     */
    public void relinkCollectionAnnotations() throws jsqlite.Exception {
        // optionalGroup true with no collections turns on the non-empty keywords filter, so
        // annotations without keywords are not visited.
        Stmt stmt = buildLegacyAnnotationQuery(null, null, null, null, true, null, null, false, false, null, QueryType.Select);
        if (stmt != null) {
            while (stmt.step()) {
                Annotation annotation = readLegacyAnnotation(stmt, false, false);
                if (annotation != null) {
                    updateAnnotationCollections(annotation);
                }
            }
            stmt.close();
        }
    }

    private boolean columnExists(String table, String column) throws jsqlite.Exception {
        Database db = getDatabase();
        Stmt stmt = db.prepare("PRAGMA table_info(" + table + ")");
        boolean exists = false;
        // The loop stops stepping once a match is found.
        while (stmt.step() && !exists) {
            for (int i = 0; i < stmt.column_count(); i++) {
                String columnName = stmt.column_name(i);
                if ("name".equals(columnName)) {
                    String columnNameValue = stmt.column_string(i);
                    if (column.equals(columnNameValue)) {
                        exists = true;
                    }
                    // Only the name column matters, so the search over headers stops there.
                    break;
                }
            }
        }
        stmt.close();
        return exists;
    }

    /**
     * Repeats openDatabase's geometry registration and ETRS inserts, but without the srid 50031
     * check. Errors are logged, and the first failing statement skips all later ones.
     */
    public void recoverGeometryColumns() {
        Database db = getDatabase();
        try {
            Stmt stmt = db.prepare("SELECT RecoverGeometryColumn('annotations','location', 4326, 'POINT', 'XY');");
            stmt.step();
            stmt.close();
            stmt = db.prepare("SELECT CreateSpatialIndex('annotations','location');");
            stmt.step();
            stmt.close();

            stmt = db.prepare("SELECT RecoverGeometryColumn('annotations','geometry', 4326, 'MULTILINESTRING', 'XY');");
            stmt.step();
            stmt.close();
            stmt = db.prepare("SELECT CreateSpatialIndex('annotations','geometry');");
            stmt.step();
            stmt.close();
            stmt = db.prepare("SELECT RecoverGeometryColumn('tracking_locations','location', 4326, 'POINT', 'XY');");
            stmt.step();
            stmt.close();
            stmt = db.prepare("SELECT CreateSpatialIndex('tracking_locations','location');");
            stmt.step();
            stmt.close();
            // Same thirteen zones, 19 to 31, as openDatabase.
            for (int i = 19; i <= 31; i++) {
                String sql = buildEtrsSridInsert(i);
                stmt = db.prepare(sql);
                stmt.step();
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getAllTrackersAsync calls onResult on the main thread with the tracker list, or an empty
     * list after a read error.
     */
    public interface AnnotationsCallback {
        void onResult(List list);
    }
}
