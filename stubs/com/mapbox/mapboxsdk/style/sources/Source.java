// Stand-in for Mapbox GL's Source (its AAR is a native renderer that cannot run on a JVM): a source by its id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
