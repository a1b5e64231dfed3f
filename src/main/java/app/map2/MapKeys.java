/*
 * Central string keys for map feature data, each exposed both as a public constant and through a
 * static getter returning the same value, plus one private boolean flag read through
 * isDefaultFlag. Every member is static and the abstract class holds no changing state.
 */
package app.map2;

/**
 * Storage for custom data keys and constants.
 */
public abstract class MapKeys {
    /**
     * Each constant and its getter hold the identical string, so callers may use either form.
     */
    public static final String quickNavKey = "quick_nav";
    public static final String trackerNameKey = "tracker_name";
    public static final String iconKey = "icon";
    public static final String lineColorKey = "line_color";
    /**
     * Reads selectedKey even though it is declared further down; that is legal inside a method
     * body, and the getter returns "selected".
     */
    public static final String getSelectedKey() {
        return selectedKey;
    }

    public static final String pinTypeIconKey = "pin_type_icon";
    public static final String searchResultKey = "search_result";
    public static final String clusterCountKey = "cluster_count";
    public static final String selectedKey = "selected";
    public static final String editedKey = "edited";
    public static final String featureIdsKey = "feature_ids";
    public static final String selectedLineColorKey = "selected_line_color";
    public static final String trackerIdKey = "tracker_id";
    public static final boolean isDefaultFlag() {
        return defaultFlag;
    }

    /**
     * Always false and private, so isDefaultFlag is the only way to read it.
     */
    private static final boolean defaultFlag = false;

    public static final String getTrackerNameKey() {
        return trackerNameKey;
    }

    public static final String getTrackerIdKey() {
        return trackerIdKey;
    }

    public static final String getSelectedLineColorKey() {
        return selectedLineColorKey;
    }

    public static final String getQuickNavKey() {
        return quickNavKey;
    }
    public static final String getIconKey() {
        return iconKey;
    }
    public static final String getLineColorKey() {
        return lineColorKey;
    }
    public static final String getSearchResultKey() {
        return searchResultKey;
    }
    public static final String getClusterCountKey() {
        return clusterCountKey;
    }

    public static final String getPinTypeIconKey() {
        return pinTypeIconKey;
    }

    public static final String getFeatureIdsKey() {
        return featureIdsKey;
    }
    public static final String getEditedKey() {
        return editedKey;
    }

}
