package app.map.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.InfoWindow;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import app.map2.MapKeys;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;

/**
 * Marker for the search result that MapOverlayController holds. There is only ever one, so every
 * instance has the same fixed feature id, which is also the id the selection is saved under: the
 * same id as the search result's feature on the Mapbox GL map.
 */
public class SearchResultMarker extends BaseMarker {
    public static final String featureId = MapKeys.searchResultKey;
    /**
     * Created by the first instance and shared by every later one.
     */
    private static Drawable icon;

    public SearchResultMarker(Context context, String name, LatLng position) {
        super(name, null, position, (int) context.getResources().getDimension(AppDimens.markerSize));
        initialize(context, null);
    }

    @Override
    protected String getFeatureId() {
        return featureId;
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
        if (icon == null) {
            icon = createScaledIcon(context, DefaultValues.locationIcon);
        }
        setMarker(icon, false);
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
    }
}
