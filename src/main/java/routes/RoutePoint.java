package routes;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * One point of a recorded or planned route. Time is in milliseconds, as Location.getTime() gives
 * it, or 0 when the point has none. The altitude is held in the position.
 */
public class RoutePoint {
    private final LatLng latLng;
    private final long time;
    private final double speed;

    public RoutePoint(LatLng latLng, long time) {
        this(latLng, time, 0);
    }

    /**
     * Used for points read back from a stored geometry, whose properties hold the speed.
     */
    RoutePoint(LatLng latLng, long time, double speed) {
        this.latLng = latLng;
        this.time = time;
        this.speed = speed;
    }

    public LatLng getLatLng() {
        return this.latLng;
    }

    public double getLatitude() {
        return this.latLng.getLatitude();
    }

    public double getLongitude() {
        return this.latLng.getLongitude();
    }

    public double getAltitude() {
        return this.latLng.getAltitude();
    }

    public long getTime() {
        return this.time;
    }

    public double getSpeed() {
        return this.speed;
    }
}
