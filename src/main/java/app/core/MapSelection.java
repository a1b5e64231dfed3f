/*
 * A public holder for what is selected on the map: a selection type, an id and an optional
 * location.
 */
package app.core;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

public class MapSelection {
    public enum SelectionType { SearchResult, Annotation, OutdoorFeature, Tracker, LongPress }

    public SelectionType type;
    public String id;
    public LatLng location = null;
}
