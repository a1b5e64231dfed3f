package app.map2;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * Listener for location changes.
 */
public interface LatLngListener {
    /**
     * Uses the legacy Mapbox LatLng type, not a geojson type.
     */
    void onLocationChanged(LatLng location);
}
