package geo;

import org.json.JSONObject;

/**
 * One feature of a GeoJSON FeatureCollection: its properties object and its geometry. A Point
 * geometry is a geometry.GeoPoint; other geometry types are left null.
 */
public class GeoFeature {
    private final JSONObject properties;
    private final Object geometry;

    public GeoFeature(JSONObject properties, Object geometry) {
        this.properties = properties;
        this.geometry = geometry;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public Object getGeometry() {
        return geometry;
    }
}
