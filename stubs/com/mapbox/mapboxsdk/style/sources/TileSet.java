// Stand-in for Mapbox GL's TileSet (its AAR is a native renderer that cannot run on a JVM): the TileJSON version and
// tile URLs.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public String getTilejson() {
        return tilejson;
    }

    public String[] getTiles() {
        return tiles;
    }
}
