// Stand-in for Mapbox GL's CameraUpdate (its AAR is a native renderer that cannot run on a JVM): a change
// of camera worked out from the map's current camera.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
