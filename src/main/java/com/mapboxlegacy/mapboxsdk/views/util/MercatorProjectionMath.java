/*
 * Converts between latitude/longitude and pixel positions on a square Web Mercator map whose side
 * length comes from Projection.mapSize at the given zoom. The forward conversion wraps and then
 * clips the coordinates, maps them onto a 0..1 unit square and scales that to pixels. The inverse
 * wraps and clips the pixels, recenters them on zero and inverts the Mercator formulas. The
 * getters expose the clipping bounds that both directions use.
 */
package com.mapboxlegacy.mapboxsdk.views.util;

import android.graphics.PointF;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

public class MercatorProjectionMath implements IProjectionMath {

    public static final int RADIUS_EARTH_METERS = 6378137;
    /**
     * Latitude is clipped here so the Mercator y stays finite: at ±90 the sine is ±1, and the log
     * below would then take 0 or divide by 0.
     */
    public static final double MIN_LATITUDE = -85.05112878;
    public static final double MAX_LATITUDE = 85.05112878;
    public static final double MIN_LONGITUDE = -180;
    public static final double MAX_LONGITUDE = 180;

    private static double clip(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    // Moves n by whole intervals into minValue..maxValue.
    private static double wrap(double n, double minValue, double maxValue, double interval) {
        // This loops rather than using modulo, so the interval must be positive; for example,
        // wrap(190, -180, 180, 360) gives -170.
        while (n < minValue) {
            n += interval;
        }
        while (n > maxValue) {
            n -= interval;
        }
        return n;
    }

    @Override
    public PointF latLongToPixelXY(double latitude, double longitude, float zoom, PointF reuse) {
        // A latitude of 95 wraps to -85 here, before clipping.
        latitude = wrap(latitude, -90, 90, 180);
        longitude = wrap(longitude, -180, 180, 360);

        PointF pointF;
        // When reuse is given, that same object is filled and returned, which lets callers avoid
        // an allocation.
        if (reuse == null) {
            pointF = new PointF();
        } else {
            pointF = reuse;
        }

        latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
        longitude = clip(longitude, MIN_LONGITUDE, MAX_LONGITUDE);

        // Normalized Web Mercator coordinates in the range 0..1
        double x = (longitude + 180) / 360;
        double sinLatitude = Math.sin(latitude * Math.PI / 180);
        // Example: latitude 0 gives sinLatitude 0 and log(1) = 0, so y = 0.5; longitude 0 gives x
        // = 0.5, the map centre.
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

        float mapSize = Projection.mapSize(zoom);
        // Clipping to mapSize - 1 keeps longitude 180 and the clipped poles inside the last pixel
        // instead of one past it.
        pointF.x = (float) clip(x * mapSize, 0, mapSize - 1);
        pointF.y = (float) clip(y * mapSize, 0, mapSize - 1);

        return pointF;
    }

    @Override
    public LatLng pixelXYToLatLong(double x, double y, float zoom) {
        double mapSize = Projection.mapSize(zoom);
        x = wrap(x, 0, mapSize - 1, mapSize);
        y = wrap(y, 0, mapSize - 1, mapSize);

        x = (clip(x, 0, mapSize - 1) / mapSize) - 0.5;
        // Y is flipped so that north is positive; a pixel at mapSize/2 gives y = 0, exp(0) = 1,
        // atan(1) = π/4, and latitude 90 - 90 = 0.
        y = 0.5 - (clip(y, 0, mapSize - 1) / mapSize);

        double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        double longitude = 360 * x;
        return new LatLng(latitude, longitude);
    }

    @Override
    public double getMinLatitude() {
        return MIN_LATITUDE;
    }

    @Override
    public double getMaxLatitude() {
        return MAX_LATITUDE;
    }

    @Override
    public double getMinLongitude() {
        return MIN_LONGITUDE;
    }

    @Override
    public double getMaxLongitude() {
        return MAX_LONGITUDE;
    }
}
