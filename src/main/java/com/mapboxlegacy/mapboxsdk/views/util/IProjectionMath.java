package com.mapboxlegacy.mapboxsdk.views.util;

import android.graphics.PointF;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * Converts between coordinates and map pixels of one projection, for maps that are not drawn in
 * the old SDK's own Web Mercator (MercatorProjectionMath is that one).
 */
public interface IProjectionMath {

    PointF latLongToPixelXY(double latitude, double longitude, float zoom, PointF reuse);

    LatLng pixelXYToLatLong(double x, double y, float zoom);

    double getMinLatitude();

    double getMaxLatitude();

    double getMinLongitude();

    double getMaxLongitude();
}
