/*
 * Holds the map's GeoJSON layers and the selected route point. Every field defaults to null, so
 * MapState() is an empty state; being a data class, it is updated with copy and compared by value.
 */
package app.map2

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection

data class MapState(
    val places: FeatureCollection? = null,
    val routes: FeatureCollection? = null,
    val outdoorFeatures: FeatureCollection? = null,
    val outdoorFeatureRoutes: FeatureCollection? = null,
    val selectedRouteFeatures: FeatureCollection? = null,
    val selectedRoutePoints: FeatureCollection? = null,
    val selectedRoutePoint: Feature? = null,
    val offlineMapArea: FeatureCollection? = null,
    val trackers: FeatureCollection? = null
)
