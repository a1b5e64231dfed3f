/*
 * Marker placed at a long-pressed location, carrying the formatted coordinates as its text. It has
 * no feature id, tooltip or sort order, and its initialize does nothing because the icon is set
 * once in the constructor. equals treats two markers as the same only when both location and text
 * match.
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

public class LongPressMarker extends BaseMarker {
    /**
     * Shared by every instance: it is built from the resource on the first construction and reused
     * afterwards.
     */
    private static Drawable icon;
    public String text;
    public LatLng location;

    public LongPressMarker(Context context, String text, LatLng location) {
        super(text, null, location, (int) context.getResources().getDimension(AppDimens.markerSize));
        if(icon == null)
            icon = createScaledIcon(context, DefaultValues.longPressIconRes);

        setMarker(icon, false);
        // Anchors the icon's bottom center at the location.
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        this.text = text;
        this.location = location;
    }

    @Override
    protected String getFeatureId() {
        return null;
    }

    @Override
    protected long getSortOrder() {
        return 0;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        return null;
    }

    @Override
    void initialize(Context context, MapView mapView) {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Exact class check, so an instance of a subclass never equals a LongPressMarker.
        if (getClass() != obj.getClass()) return false;

        LongPressMarker that = (LongPressMarker) obj;

        // Markers without a location or text are never equal
        if (location == null || that.location == null || !location.equals(that.location))
            return false;
        if (text == null || that.text == null || !text.equals(that.text)) return false;
        return true;
    }
}
