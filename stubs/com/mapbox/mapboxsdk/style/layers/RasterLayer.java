// Stand-in for Mapbox GL's RasterLayer (its AAR is a native renderer that cannot run on a JVM): a layer drawing one
// source.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public RasterLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
