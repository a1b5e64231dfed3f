package app.map.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.InfoWindow;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.trackers.Tracker2;
import ui.themed.ImageTintUtils;

/**
 * Marker for one shown tracker, titled with its name. Its feature id is the tracker id and its
 * sort order the tracker's lastUpdate, which MapOverlayController compares to rebuild the marker
 * when the tracker reports again.
 */
public class TrackerMarker extends BaseMarker {
    /**
     * Created by the first instance and shared by every later one.
     */
    private static Drawable icon;
    private final Tracker2 tracker;

    public TrackerMarker(Context context, Tracker2 tracker, MapView mapView) {
        super(tracker.name, null, tracker.location, (int) context.getResources().getDimension(AppDimens.markerSize));
        this.tracker = tracker;
        initialize(context, mapView);
    }

    public Tracker2 getTracker() {
        return tracker;
    }

    @Override
    protected String getFeatureId() {
        return tracker.id;
    }

    @Override
    protected long getSortOrder() {
        return tracker.trackingTimestamp;
    }

    /**
     * The tooltip shows the tracker's name. MarkerOverlay leaves tracker tooltips open when
     * another marker is selected.
     */
    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        InfoWindow tooltip = new InfoWindow(LayoutResources.markerTooltip, mapView);
        LinearLayout layout = tooltip.getView().findViewById(IdResources.tooltipLayout);
        ImageTintUtils.tint(layout.getBackground(), SettingsStore.getCustomColor(mapView.getContext(), SettingsStore.ThemeColorKey.MarkerTooltipBackground, ContextCompat.getColor(mapView.getContext(), AppColors.markerTooltipBackground)));
        return tooltip;
    }

    @Override
    void initialize(Context context, MapView mapView) {
        if (icon == null) {
            icon = createScaledIcon(context, DefaultValues.trackerIcon);
        }
        setMarker(icon, false);
        setHotspot(Marker.HotspotPlace.CENTER);
    }
}
