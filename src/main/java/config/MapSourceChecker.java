package config;

import android.content.Context;

import app.core.MapSource;
import app.core.SettingsStore;

import java.util.List;

/**
 * Keeps the selected maps within what the subscription allows: without a valid subscription only
 * maps open to free use stay selected.
 */
public abstract class MapSourceChecker {

    /**
     * A selected base map that needs a subscription is replaced by the layer list's default map,
     * and such overlays are removed.
     */
    public static void ensureAllowed(Context context) {
        if (SettingsStore.isSubscriptionValid(context)) {
            return;
        }
        MapSource mapType = SettingsStore.getMapType(context);
        if (mapType != null && !mapType.freeUse) {
            SettingsStore.setMapType(context, MapSource.getDefault(context));
        }
        for (MapSource overlay : (List<MapSource>) SettingsStore.getMapOverlays(context)) {
            if (overlay != null && !overlay.freeUse) {
                SettingsStore.removeMapOverlay(context, overlay);
            }
        }
    }
}
