// Stand-in for Mapbox GL's MapboxMap (its AAR is a native renderer that cannot run on a JVM): the
// camera and projection of a map that is not drawn.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MapboxMap {

    private final Projection projection;
    private final CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private final double maxZoomLevel = 22;

    MapboxMap(MapView mapView) {
        this.projection = new Projection(mapView, this);
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public double getMaxZoomLevel() {
        return maxZoomLevel;
    }
}
