// Stand-in for Mapbox GL's CameraPosition (its AAR is a native renderer that cannot run on a
// JVM): only the members the app calls.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom) {
        this(target, zoom, 0);
    }

    public CameraPosition(LatLng target, double zoom, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }
}
