/*
 * Marks one point of the planned route: index 0 shows the start icon anchored at its bottom
 * center, and other points show the numbered icon centered on the point. Both icons are static,
 * built once and shared by all instances. The feature id is derived from the index, and
 * MapOverlayController uses that prefix to drop these markers on every refresh.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.InfoWindow;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;

public class PlannedRouteMarker extends BaseMarker {
    private static Drawable startIcon;
    private static Drawable numberedIcon;
    private final int index;

    public PlannedRouteMarker(Context context, MapView mapView, LatLng latLng, int index) {
        super(null, null, latLng, (int) context.getResources().getDimension(AppDimens.markerSize));
        this.index = index;
        // initialize reads index, so it is called only after index is set.
        initialize(context, mapView);
    }

    @Override
    protected boolean isStandardMode(Context context) {
        // Returning false makes MarkerOverlay ignore taps on these markers.
        return false;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        return null;
    }

    @Override
    protected String getFeatureId() {
        // For example, the third point, index 2, gets "planned_route_marker_2".
        return "planned_route_marker_" + index;
    }

    @Override
    protected long getSortOrder() {
        return 0;
    }

    @Override
    void initialize(Context context, MapView mapView) {
        if (startIcon == null) {
            startIcon = createScaledIcon(context, DefaultValues.startIconRes);
        }
        if (numberedIcon == null) {
            // Scaled to the numberedIconSize dimension, unlike the start icon.
            numberedIcon = scaleIcon(context, DefaultValues.numberedIconRes, (int) context.getResources().getDimension(AppDimens.numberedIconSize));
        }
        if (index == 0) {
            setMarker(startIcon, false);
            setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        } else {
            setMarker(numberedIcon, false);
            setHotspot(Marker.HotspotPlace.CENTER);
        }
    }
}
