// Stand-in for Mapbox GL's OnMapReadyCallback (its AAR is a native renderer that cannot run on a
// JVM): called with the map once it is ready.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
