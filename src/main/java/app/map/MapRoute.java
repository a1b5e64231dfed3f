/*
 * Mutable holder for a stored route: name, visibility and title are fixed at construction, points
 * are added through getPoints, and time and duration are set afterwards.
 */
package app.map;

import java.util.ArrayList;

public class MapRoute {

    private ArrayList points;

    private String name;
    private boolean visible;
    private String title;
    private long duration;
    private Long time;

    public MapRoute(String name, boolean visible, String title) {
        this.points = new ArrayList();
        this.name = name;
        this.visible = visible;
        this.title = title;
    }

    /**
     * Returns the live list, so points added by callers become part of this route.
     */
    public ArrayList getPoints() {
        return points;
    }

    public String getTitle() { return title; }

    public boolean isVisible() {
        return visible;
    }

    public void setTime(Long time) { this.time = time; }

    public void setDuration(long duration) { this.duration = duration; }

}
