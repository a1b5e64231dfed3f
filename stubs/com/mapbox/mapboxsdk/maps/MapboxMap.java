// Stand-in for Mapbox GL's MapboxMap (its AAR is a native renderer that cannot run on a JVM): the
// camera, projection, style and listeners of a map that is not drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    private final Projection projection;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private final double maxZoomLevel = 22;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private Style style;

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

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Style getStyle() {
        return style;
    }

    /**
     * Moves the camera at once; the move and idle listeners are told.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        cameraPosition = new CameraPosition(position.target, Math.max(0, Math.min(maxZoomLevel, position.zoom)), position.bearing);
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    /**
     * Nothing is drawn, so there is no animation: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = new Style(builder);
        if (callback != null) {
            callback.onStyleLoaded(style);
        }
    }

    /**
     * Nothing is rendered, so no features are found under the point.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return Collections.emptyList();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    // A tap on the view at the point; the first listener that handles it ends the round.
    void onClick(PointF point, boolean longClick) {
        LatLng latLng = projection.fromScreenLocation(point);
        if (longClick) {
            for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
                if (listener.onMapLongClick(latLng)) {
                    return;
                }
            }
        } else {
            for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
                if (listener.onMapClick(latLng)) {
                    return;
                }
            }
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
