// Stand-in for Mapbox GL's PropertyValue (its AAR is a native renderer that cannot run on a JVM): a named layer
// property with its value.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
