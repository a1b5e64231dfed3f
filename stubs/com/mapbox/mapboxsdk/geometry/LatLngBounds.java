// Stand-in for Mapbox GL's LatLngBounds (its AAR is a native renderer that cannot run on a JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    public LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonWest() {
        return lonWest;
    }
}
