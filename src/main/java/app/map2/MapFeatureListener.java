package app.map2;

import com.mapbox.geojson.Feature;

import java.util.List;

/**
 * Interface for handling feature and selection changes in the map.
 */
public interface MapFeatureListener {
    /**
     * Handle when the list of features is loaded or updated.
     * @param features List of features loaded.
     */
    void onFeaturesLoaded(List features);
    
    /**
     * Handle when the user selects a feature.
     * @param feature The feature that the user selected.
     */
    void onFeatureSelected(Feature feature);
    
    /**
     * Handle when a feature's visibility is toggled.
     * @param feature The feature being toggled.
     * @param isVisible True to show, false to hide.
     */
    void onFeatureToggled(Feature feature, boolean isVisible);
}
