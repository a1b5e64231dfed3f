/*
 * Reads map settings from one SharedPreferences file that getPreferences opens once and keeps in a
 * static field, and every getter goes through that field. String settings without a stored value
 * fall back to null. Markers and routes are stored as a comma-separated name list plus per-name
 * keys built with String.format. Positions are integer micro-degrees that are divided by 1E06 into
 * LatLng. The stored map type is turned into layer ids for MapSource lookups, and the zoom level
 * is shifted down by a fixed correction.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.MapSource;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class MapPreferences {

    private static SharedPreferences preferences;

    private static final String defaultInstallationId = null;

    private static final String defaultToken = null;
    public static String getToken(Context context) {
        return getPreferences(context).getString("token", defaultToken);
    }

    public MapPreferences() { }

    /**
     * An unset type falls back to DefaultMap; a type that toLayerName cannot map returns null
     * without calling MapSource.
     */
    public static MapSource getMapType(Context context) {
        String nameIfAny = getPreferences(context).getString("mapType", "DefaultMap");
        String name = toLayerName(nameIfAny);
        if (name != null)
            return MapSource.findById(context, name);
        return null;
    }

    private final static String defaultMarkers = null;

    /**
     * Counts raw comma-separated entries, so empty names between commas are counted here although
     * getMarkers skips them; split drops only trailing empty entries, so a,,b counts 3.
     */
    public static int getMarkerCount(Context context) {
        String markersIfAny = getPreferences(context).getString("mapMarkers", defaultMarkers);
        if (markersIfAny != null && markersIfAny.length() > 0)
            return markersIfAny.split(",").length;
        return 0;
    }

    public static List<MapMarker> getMarkers(Context context) {
        List markers = new ArrayList();
        SharedPreferences preferences = getPreferences(context);
        String markersIfAny = preferences.getString("mapMarkers", defaultMarkers);
        if (markersIfAny != null && markersIfAny.length() > 0) {
            String[] split = markersIfAny.split(",");
            for (String name : split) {
                if (!TextUtils.isEmpty(name)) {
                    // Each marker reads keys suffixed with its name; a missing visibility defaults
                    // to true and a missing title to the general_undefined string.
                    boolean visible = preferences.getBoolean(String.format("marker_visible_%s", name), true);
                    String title = preferences.getString(String.format("marker_title_%s", name), context.getString(R.string.general_undefined));
                    int latitudeMicroDegrees = preferences.getInt(String.format("marker_lat_%s", name), 0);
                    int longitudeMicroDegrees = preferences.getInt(String.format("marker_lon_%s", name), 0);
                    // Coordinates are integer micro-degrees; 60170000 becomes 60.17, and a missing
                    // coordinate reads as 0.
                    LatLng position = new LatLng((double) latitudeMicroDegrees / 1E06, (double) longitudeMicroDegrees / 1E06);
                    MapMarker marker = new MapMarker(name, visible, title, position);
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    private final static String defaultRoutes = null;

    public static int getRouteCount(Context context) {
        String routesIfAny = getPreferences(context).getString("mapRoutes", defaultRoutes);
        if (routesIfAny != null && routesIfAny.length() > 0)
            return routesIfAny.split(",").length;
        return 0;
    }

    public static List<MapRoute> getRoutes(Context context) {
        List routes = new ArrayList();
        SharedPreferences preferences = getPreferences(context);
        String routesIfAny = preferences.getString("mapRoutes", defaultRoutes);
        if (routesIfAny != null && routesIfAny.length() > 0) {
            String[] splitIfAny = routesIfAny.split(",");
            for (String name : splitIfAny) {
                if (!TextUtils.isEmpty(name)) {
                    boolean visible = preferences.getBoolean(String.format("route_visible_%s", name), true);
                    String title = preferences.getString(String.format("route_title_%s", name), context.getString(R.string.general_undefined));
                    // Points are comma-separated lat;lon or lat;lon;time entries. A route without
                    // a points key is left out entirely, while an empty string still yields a
                    // route with no points.
                    String pointsIfAny = preferences.getString(String.format("route_points_%s", name), defaultRoutePoints);
                    if (pointsIfAny != null) {
                        MapRoute route = new MapRoute(name, visible, title);
                        String[] pointsSplit = pointsIfAny.split(",");
                        long previousTime = -1;
                        long duration = 0;
                        for (String pointSplit : pointsSplit) {
                            String[] pointSplitSplit = pointSplit.split(";");
                            // Entries with fewer than two fields are skipped and the rest of the
                            // route is still read.
                            if (pointSplitSplit.length < 2)
                                continue;
                            int latitudeMicroDegrees;
                            int longitudeMicroDegrees;
                            try {
                                latitudeMicroDegrees = Integer.parseInt(pointSplitSplit[0]);
                                longitudeMicroDegrees = Integer.parseInt(pointSplitSplit[1]);
                            } catch (NumberFormatException exception) {
                                // An unparsable position leaves the point out of the route
                                continue;
                            }
                            // -1 marks a missing time here and in previousTime, so a stored time
                            // of -1 is treated as no time.
                            long timeSeconds = -1;
                            if (pointSplitSplit.length > 2)
                                try {
                                    timeSeconds = Long.parseLong(pointSplitSplit[2]);
                                } catch (NumberFormatException exception) {
                                    // An unparsable time leaves the point without a time
                                }
                            RoutePoint point = new RoutePoint();
                            point.setPosition(new LatLng((double) latitudeMicroDegrees / 1E06, (double) longitudeMicroDegrees / 1E06));
                            point.setTime(timeSeconds != -1 ? Long.valueOf(timeSeconds) : null);
                            route.getPoints().add(point);
                            // Only gaps between consecutive timed points are added; an untimed
                            // point resets previousTime to -1 and breaks the chain. Times 100,
                            // 130, 160 give 60, while 100, none, 160 give 0.
                            if (previousTime != -1 && timeSeconds != -1)
                                duration += (timeSeconds - previousTime);
                            // Overwritten for each kept point, so the route ends with its last
                            // point's time, or -1 if that point had none.
                            route.setTime(timeSeconds);
                            previousTime = timeSeconds;
                        }
                        route.setDuration(duration);
                        routes.add(route);
                    }
                }
            }
        }
        return routes;
    }

    private final static String defaultRoutePoints = null;

    // Cache shared preferences:
    public static SharedPreferences getPreferences(Context context) {
        // The first context passed opens the file; later calls reuse that instance whatever
        // context they pass.
        if (preferences == null)
            preferences = context.getSharedPreferences("KarttaselainPrefsFile", Context.MODE_PRIVATE);
        return preferences;
    }

    public static String getInstallationId(Context context) {
        return getPreferences(context).getString("installation_id", defaultInstallationId);
    }

    /**
     * The named types share three layer ids, Nautical_3 through Nautical_20 pass through
     * unchanged, and anything else, including null or empty, gives null.
     */
    private static String toLayerName(String typeIfAny) {
        String layerNameOrTypeIfAny;
        if (!TextUtils.isEmpty(typeIfAny)) {
            switch (typeIfAny) {
                case "BackgroundMap":
                    layerNameOrTypeIfAny = "taustakartta";
                    break;
                case "DefaultMap":
                case "MapWithBorders":
                    layerNameOrTypeIfAny = "maastokartta";
                    break;
                case "Orto":
                case "OrtoWithBorders":
                    layerNameOrTypeIfAny = "ortokuva";
                    break;
                default:
                    layerNameOrTypeIfAny = null;
                    break;
            }
            if (layerNameOrTypeIfAny == null) {
                // Rebuilt on each call that reaches it; only exact matches pass, so Nautical_2 or
                // Nautical_21 give null.
                List nauticalLayerNames = new ArrayList() {{
                    add("Nautical_3");
                    add("Nautical_4");
                    add("Nautical_5");
                    add("Nautical_6");
                    add("Nautical_7");
                    add("Nautical_8");
                    add("Nautical_9");
                    add("Nautical_10");
                    add("Nautical_11");
                    add("Nautical_12");
                    add("Nautical_13");
                    add("Nautical_14");
                    add("Nautical_15");
                    add("Nautical_16");
                    add("Nautical_17");
                    add("Nautical_18");
                    add("Nautical_19");
                    add("Nautical_20");
                }};
                if (nauticalLayerNames.contains(typeIfAny))
                    layerNameOrTypeIfAny = typeIfAny;
            }
        }
        else {
            layerNameOrTypeIfAny = null;
        }

        return layerNameOrTypeIfAny;
    }

    /**
     * Any non-empty type gets the syvyyskayrat overlay first. The two bordered types add one more
     * entry holding two comma-joined names as a single string, and MapSource.findById receives
     * that whole string.
     */
    private static List getOverlayLayerNames(String typeIfAny) {
        List overlayLayerNames = new ArrayList();

        if (!TextUtils.isEmpty(typeIfAny)) {
            overlayLayerNames.add("syvyyskayrat");
            switch (typeIfAny) {
                case "MapWithBorders":
                case "OrtoWithBorders":
                    String commaSeparatedLayerNames = "kiinteistojaotus,kiinteistotunnukset";
                    overlayLayerNames.add(commaSeparatedLayerNames);
                    break;
            }
        }

        return overlayLayerNames;
    }

    /**
     * Unset values fall back to 64867417 and 25029790 micro-degrees, which divide to 64.867417 and
     * 25.029790.
     */
    public static LatLng getMapCenter(Context context) {
        LatLng position = new LatLng(
                (double) getPreferences(context).getInt("mapCenterLat", 64867417) / 1E06,
                (double) getPreferences(context).getInt("mapCenterLon", 25029790) / 1E06
        );
        return position;
    }

    private final static String defaultFeedbackEmail = null;
    public static String getFeedbackEmail(Context context) {
        return getPreferences(context).getString("mapFeedbackContactEmail", defaultFeedbackEmail);
    }

    private final static String defaultFeedbackName = null;
    public static String getFeedbackName(Context context) {
        return getPreferences(context).getString("mapFeedbackContactName", defaultFeedbackName);
    }

    private final static String defaultFeedbackPhone = null;
    public static String getFeedbackPhone(Context context) {
        return getPreferences(context).getString("mapFeedbackContactPhone", defaultFeedbackPhone);
    }

    public static List getMapLayers(Context context) {
        List mapLayers = new ArrayList();
        // Uses the raw stored type rather than toLayerName, so even an unrecognised non-empty type
        // yields the syvyyskayrat overlay.
        String typeIfAny = getPreferences(context).getString("mapType", "DefaultMap");
        List overlayLayerNames = getOverlayLayerNames(typeIfAny);
        for (String overLayerName : (List<String>) overlayLayerNames)
            mapLayers.add(MapSource.findById(context, overLayerName));
        return mapLayers;
    }

    private static final String defaultSessionTicket = null;
    public static String getSessionTicket(Context context) {
        return getPreferences(context).getString("sessionTicket", defaultSessionTicket);
    }

    private static final int zoomLevelCorrection = 4;

    public static Integer getZoomLevel(Context context) {
        int zoomLevelBase = getPreferences(context).getInt("zoomLevel", 10);
        // Subtracts the correction and clamps at 0: the default 10 gives 6, and a stored 2 gives
        // 0.
        return Math.max(0, zoomLevelBase - zoomLevelCorrection);
    }
}
