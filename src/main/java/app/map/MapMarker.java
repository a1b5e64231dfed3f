/*
 * Plain holder for a stored map marker's name, visibility, title and position, set once in the
 * constructor; every field but the name has a getter.
 */
package app.map;

import com.mapboxlegacy.mapboxsdk.api.ILatLng;

public class MapMarker {

    private String name;
    private boolean visible;
    private String title;
    private ILatLng position;

    public MapMarker(String name, boolean visible, String title, ILatLng position) {
        this.name = name;
        this.visible = visible;
        this.title = title;
        this.position = position;
    }

    public ILatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public boolean isVisible() {
        return visible;
    }

}
