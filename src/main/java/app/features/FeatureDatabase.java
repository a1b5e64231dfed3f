/*
 * Gives read access to a feature database stored as a file, queried through jsqlite with spatial
 * SQL functions (ST_*), and turns rows into Feature2 objects or route geometries. Every query
 * method first calls openDatabase, which opens the newest features file and keeps that connection
 * in the shared database field until close clears it. Queries can look up features by id, search
 * near a point or inside the bounding box of a line built from markers, search by name ordered by
 * distance, count features by provider type, and read one metadata value. Rows whose provider type
 * code gives feature class 0 are skipped or returned with only that code set, depending on the
 * method. Route rows that have no geometry are left out of the results.
 */
package app.features;

import geometry.GeoPoint;
import geometry.GeometryUtils;
import com.esri.core.geometry.Polyline;
import geometry.WktException;

import geometry.WktParser;

import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.core.geometry.ogc.OGCMultiLineString;

import android.content.Context;
import android.util.Log;

import app.ui.dialog.AppFolders;
import app.ui.dialog.GeometryBuilders;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jsqlite.Database;
import jsqlite.Stmt;

public class FeatureDatabase {
    private static final String TAG = "FeaturesData";
    /**
     * Process-wide instance created lazily by getInstance; the public constructor can still create
     * separate instances with their own connections.
     */
    private static FeatureDatabase instance;
    private Context context;

    /**
     * Cached open connection; stays null until a features file is opened, and close sets it back
     * to null so the next query reopens.
     */
    private Database database;

    public FeatureDatabase(Context context) {
        this.context = context;
    }

    /**
     * Wraps the application context, not the caller's context, so the singleton holds no reference
     * to a short-lived component such as an activity.
     */
    public static FeatureDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the shared connection and always clears the field, even if closing throws, so the
     * next openDatabase call opens the file again.
     */
    public void close() {
        try {

            if (database != null) {
                database.close();
            }

        } catch (jsqlite.Exception ex) {
            ex.printStackTrace();
        }

        database = null;
    }

    /**
     * Counts rows whose provider_type_code is in the list, for example ["a","b"] becomes IN
     * ('a','b'); the codes are quoted into the SQL text, not bound. Returns 0 when no row is read
     * or the query fails.
     */
    public int countByProviderTypes(List<String> providerTypes) {
        Database db = openDatabase();

        StringBuilder providerTypesStr = new StringBuilder();

        boolean first = true;
        for (String providerType : providerTypes) {
            if (!first) {
                providerTypesStr.append(",");
            } else {
                first = false;
            }

            providerTypesStr.append("'");
            providerTypesStr.append(providerType);
            providerTypesStr.append("'");

        }

        int res = 0;
        String sql = "SELECT count(*) FROM features WHERE provider_type_code IN ("
                + providerTypesStr.toString() + ")";

        try {

            Stmt statement = db.prepare(sql);
            while (statement.step()) {
                res = statement.column_int(0);
            }
            statement.close();

        } catch (jsqlite.Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Returns the cached connection, or refreshes the features files from assets and opens the
     * latest one read-only-mode flag 1. The new connection is cached only when the file exists, so
     * a missing file gives back an unopened Database and the next call tries again.
     */
    public Database openDatabase() {
        Database db = database;
        try {

            if (db == null) {
                AppFolders.updateFeaturesFromAssets(context);

                db = new Database();
                File dbFile = AppFolders.getLatestFeaturesFile(context);

                if (dbFile == null || !dbFile.exists()) {
                    Log.e(TAG, "Feature DB not found.");
                } else {
                    db.open(dbFile.getAbsolutePath(), 1);
                    database = db;
                }
            }
        } catch (jsqlite.Exception ex) {
            ex.printStackTrace();
        }

        return db;
    }

    /**
     * Returns the first matching row that passes the filters, or null when no row matches or the
     * query fails.
     */
    public Feature2 findById(String id) {
        Database db = openDatabase();

        String sql = "SELECT id, provider, provider_type_code, type, name, type_name, additional_info, " +
                "ST_Y(location), ST_X(location), ST_AsText(geometry) FROM features " +
                "WHERE id = ?";

        try {

            Stmt statement = db.prepare(sql);
            statement.bind(1, id);

            while (statement.step()) {
                Feature2 feature = new Feature2();
                feature.providerTypeCode = statement.column_int(2);

                // For feature class 0 the feature is returned with only providerTypeCode filled
                // in, and the other columns are not read.
                if (feature.getFeatureClass() == 0) {
                    statement.close();
                    return feature;
                }

                feature.id = statement.column_string(0);
                feature.type = statement.column_string(3);
                feature.name = statement.column_string(4);
                feature.typeName = statement.column_string(5);
                feature.additionalInfo = statement.column_string(6);

                feature.latitude = statement.column_double(7);
                feature.longitude = statement.column_double(8);

                // Geometry is parsed only when the WKT column is non-null, so features without a
                // geometry keep a null geometry field.
                if (statement.column(9) != null) {
                    feature.geometry = (OGCGeometry) WktParser.parse(statement.column_string(9));
                }

                // Routes without a geometry are skipped
                if (feature.type.equals("route") && feature.geometry == null) {
                    continue;
                }

                statement.close();
                return feature;
            }
            statement.close();
        } catch (jsqlite.Exception ex) {
            ex.printStackTrace();
        }



        return null;
    }

    /**
     * Parameters are collected in the same order as their ? placeholders are appended, because
     * they are bound by position later. With searchType "poi" and no markers the list is [poi,
     * centre, centre, centre, centre]: one type value, two values for the filter CASE and two for
     * the ORDER BY CASE.
     */
    public List<Feature2> findNearby(String searchType,
                                     ArrayList markerOptionsList,
                                     LatLng center,
                                     List<String> providerTypes,
                                     Long limit) {

        Database db = openDatabase();

        Polyline routeGeometry = null;

        // A non-empty marker list is turned into a line, and its bounding box replaces the area
        // around the centre as the search area.
        if (markerOptionsList.size() > 0) {
            routeGeometry = GeometryBuilders.buildLineString(markerOptionsList);
        }

        List<Feature2> resultFeatures = new ArrayList<>();

        StringBuilder providerTypesStr = new StringBuilder();

        boolean first = true;
        for (String providerType : providerTypes) {
            if (!first) {
                providerTypesStr.append(",");
            } else {
                first = false;
            }

            providerTypesStr.append("'");
            providerTypesStr.append(providerType);
            providerTypesStr.append("'");

        }

        List<String> params = new ArrayList<>();

        String sql = "SELECT id, provider, provider_type_code, type, name, type_name, additional_info, " +
                "ST_Y(location), ST_X(location) FROM features WHERE";

        StringBuilder searchStatementCondition = new StringBuilder();

        if (searchType != null) {
            searchStatementCondition.append(" type=?");
            params.add(searchType);
        }

        if (searchStatementCondition.length() > 0) {
            searchStatementCondition.append(" AND");
        }

        // Keeps non-route features and only those routes that have a geometry, so routes are never
        // matched without a shape.
        searchStatementCondition.append(" (geometry IS NOT NULL OR type != 'route')");

        // The condition is never empty at this point, so the AND is always appended before the
        // spatial clause.
        if (searchStatementCondition.length() > 0) {
            searchStatementCondition.append(" AND");
        }

        // GeoPoint takes longitude first (x, then y), matching how WKT orders coordinates.
        GeoPoint geoPointCenter = new GeoPoint(center.getLongitude(), center.getLatitude());


        // Routes are matched by their geometry, other features by their location
        if (routeGeometry != null) {
            searchStatementCondition.append(" CASE WHEN type='route' THEN");
            // ST_EnvelopesIntersects compares bounding boxes only, so a feature can match when its
            // box touches the line's box even if the shapes themselves do not meet.
            searchStatementCondition.append(" ST_EnvelopesIntersects(geometry, ST_GeomFromText(?, 4326)) = 1");
            searchStatementCondition.append(" ELSE ST_EnvelopesIntersects(location, ST_GeomFromText(?, 4326)) = 1");
            searchStatementCondition.append(" END");

            try {
                params.add(GeometryUtils.toWkt(routeGeometry, 0));
                params.add(GeometryUtils.toWkt(routeGeometry, 0));
            } catch (WktException ex) {
                ex.printStackTrace();
                // If the line cannot be written as WKT, the method returns an empty list without
                // running the query.
                return resultFeatures;
            }

        } else {

            // Without a route, search within 50 km of the center
            searchStatementCondition.append(" CASE WHEN type='route' THEN");
            // The centre point is transformed to SRID 3067 before buffering, so the 50000 is
            // applied in that system's units, and then transformed back to 4326 to compare with
            // the stored data.
            searchStatementCondition.append(" ST_EnvelopesIntersects(geometry, st_transform(st_buffer(st_transform(ST_GeomFromText(?, 4326), 3067), 50000), 4326)) = 1");
            searchStatementCondition.append(" ELSE ST_EnvelopesIntersects(location, st_transform(st_buffer(st_transform(ST_GeomFromText(?, 4326), 3067), 50000), 4326)) = 1");
            searchStatementCondition.append(" END");

            params.add(GeometryUtils.toWkt(geoPointCenter, 0));
            params.add(GeometryUtils.toWkt(geoPointCenter, 0));
        }

        if (searchStatementCondition.length() > 0) {
            searchStatementCondition.append(" AND");
        }
        searchStatementCondition.append(" provider_type_code IN (")
                .append(providerTypesStr.toString())
                .append(")");

        sql += searchStatementCondition;

        // Results are ordered by distance to the centre even when a marker line was used for
        // filtering; routes are measured by their geometry and other features by their location.
        sql += " ORDER BY CASE WHEN type='route' THEN";
        sql += " ST_Distance(geometry, ST_GeomFromText(?, 4326))";
        sql += " ELSE ST_Distance(location, ST_GeomFromText(?, 4326))";
        sql += " END";

        params.add(GeometryUtils.toWkt(geoPointCenter, 0));
        params.add(GeometryUtils.toWkt(geoPointCenter, 0));

        // A null limit leaves out the LIMIT clause and returns every match.
        if (limit != null) {
            sql += " LIMIT " + limit.toString();
        }

        try {

            Stmt statement = db.prepare(sql);

            for (int i = 1; i <= params.size(); i++) {
                statement.bind(i, params.get(i - 1));
            }

            while (statement.step()) {
                Feature2 feature = new Feature2();
                feature.providerTypeCode = statement.column_int(2);

                // Class-0 rows are dropped here. This happens after the SQL LIMIT, so fewer than
                // limit features can be returned. Geometry is not selected, so the returned
                // features carry only their location.
                if (feature.getFeatureClass() == 0) {
                    continue;
                }

                feature.id = statement.column_string(0);
                feature.type = statement.column_string(3);
                feature.name = statement.column_string(4);
                feature.typeName = statement.column_string(5);
                feature.additionalInfo = statement.column_string(6);
                feature.latitude = statement.column_double(7);
                feature.longitude = statement.column_double(8);

                resultFeatures.add(feature);
            }
            statement.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return resultFeatures;
    }

    /**
     * One ? is made for each id, for example three ids give IN (?,?,?). There is no ORDER BY, so
     * results need not follow the order of ids. Returns null, not an empty list, when the query
     * fails.
     */
    public List<Feature2> findByIds(List<String> ids) {
        Database db = openDatabase();

        String sql = String.format("SELECT id, provider, provider_type_code, type, name, type_name, additional_info, " +
                "ST_Y(location), ST_X(location), ST_AsText(geometry) " +
                "FROM features WHERE id in (%s)", String.join(",", Collections.nCopies(ids.size(), "?")));

        try {
            Stmt statement = db.prepare(sql);

            for (int i = 1; i <= ids.size(); i++) {
                statement.bind(i, ids.get(i - 1));
            }

            List<Feature2> resultFeatures = new ArrayList<>();

            while (statement.step()) {
                Feature2 feature = new Feature2();
                feature.providerTypeCode = statement.column_int(2);

                // Unlike findNearby, rows with class 0 are kept, with only providerTypeCode set.
                if (feature.getFeatureClass() == 0) {
                    resultFeatures.add(feature);
                    continue;
                }

                feature.id = statement.column_string(0);
                feature.type = statement.column_string(3);
                feature.name = statement.column_string(4);
                feature.typeName = statement.column_string(5);
                feature.additionalInfo = statement.column_string(6);
                feature.latitude = statement.column_double(7);
                feature.longitude = statement.column_double(8);


                if (statement.column(9) != null) {
                    feature.geometry = (OGCGeometry) WktParser.parse(statement.column_string(9));
                }

                // Routes without a parsed geometry are left out, so the result can be shorter than
                // the id list.
                if (feature.type.equals("route") && feature.geometry == null) {
                    continue;
                }

                resultFeatures.add(feature);
            }
            statement.close();

            return resultFeatures;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the route's geometry as a multi-line string. It is simplified with radius as
     * tolerance and, if markers are given, clipped to the line they form. Returns null when the
     * row is missing, the result is empty, the WKT is of another type, or the query fails.
     */
    public OGCMultiLineString getRouteGeometry(String featureId,
                                     Double radius,
                                     ArrayList markerOptionsList) {

        Database db = openDatabase();

        Polyline routeGeometry = null;

        if (markerOptionsList.size() > 0) {
            routeGeometry = GeometryBuilders.buildLineString(markerOptionsList);
        }

        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("SELECT ");

        // US symbols keep the decimal separator as "." whatever the device locale, so the number
        // is valid SQL; for example 12.3456789 becomes "12.345679". A null radius gives tolerance
        // 0.
        DecimalFormat fmt = new DecimalFormat("#.######");
        fmt.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        String simplifyToleranceStr = "0";
        if (radius != null) {
            simplifyToleranceStr = fmt.format(radius);
        }

        // Clip the simplified route to the given route area, if any
        if (routeGeometry != null) {
            sqlBuilder.append("ST_AsText(ST_Multi(ST_Intersection(");
            sqlBuilder.append("ST_Simplify(geometry, ");
            sqlBuilder.append(simplifyToleranceStr);
            sqlBuilder.append("), ");
            sqlBuilder.append("ST_GeomFromText('");
            // The marker line's WKT is written directly into the SQL as a quoted literal, not
            // bound as a parameter; only the feature id is bound.
            sqlBuilder.append(GeometryUtils.toWkt(routeGeometry, 0));
            sqlBuilder.append("', 4326)");
            sqlBuilder.append(")))");
        } else {
            // ST_Multi wraps the result, so a single linestring also comes back as a
            // multi-geometry and can pass the OGCMultiLineString check below.
            sqlBuilder.append("ST_AsText(ST_Multi(");
            sqlBuilder.append("ST_Simplify(geometry, ");
            sqlBuilder.append(simplifyToleranceStr);
            sqlBuilder.append(")))");
        }

        sqlBuilder.append(" FROM features WHERE id=? AND type=\"route\"");

        OGCMultiLineString resultRoute = null;

        String sql = sqlBuilder.toString();

        try {

            Stmt statement = db.prepare(sql);
            statement.bind(1, featureId);

            // Only the first row is read; a NULL result, for example when the intersection is
            // empty, leaves resultRoute null.
            if (statement.step() && (statement.column(0) != null)) {
                OGCGeometry parsedRoute = (OGCGeometry) WktParser.parse(statement.column_string(0));
                if (parsedRoute instanceof OGCMultiLineString) {
                    resultRoute = (OGCMultiLineString) parsedRoute;
                    // normalize is applied to the parsed route in place before it is returned.
                    GeometryUtils.normalize(resultRoute);
                }

            }
            statement.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return resultRoute;
    }

    /**
     * Reads the updated_date property from features_info; if several rows match, the last one read
     * wins, and null is returned when none match or the query fails.
     */
    public String getUpdatedDate() {
        Database db = openDatabase();

        String sql = "SELECT property_value FROM features_info WHERE property_name IS " + "\'updated_date\'";

        String updatedDate = null;

        try {

            Stmt statement = db.prepare(sql);

            while (statement.step()) {
                updatedDate = statement.column_string(0);
            }
            statement.close();

        } catch (jsqlite.Exception ex) {
            ex.printStackTrace();
        }

        return updatedDate;
    }

    /**
     * Finds features whose name contains query anywhere, through LIKE with % on both sides. They
     * are ordered by distance from center, computed after transforming both points to SRID 3067.
     * The center coordinates and limit are written into the SQL text; only the name pattern is
     * bound.
     */
    public List<Feature2> searchByName(String query, int limit, LatLng center) {

        Database db = openDatabase();

        List<Feature2> resultFeatures = new ArrayList<>();

        String sql = "SELECT id, provider, provider_type_code, type, name, type_name, additional_info, " +
                "ST_Y(location), ST_X(location), ST_AsText(geometry), " +
                "ST_Distance(Transform(location, 3067), Transform(SetSRID(ST_Point(" + center.getLongitude() +
                "," + center.getLatitude() + "), 4326), 3067)) " +
                "AS distance " +
                "FROM features " +
                "WHERE name LIKE ? " +
                "ORDER BY distance" +
                " LIMIT " + limit + " COLLATE NOCASE";

        try {
            Stmt statement = db.prepare(sql);
            statement.bind(1, "%" + query + "%");

            while (statement.step()) {
                Feature2 feature = new Feature2();
                feature.providerTypeCode = statement.column_int(2);

                // Class-0 rows and routes without geometry are dropped after the SQL LIMIT is
                // applied, so fewer than limit results may come back.
                if (feature.getFeatureClass() == 0) {
                    continue;
                }

                feature.id = statement.column_string(0);
                feature.type = statement.column_string(3);
                feature.name = statement.column_string(4);
                feature.typeName = statement.column_string(5);
                feature.additionalInfo = statement.column_string(6);

                feature.latitude = statement.column_double(7);
                feature.longitude = statement.column_double(8);

                if (statement.column(9) != null) {
                    feature.geometry = (OGCGeometry) WktParser.parse(statement.column_string(9));
                }

                // Distance is read from the computed column that the query also sorts by, so the
                // list is in increasing distance order.
                feature.distance = statement.column_double(10);

                if (feature.type.equals("route") && feature.geometry == null) {
                    continue;
                }

                resultFeatures.add(feature);
            }
            statement.close();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return resultFeatures;
    }

}
