/*
 * Map marker for one Annotation. initialize picks its icon from the annotation's pending state,
 * its type, its custom icon and colour, and whether it is the selected annotation. Stock icons are
 * scaled once into static drawables shared by every ItemMarker. The marker is drawn at half
 * opacity when snoozed and gets a wider tap area than its icon. A tooltip click ends annotation or
 * route creation, moves the map to the annotation and stores it as the selected one.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.melletor.karttaselaincore.map.MapSessionManager;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.InfoWindow;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;

import app.sync.Annotation;

import app.core.MapSelection;
import app.core.SettingsStore;

import ui.themed.ImageTintUtils;

import java.util.Hashtable;

public class ItemMarker extends BaseMarker {
    /**
     * Built on first use with the dimensions of the context passed at that time, then reused by
     * every later marker.
     */
    private static Drawable defaultMarker;
    private static Drawable selectedMarker;
    private static Drawable activeMarker;
    private static Drawable selectedActiveMarker;
    private static Drawable storageMarker;
    /**
     * Looked up by an "icon;color" key in the custom-icon branch of initialize.
     */
    private static Hashtable markerCache = new Hashtable<>();
    private final Annotation item;
    /**
     * Null until initialize takes the stock-icon branch; the other branches leave it unchanged.
     */
    private Boolean selected = null;

    public ItemMarker(Context context, MapView mapView, Annotation annotation) {
        super(annotation.name, null, annotation.location, (int) context.getResources().getDimension(AppDimens.itemMarkerDimension));

        this.item = annotation;
        // Called here so the icon is set before the marker is used; initialize reads the item
        // field, so item must be assigned above this call.
        initialize(context, mapView);

        // Only checks that a snooze timestamp is set, not whether it lies in the future.
        if (annotation.snoozeUntilTimestamp != null && SettingsStore.isFeatureEnabled(context, SettingsStore.FeatureKey.Snooze)) {
            this.setOpacity(0.5);
        } else {
            this.setOpacity(1.0);
        }
    }

    @Override
    protected boolean isStandardMode(Context context) {
        // The four listed annotation types never count as standard mode, whatever super returns.
        return super.isStandardMode(context) && !item.type.equals("varasto")
                && !item.type.equals("paaura") && !item.type.equals("sahkolinja")
                && !item.type.equals("kuvio");
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        final InfoWindow tooltip = new InfoWindow(LayoutResources.markerTooltip, mapView);
        // A click anywhere on the tooltip view runs onTooltipClicked.
        tooltip.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onTooltipClicked(tooltip);
            }
        });

        LinearLayout layout = tooltip.getView().findViewById(IdResources.tooltipLayout);
        // Tints the tooltip background with the theme's custom colour, falling back to the stock
        // tooltip colour.
        ImageTintUtils.tint(layout.getBackground(), SettingsStore.getCustomColor(mapView.getContext(), SettingsStore.ThemeColorKey.MarkerTooltipBackground, ContextCompat.getColor(mapView.getContext(), AppColors.markerTooltipBackground)));

        tooltip.setOnTouchListener(null);

        return tooltip;
    }

    @Override
    protected String getFeatureId() {
        return item.id;
    }

    @Override
    protected long getSortOrder() {
        // The annotation's modification time is the sort key.
        return item.modifiedTimestamp;
    }

    @Override
    protected RectF getHitBounds(Projection pj, RectF bounds) {
        RectF result = super.getHitBounds(pj, bounds);
        float width = result.right - result.left;
        // Pads every side by 30% of the width, vertical sides included: a 40 px wide box gains 12
        // px on each side, becoming 64 px wide and 24 px taller.
        float pad = (width * 0.3f);
        result.left -= pad;
        result.right += pad;
        result.bottom += pad;
        result.top -= pad;
        return result;
    }

    @Override
    public void initialize(Context context, MapView mapView) {
        // Selected when the stored annotation selection has this id; a missing selection compares
        // unequal.
        boolean selected = getFeatureId().equals(SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation));
        Annotation selectedItem = getItem();

        // Bottom centre is the default hotspot; the storage and custom icons below switch to
        // centre.
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        if (selectedItem.isPending()) {
            // A pending item also uses the large icon when it is the route currently being
            // recorded, matched by its local id.
            boolean selectedTrack = getFeatureId().equals(SettingsStore.getRecordedRouteLocalId(context));
            if (selected || selectedTrack) {
                if (selectedActiveMarker == null) {
                    selectedActiveMarker = scaleIcon(context, DefaultValues.pendingMarkerIcon, (int) context.getResources().getDimension(AppDimens.selectedMarkerIconSize));
                }

                setMarker(selectedActiveMarker, false);
            } else {
                if (activeMarker == null) {
                    activeMarker = scaleIcon(context, DefaultValues.pendingMarkerIcon, (int) context.getResources().getDimension(AppDimens.markerIconSize));
                }

                setMarker(activeMarker, false);
            }

        } else {
            if (selectedItem.type.equals("varasto")) {
                if (storageMarker == null) {
                    storageMarker = scaleIcon(context, DefaultValues.storageMarkerIcon, (int) context.getResources().getDimension(AppDimens.storageMarkerIconSize));
                }

                setMarker(storageMarker, false);
                setHotspot(Marker.HotspotPlace.CENTER);
            } else
                //custom marker and color
                if (SettingsStore.hasCustomName(context) && !TextUtils.isEmpty(selectedItem.icon) && !"0".equals(selectedItem.icon) && !TextUtils.isEmpty(selectedItem.color)) {
                    // Custom icons need the setting on, a non-empty icon other than "0", and a
                    // colour; the cache key combines icon and colour.
                    String res = selectedItem.icon + ";" + selectedItem.color;
                    Drawable cached = (Drawable) markerCache.get(res);

                    if (cached == null) {
                        int dimension = (int) (selected ? context.getResources().getDimension(AppDimens.selectedCustomMarkerIconSize) : context.getResources().getDimension(AppDimens.customMarkerIconSize));
                        // Integer.valueOf throws NumberFormatException when icon or color is not a
                        // decimal integer; the icon size depends on whether the marker is
                        // selected.
                        cached = ImageTintUtils.createIconDrawable(context, Integer.valueOf(selectedItem.icon), Integer.valueOf(selectedItem.color), dimension);
                    }

                    setMarker(cached, false);
                    setHotspot(Marker.HotspotPlace.CENTER);
                } else {
                    if (selected) {
                        if (selectedMarker == null) {
                            selectedMarker = scaleIcon(context, DefaultValues.markerIcon, (int) context.getResources().getDimension(AppDimens.selectedMarkerIconSize));
                        }

                        setMarker(selectedMarker, false);

                        this.selected = true;
                    } else {
                        if (defaultMarker == null) {
                            defaultMarker = scaleIcon(context, DefaultValues.markerIcon, (int) context.getResources().getDimension(AppDimens.markerIconSize));
                        }

                        setMarker(defaultMarker, false);

                        this.selected = false;
                    }
                }
        }
    }

    public Annotation getItem() {
        return this.item;
    }

    /**
     * Ends any annotation or route creation mode before moving the map to the item and saving it
     * as the selected annotation.
     */
    protected void onTooltipClicked(InfoWindow tooltip) {
        if (SettingsStore.isCreatingAnnotation(tooltip.getView().getContext())) {
            SettingsStore.setCreatingAnnotation(tooltip.getView().getContext(), false);
        }

        if (SettingsStore.isCreatingRoute(tooltip.getView().getContext())) {
            SettingsStore.setCreatingRoute(tooltip.getView().getContext(), false);
        }

        MapSessionManager.getCurrentMap().tryMoveTo(this.item.getLocation(), null);
        SettingsStore.saveSelectedMarker(tooltip.getView().getContext(), MapSelection.SelectionType.Annotation, this.item.id, this.item.location);
    }
}
