// Stand-in for Mapbox GL's Projection (its AAR is a native renderer that cannot run on a JVM):
// Web Mercator with 512 px tiles around the camera, the view's centre on the camera's target.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    private static final double TILE_SIZE = 512;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /**
     * Only the camera's target and zoom are used and its bearing is ignored, unlike Mapbox's
     * projection, which follows a rotated camera.
     */
    public PointF toScreenLocation(LatLng location) {
        double worldSize = TILE_SIZE * Math.pow(2, mapboxMap.getCameraPosition().zoom);
        LatLng target = mapboxMap.getCameraPosition().target;
        double x = (worldX(location) - worldX(target)) * worldSize + mapView.getWidth() / 2.0;
        double y = (worldY(location) - worldY(target)) * worldSize + mapView.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    public LatLng fromScreenLocation(PointF point) {
        double worldSize = TILE_SIZE * Math.pow(2, mapboxMap.getCameraPosition().zoom);
        LatLng target = mapboxMap.getCameraPosition().target;
        double x = worldX(target) + (point.x - mapView.getWidth() / 2.0) / worldSize;
        double y = worldY(target) + (point.y - mapView.getHeight() / 2.0) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        // The bounds are read off the corners of an unrotated view, so they match Mapbox's only
        // while the bearing is zero.
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, new LatLngBounds(
                farLeft.getLatitude(), farRight.getLongitude(), nearLeft.getLatitude(), nearLeft.getLongitude()));
    }

    // Position on the world square, 0..1 from west and from north.
    private static double worldX(LatLng location) {
        return (location.getLongitude() + 180) / 360;
    }

    private static double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.getLatitude()));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
