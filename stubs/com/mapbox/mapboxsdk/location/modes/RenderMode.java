// Stand-in for Mapbox GL's RenderMode (its AAR is a native renderer that cannot run on a JVM): the modes of the
// location puck.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int NORMAL = 18;
    public static final int COMPASS = 4;
    public static final int GPS = 8;

    private RenderMode() {
    }
}
