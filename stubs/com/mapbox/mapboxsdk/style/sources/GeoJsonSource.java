// Stand-in for Mapbox GL's GeoJsonSource (its AAR is a native renderer that cannot run on a JVM): keeps the features
// last set.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection;

    public GeoJsonSource(String id, FeatureCollection featureCollection) {
        super(id);
        this.featureCollection = featureCollection;
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
    }

    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
