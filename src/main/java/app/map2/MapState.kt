package app.map2

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection

/**
 * Every layer defaults to null, so MapState() holds no data at all. copy() can then replace one
 * collection and leave the others unchanged.
 */
data class MapState(
    val placesFeatureCollection: FeatureCollection? = null,
    val routesFeatureCollection: FeatureCollection? = null,
    val outdoorFeaturesFeatureCollection: FeatureCollection? = null,
    val outdoorFeatureRoutesFeaturesFeatureCollection: FeatureCollection? = null,
    val selectedRouteFeatureCollection: FeatureCollection? = null,
    val selectedRoutePointsFeatureCollection: FeatureCollection? = null,
    val selectedRoutePoint: Feature? = null,
    val offlineMapAreaFeatureCollection: FeatureCollection? = null,
    val trackersFeatureCollection: FeatureCollection? = null
)
