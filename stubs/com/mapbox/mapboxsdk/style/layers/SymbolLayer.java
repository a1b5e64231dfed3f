// Stand-in for Mapbox GL's SymbolLayer (its AAR is a native renderer that cannot run on a JVM): a layer drawing one
// source.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
