package geometry;

import com.esri.core.geometry.Point;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * A point of x and y: longitude and latitude, or projected metres or pixels.
 */
public class GeoPoint extends Point {

    public GeoPoint(double x, double y) {
        super(x, y);
    }

    /**
     * Reads x as the longitude and y as the latitude.
     */
    public LatLng getCoordinates() {
        return new LatLng(getY(), getX());
    }
}
