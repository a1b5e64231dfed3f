package geocoding;

import geo.GeoFeature;

import java.util.List;

/**
 * The features of a geocoding answer, in the order the backend sent them.
 */
public class GeocodingResult {
    private final List<GeoFeature> features;

    public GeocodingResult(List<GeoFeature> features) {
        this.features = features;
    }

    public List<GeoFeature> getFeatures() {
        return features;
    }
}
