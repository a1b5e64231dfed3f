/*
 * Holds one route point: a position, an optional time where null means none, and a distance that
 * stays null until code in the package assigns it.
 */
package app.map;

import com.mapboxlegacy.mapboxsdk.api.ILatLng;

public class RoutePoint {

    Double distance;
    private ILatLng position;
    private Long time;

    public RoutePoint() {
    }

    public void setPosition(ILatLng position) { this.position = position; }

    public void setTime(Long time) { this.time = time; }

    public Double getDistance() { return distance; }

    public ILatLng getPosition() { return position; }

    public Long getTime() { return time; }

}
