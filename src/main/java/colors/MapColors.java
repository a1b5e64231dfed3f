package colors;

/**
 * Line colours of the Mapbox GL map, as "#RRGGBB" strings that MapViewModel puts in the features'
 * line colour properties.
 */
public abstract class MapColors {
    /**
     * Outdoor feature routes in the blue of the feature cluster icons.
     */
    public static String defaultLineColor() {
        return "#4550a3";
    }

    public static String selectedLineColor() {
        return "#ff6f00";
    }

    /**
     * The user's own routes: recorded, planned and saved.
     */
    public static String routeLineColor() {
        return "#d32f2f";
    }

    public static String selectedRouteLineColor() {
        return "#ff6f00";
    }

    /**
     * The outline of an offline map area shown as a preview.
     */
    public static String offlineMapLineColor() {
        return "#262951";
    }
}
