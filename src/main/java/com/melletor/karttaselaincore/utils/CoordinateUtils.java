/*
 * Converts between coordinate systems and groups nearby points. The three methods ending in
 * ToLatLng reproject integer northing/easting pairs through a spatial SQL query on the shared
 * SyncDatabase. latLngToGrid and the project/unproject helpers instead use proj4j projections
 * built once in static fields. formatCoordinates combines a lat/lon line and a grid line for
 * display, and clusterPoints greedily groups Clusterable items around seeds taken in list order.
 */
package com.melletor.karttaselaincore.utils;

import geometry.GeoPoint;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.resources.ids.StringIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jsqlite.Database;
import jsqlite.Stmt;

import app.sync.SyncDatabase;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public abstract class CoordinateUtils {

    /**
     * Reprojects a whole-number northing/easting pair from SRID 3067 to SRID 4326 in the database.
     * It returns null if no row comes back, or if the query throws, after logging the error.
     */
    public static LatLng etrsToLatLng(Context context, int northing, int easting) {
        LatLng result = null;

        Stmt stmt = null;
        Database db = SyncDatabase.getInstance(context).getDatabase();
        try {
            // MakePoint appears once per output column, so easting (x) and then northing (y) are
            // bound to both placeholder pairs in that order.
            stmt = db.prepare("SELECT X(Transform(MakePoint(?, ?, 3067), 4326)) as lon, Y(Transform(MakePoint(?, ?, 3067), 4326)) as lat");
            stmt.bind(1, easting);
            stmt.bind(2, northing);
            stmt.bind(3, easting);
            stmt.bind(4, northing);

            if (stmt.step()) {
                double lon = stmt.column_double(0);
                double lat = stmt.column_double(1);

                // The query returns longitude first, but LatLng takes latitude first.
                result = new LatLng(lat, lon);
            }

        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the statement whether or not the query worked; the shared Database stays
            // open.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same as etrsToLatLng but with source SRID 2393.
     */
    public static LatLng kkjToLatLng(Context context, int northing, int easting) {
        LatLng result = null;

        Stmt stmt = null;
        Database db = SyncDatabase.getInstance(context).getDatabase();
        try {
            stmt = db.prepare("SELECT X(Transform(MakePoint(?, ?, 2393), 4326)) as lon, Y(Transform(MakePoint(?, ?, 2393), 4326)) as lat");
            stmt.bind(1, easting);
            stmt.bind(2, northing);
            stmt.bind(3, easting);
            stmt.bind(4, northing);

            if (stmt.step()) {
                double lon = stmt.column_double(0);
                double lat = stmt.column_double(1);

                result = new LatLng(lat, lon);
            }

        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same again with source SRID 3395.
     */
    public static LatLng mercatorToLatLng(Context context, int northing, int easting) {
        LatLng result = null;

        Stmt stmt = null;
        Database db = SyncDatabase.getInstance(context).getDatabase();
        try {
            stmt = db.prepare("SELECT X(Transform(MakePoint(?, ?, 3395), 4326)) as lon, Y(Transform(MakePoint(?, ?, 3395), 4326)) as lat");
            stmt.bind(1, easting);
            stmt.bind(2, northing);
            stmt.bind(3, easting);
            stmt.bind(4, northing);

            if (stmt.step()) {
                double lon = stmt.column_double(0);
                double lat = stmt.column_double(1);

                result = new LatLng(lat, lon);
            }

        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private static final Projection etrsProjection =
            new CRSFactory().createFromParameters(null, new String[] {"+title=ETRS-TM35FIN", "+proj=utm", "+ellps=GRS80", "+zone=35"}).getProjection();

    public static class GridPoint {
        public GridPoint(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int row;
        public int column;
    }

    public static GridPoint latLngToGrid(double lat, double lon) {
        ProjCoordinate coordinate = new ProjCoordinate();
        coordinate.x = lon;
        coordinate.y = lat;
        GridPoint gridPoint = null;

        // proj4j takes x as longitude and y as latitude, the reverse of this method's parameter
        // order.
        ProjCoordinate etrsCoordinate = etrsProjection.project(new ProjCoordinate(lon, lat), new ProjCoordinate());

        int e = (int)Math.round(etrsCoordinate.x);
        int n = (int)Math.round(etrsCoordinate.y);

        // Rounded northing becomes row and rounded easting becomes column, e.g. x 385000.6, y
        // 6672000.4 give row 6672000, column 385001.
        gridPoint = new GridPoint(n, e);

        return gridPoint;
    }

    /**
     * Shifts a code by a fixed 50000, e.g. 12 becomes 50012.
     */
    public static int offsetCode(int code) {
        return code + 50000;
    }

    public static String formatCoordinates(Context context, LatLng pos) {
        if (context != null && pos != null) {
            // Locale.US keeps a dot as the decimal separator, while the grid line below uses the
            // default locale. A null context or position yields an empty string instead.
            String coordinates = String.format(Locale.US, context.getString(StringIds.latLngFormat), pos.getLatitude(), pos.getLongitude()) + "\n";
            GridPoint grid = latLngToGrid(pos.getLatitude(), pos.getLongitude());
            coordinates += String.format(context.getString(StringIds.gridCoordinatesFormat), grid.row, grid.column);
            return coordinates;
        }
        return "";
    }

    /**
     * Uses one-degree bands centred on whole degrees: 19.5 or less gives 19, 30.5 and up gives 31,
     * and 24.9 lies in 24.5–25.5 so it gives 25.
     */
    public static int zoneForLongitude(double longitude) {
        int zone = 27;

        if (longitude <= 19.5)
            zone = 19;
        else if (longitude >19.5 && longitude < 20.5)
            zone = 20;
        else if (longitude >=20.5 && longitude < 21.5)
            zone = 21;
        else if (longitude >=21.5 && longitude < 22.5)
            zone = 22;
        else if (longitude >=22.5 && longitude < 23.5)
            zone = 23;
        else if (longitude >=23.5 && longitude < 24.5)
            zone = 24;
        else if (longitude >=24.5 && longitude < 25.5)
            zone = 25;
        else if (longitude >=25.5 && longitude < 26.5)
            zone = 26;
        else if (longitude >= 26.5 && longitude < 27.5)
            zone = 27;
        else if (longitude >= 27.5 && longitude < 28.5)
                zone = 28;
            else if (longitude >= 28.5 && longitude < 29.5)
                zone = 29;
            else if (longitude >= 29.5 && longitude < 30.5)
                zone = 30;
            else
                zone = 31;

        return zone;
    }

    public interface Clusterable {
        LatLng getLatLng();
    }

    public static class Cluster {
        public List<Clusterable> items;

        public Cluster() {
            this.items = new ArrayList<>();
        }

        /**
         * Arithmetic mean of item coordinates, e.g. (60,24) and (62,26) give (61,25); an empty
         * cluster divides by zero and yields NaN.
         */
        public LatLng centroid() {
            double lat = 0;
            double lon = 0;

            for(Clusterable clusterable : this.items) {
                lat += clusterable.getLatLng().getLatitude();
                lon += clusterable.getLatLng().getLongitude();
            }

            return new LatLng(lat/this.items.size(), lon/this.items.size());
        }

        public String countText() {
            return String.valueOf(this.items.size());
        }
    }

    /**
     * Takes the first remaining item as seed and removes it; its neighbours join only if the group
     * is big enough. Returns null only for an empty list.
     */
    private static Cluster takeNextCluster(List<Clusterable> mLocations, final double radius, final int minNPoints) {
        if (mLocations.isEmpty()) return null;

        Cluster cluster = new Cluster();

        Clusterable seed = mLocations.remove(0);
        cluster.items.add(seed);
        List<Clusterable> nearPoints = new ArrayList<>();
        for (Clusterable clusterable : mLocations) {
            // Distance is measured from the seed alone and must be strictly below radius, so
            // neighbours of neighbours are not chained in.
            if (seed.getLatLng().distanceTo(clusterable.getLatLng()) < radius && clusterable != seed) {
                nearPoints.add(clusterable);
            }
        }

        // The seed counts and the test is strict: with minNPoints 3, seed plus 2 neighbours makes
        // 3, not more, so the seed stays alone and the neighbours remain for later seeds.
        if (nearPoints.size() + 1 > minNPoints) {
            cluster.items.addAll(nearPoints);
        }
        mLocations.removeAll(cluster.items);
        return cluster;
    }

    /**
     * Each distinct item ends in exactly one cluster, possibly alone, and results depend on list
     * order. Work happens on a copy, then clustered items are removed from the caller's list,
     * which therefore ends up empty and must be modifiable.
     */
    public static List<Cluster> clusterPoints(List<Clusterable> mLocations, final double radius, final int minNPoints) {
        List<CoordinateUtils.Cluster> mClusters = new ArrayList<>();
        List<Clusterable> unClusteredPoints = new ArrayList(mLocations);

        while (!unClusteredPoints.isEmpty()) {
            Cluster cluster = takeNextCluster(unClusteredPoints, radius, minNPoints);
            if (cluster != null) {
                mClusters.add(cluster);
            }
        }

        for (Cluster cluster : mClusters) {
            mLocations.removeAll(cluster.items);
        }

        return mClusters;
    }

    /**
     * Spherical Mercator on a sphere of radius 6378137 m.
     */
    public final static Projection mercatorProjection =
            new CRSFactory().createFromParameters(null, "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +wktext +no_defs").getProjection();

    /**
     * Inverse projection: returns longitude as x and latitude as y.
     */
    public static GeoPoint unprojectPoint(GeoPoint p, Projection projection) {
        ProjCoordinate coordinate = projection.inverseProject(
                new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
        return new GeoPoint(coordinate.x, coordinate.y);
    }

    /**
     * Forward projection from longitude x and latitude y.
     */
    public static GeoPoint projectPoint(GeoPoint p, Projection projection) {
        ProjCoordinate coordinate = projection.project(
                new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
        return new GeoPoint(coordinate.x, coordinate.y);
    }
}
