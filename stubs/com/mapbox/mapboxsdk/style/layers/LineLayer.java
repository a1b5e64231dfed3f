// Stand-in for Mapbox GL's LineLayer (its AAR is a native renderer that cannot run on a JVM): a layer drawing one
// source.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
