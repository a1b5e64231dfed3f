// Stand-in for Mapbox GL's CameraUpdateFactory (its AAR is a native renderer that cannot run on a JVM): only the
// updates the app asks for.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition(latLng, map.getCameraPosition().zoom, map.getCameraPosition().bearing);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition(latLng, zoom, map.getCameraPosition().bearing);
    }

    public static CameraUpdate zoomTo(double zoom) {
        return map -> new CameraPosition(map.getCameraPosition().target, zoom, map.getCameraPosition().bearing);
    }

    public static CameraUpdate zoomIn() {
        return map -> new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom + 1, map.getCameraPosition().bearing);
    }

    public static CameraUpdate zoomOut() {
        return map -> new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom - 1, map.getCameraPosition().bearing);
    }

    public static CameraUpdate bearingTo(double bearing) {
        return map -> new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom, bearing);
    }

    /**
     * Centres on the bounds; the zoom is the largest at which they fit in the view less padding
     * (Web Mercator, 512 px tiles).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            LatLng center = new LatLng((bounds.getLatNorth() + bounds.getLatSouth()) / 2, (bounds.getLonEast() + bounds.getLonWest()) / 2);
            // The view's size in pixels, from its visible region at the current zoom.
            VisibleRegion region = map.getProjection().getVisibleRegion();
            double worldSize = 512 * Math.pow(2, map.getCameraPosition().zoom);
            double width = Math.max(1, (region.farRight.getLongitude() - region.farLeft.getLongitude()) / 360 * worldSize - 2 * padding);
            double height = Math.max(1, (mercatorY(region.nearLeft.getLatitude()) - mercatorY(region.farLeft.getLatitude())) * worldSize - 2 * padding);
            double spanX = Math.max(1e-9, (bounds.getLonEast() - bounds.getLonWest()) / 360);
            double spanY = Math.max(1e-9, Math.abs(mercatorY(bounds.getLatNorth()) - mercatorY(bounds.getLatSouth())));
            double zoom = Math.log(Math.min(width / spanX, height / spanY) / 512) / Math.log(2);
            return new CameraPosition(center, Math.min(zoom, map.getMaxZoomLevel()), map.getCameraPosition().bearing);
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
