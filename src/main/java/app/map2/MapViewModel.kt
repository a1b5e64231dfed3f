/*
 * Builds the map screen's display state from stored settings, the route sessions and the sync,
 * feature and offline-map databases, and publishes it as Mapbox GeoJSON feature collections
 * through uiState. Taps and long presses change selections in SettingsStore or the planned route
 * in RouteSession, then ask refreshMapData for a rebuild. Rebuilds are queued as actions on an
 * unlimited channel and run one after another on a Default-dispatcher coroutine, so their database
 * reads stay off the main thread and their writes to lastCenter and lastZoom follow request order.
 * Editing route points (select, move, delete, clear) works directly on the current uiState and the
 * RouteSession rather than through the queue.
 */
package app.map2

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import colors.MapColors
import com.melletor.karttaselaincore.map.MapSessionManager
import com.melletor.karttaselaincore.utils.CoordinateUtils.Cluster
import com.melletor.karttaselaincore.utils.CoordinateUtils.Clusterable
import com.esri.core.geometry.ogc.OGCGeometry
import com.esri.core.geometry.ogc.OGCLineString
import com.esri.core.geometry.ogc.OGCMultiLineString
import com.google.gson.JsonArray
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.VisibleRegion
import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox
import com.mapboxlegacy.mapboxsdk.geometry.LatLng as LegacyLatLng
import app.features.Feature2
import app.features.FeatureDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.offlinemap.OfflineMapStore
import app.map.overlay.FeaturesOverlay
import app.map.overlay.MapOverlayController
import routes.Route
import routes.RouteRecorder
import routes.RouteRecorderBase
import routes.RouteSession
import app.core.MapSelection
import app.core.SettingsStore
import app.sync.Annotation
import app.sync.SyncDatabase

@Suppress("UNCHECKED_CAST")
class MapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the state, and callers observe the read-only uiState. Every change
     * goes through update with copy, so the queued rebuilds and the main-thread edits each apply
     * atomically to the latest value and don't overwrite each other's fields.
     */
    private val mutableUiState = MutableStateFlow(MapState())
    val uiState: StateFlow<MapState> = mutableUiState

    /**
     * UNLIMITED capacity means trySend in refreshMapData never fails for lack of room while the
     * channel is open, so every refresh request is kept and runs in the order it was sent. After
     * onCleared closes the channel, trySend fails and the request is dropped.
     */
    private val actionChannel = Channel<() -> Unit>(Channel.UNLIMITED)
    /**
     * This scope is not tied to the ViewModel lifecycle, which is why onCleared cancels it. The
     * Default dispatcher keeps the database and geometry work of each rebuild off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Set at the start of each queued rebuild to the center and zoom it is built for.
     */
    private var lastCenter: LatLng? = null
    private var lastZoom: Double? = null

    init {
        // Start processing actions
        scope.launch {
            // consumeEach runs each action to completion before taking the next and returns once
            // the channel is closed. An action that throws ends this coroutine, and no later
            // action runs.
            actionChannel.consumeEach { action ->
                action()
            }
        }
    }

    /**
     * Converts an ESRI multi-line-string into a Mapbox MultiLineString feature with the given id
     * and no properties, and returns null only when geometry is null. Each part becomes one
     * LineString in the same point order, reading X as longitude and Y as latitude to match
     * Point.fromLngLat. For example, parts of 3 and 2 points give two LineStrings with 3 and 2
     * coordinates.
     */
    private fun routeToFeature(featureId: String, geometry: OGCMultiLineString?): Feature? {
        if (geometry != null) {
            val lines = mutableListOf<LineString>()
            for (i in 0 until geometry.numGeometries() step 1) {
                val line = geometry.geometryN(i) as OGCLineString
                val points = mutableListOf<Point>()
                for (k in 0 until line.numPoints() step 1) {
                    val p = line.pointN(k)
                    points.add(Point.fromLngLat(p.X(), p.Y()))
                }
                lines.add(LineString.fromLngLats(points))
            }
            return Feature.fromGeometry(MultiLineString.fromLineStrings(lines), null, featureId)
        }
        return null
    }

    /**
     * Gathers the raw data for one rebuild around relPos: routes to draw as lines in areas, nearby
     * annotations keyed by id in markersById, and shown trackers. mapIds is used only to decide
     * whether the nearby-annotation query runs.
     */
    private fun buildMapDataFor(relPos: LegacyLatLng, zoom: Float): MapOverlayController.Snapshot {
        val context: Application = getApplication()

        val snapshot = MapOverlayController.Snapshot()
        // Starts from the annotation ids the user chose to show. The recorded, planned and
        // selected ids are added below, so the query also runs when only one of those exists.
        val mapIds = SettingsStore.getShownAnnotationIds(context)
        val recordedRouteId = SettingsStore.getRecordedRouteLocalId(context)
        // While a route is being recorded, the recorder's live route is drawn rather than a stored
        // copy.
        recordedRouteId?.let {
            mapIds.add(it)
            // The route currently being recorded.
            snapshot.areas.add(RouteRecorder.getInstance(context).route)
        }

        // The planned route.
        SettingsStore.getPlannedRouteId(context)?.let {
            mapIds.add(it)
            snapshot.areas.add(RouteSession.getInstance(context).route)
        }

        // Selected route.
        val selectedId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation)
        selectedId?.let {
            mapIds.add(it)
            // The selected annotation is loaded as a route. When that gives null, nothing is drawn
            // for it here, but its id still counts toward running the query.
            val selectedRoute = RouteRecorderBase.loadRoute(context, it)
            selectedRoute?.let {
                snapshot.areas.add(selectedRoute)
            }
        }

        var markers: List<Clusterable> = mutableListOf()
        // With nothing shown, recorded, planned or selected, markers stays empty. Otherwise the
        // query uses relPos, the zoom-based radius and a limit of 100; at zoom 12, for example,
        // the radius is 0.0001.
        if (mapIds.size > 0) {
            markers = SyncDatabase.getInstance(context).getNearbyAnnotations(null,
                null,
                null,
                null,
                null,
                relPos,
                getSearchRadius(zoom), 100L)
        }

        for (clusterable in markers) {
            // Every item from this query is expected to be an Annotation.
            val marker = clusterable as Annotation
            // Every nearby annotation goes into markersById, routes included; refreshMapData later
            // decides which of them become point features.
            snapshot.markersById[marker.id] = marker

            // Skip the recorded and the selected route, which were added above.
            if (!TextUtils.equals(marker.id, recordedRouteId)
                && !TextUtils.equals(marker.id, selectedId)
                && marker.isRoute ) {
                marker.geometry?.let {
                    try {
                        // The route geometry is stored as WKT text. Text that fails with
                        // IllegalArgumentException is skipped, so the route is left off the map
                        // while the rest of the rebuild goes on.
                        snapshot.areas.add(Route(marker.id, marker.type, OGCGeometry.fromText(it) as OGCMultiLineString))
                    } catch (ignored: IllegalArgumentException) {
                    }
                }
            }
        }

        // Trackers are added only when the feature is switched on. Ids with no stored tracker are
        // skipped.
        if (SettingsStore.isTrackersEnabled(context)) {
            SettingsStore.getShownTrackerIds(context).forEach {
                val tracker = SyncDatabase.getInstance(context).getTracker(it as String)
                if (tracker != null) {
                    snapshot.trackers[tracker.id] = tracker
                }
            }
        }

        return snapshot
    }

    /**
     * Makes one point feature per planned-route coordinate, with the coordinate's index as its id
     * ("0", "1", …). moveSelectedFeature and deleteSelectedFeature parse that id back into a
     * RouteSession index, so ids must match positions. For example, three coordinates give ids
     * "0", "1" and "2", and only "0" gets the pin icon and pin-type flag. A null or empty
     * coordinate list gives an empty array.
     */
    private fun buildPlannedPoints(route: Route): Array<Feature> {
        var counter = 0
        var plannedPoints = emptyArray<Feature>()
        route.getCoordinates(getApplication())?.forEach { point ->
            val feature = Feature.fromGeometry(Point.fromLngLat(point.longitude, point.latitude), null, "$counter")
            if (counter == 0) {
                feature.addStringProperty(MapKeys.iconKey, "pin")
                feature.addBooleanProperty(MapKeys.pinTypeIconKey,true)
            } else {
                feature.addStringProperty(MapKeys.iconKey, "place_marker")
            }
            plannedPoints = plannedPoints.plus(feature)
            counter++
        }
        return plannedPoints
    }

    /**
     * The long-pressed waypoint's feature id is used as its route index. The map layers are not
     * rebuilt here, so the drawn points change only on the next refreshMapData.
     */
    fun deleteSelectedFeature()
    {
        if (uiState.value.selectedRoutePoint != null) {
            RouteSession.getInstance(getApplication()).deleteRoutePoint(getApplication(), uiState.value.selectedRoutePoint?.id()!!.toInt())
            mutableUiState.update { it.copy(selectedRoutePoint = null) }
        }
    }

    /**
     * Drops the point selection along with the route; the drawn route and points stay until the
     * next refresh.
     */
    fun clearRoute()
    {
        RouteSession.getInstance(getApplication()).clearRoute(getApplication())
        mutableUiState.update { it.copy(selectedRoutePoint = null) }
    }

    /**
     * Maps a zoom level to the search radius for nearby queries, smaller for closer zoom; each
     * threshold is an exclusive upper bound. For example, zoom 9.5 gives 0.0005, zoom 10 gives
     * 0.00035 and zoom 15 or above gives 0.0.
     */
    fun getSearchRadius(zoom: Float): Double
    {
        var distance: Double
        if (zoom < 3) {
            distance = 0.005
        } else if (zoom < 8) {
            distance = 0.001
        } else if (zoom < 10) {
            distance = 0.0005
        } else if (zoom < 11) {
            distance = 0.00035
        } else if (zoom < 14) {
            distance = 0.0001
        } else if (zoom < 15) {
            distance = 0.00005
        } else {
            distance = 0.0
        }
        return distance
    }

    /**
     * Closing the channel ends the consumeEach loop, and cancelling the scope ends its coroutine.
     */
    override fun onCleared() {
        super.onCleared()
        actionChannel.close()
        scope.cancel()

    }

    /**
     * Turns a cluster into one point feature. A single item is placed at its own location with its
     * id, its numeric icon and a selected flag. A larger cluster is placed at the centroid with
     * the first item's id, an item count and a cluster icon name. Either way, featureIds lists
     * every item's id, which onMapClick collects on a tap. For example, a cluster of 3 items gets
     * count 3 and three ids.
     */
    fun clusterToFeature(featureCluster: Cluster): Feature {
        val context: Application = getApplication()
        val feature: Feature
        if (featureCluster.items.size == 1) {
            val poiFeature = featureCluster.items[0] as Feature2
            feature = Feature.fromGeometry(Point.fromLngLat(poiFeature.latLng.longitude, poiFeature.latLng.latitude), null, poiFeature.id)
            feature.addNumberProperty(MapKeys.iconKey, poiFeature.iconResId)
            val selectedPoiId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature)
            // False when no outdoor feature is selected, because a null selected id never equals
            // the feature id.
            val selected = feature.id().equals(selectedPoiId)
            feature.addBooleanProperty(MapKeys.selectedKey, selected)
        } else {
            // Add the centroid for the cluster.
            val poiFeature = featureCluster.items[0] as Feature2
            feature = Feature.fromGeometry(Point.fromLngLat(featureCluster.centroid().longitude, featureCluster.centroid().latitude), null, poiFeature.id)
            feature.addNumberProperty(MapKeys.clusterCountKey, featureCluster.items.size)
            // The icon name is the cluster prefix followed by the cluster's count text.
            feature.addStringProperty(MapKeys.iconKey, MapIconRegistry.clusterIconPrefix + featureCluster.countText())
        }

        val featureIds = JsonArray()
        for (feature2 in featureCluster.items) {
            val poiFeature2 = feature2 as Feature2
            featureIds.add(poiFeature2.id)
        }
        feature.addProperty(MapKeys.featureIdsKey, featureIds)
        return feature
    }

    /**
     * For each routable item, loads its route geometry limited by the zoom-based radius and by
     * search points built from the visible bounds, and turns it into a line feature. Each feature
     * lists only its own id in featureIds and carries the default and selected line colors. Items
     * that are not routable or have no geometry add nothing, so the list may be empty.
     */
    fun clusterRouteFeatures(featureCluster: Cluster, zoom: Float, bounds: BoundingBox): List<Feature> {
        val context: Application = getApplication()

        val searchRadius = getSearchRadius(zoom)
        var features = emptyList<Feature>()
        for (item in featureCluster.items) {
            val poiFeature = item as Feature2
            if (poiFeature.isRoutable) {
                val searchPoints = MapOverlayController.buildSearchPoints(bounds, zoom)
                val geometry: OGCMultiLineString? = FeatureDatabase.getInstance(context).getRouteGeometry(poiFeature.id, searchRadius, searchPoints)
                // The loaded geometry, null included, is written back onto the cluster item.
                poiFeature.geometry = geometry
                if (geometry != null) {
                    val routeId = poiFeature.id
                    val feature = routeToFeature(routeId, geometry)
                    if (feature != null) {
                        val featureIds = JsonArray()
                        featureIds.add(feature.id())
                        feature.addProperty(MapKeys.featureIdsKey, featureIds)

                        // These are the properties used to style the route.
                        feature.addStringProperty(MapKeys.lineColorKey, MapColors.defaultLineColor())
                        feature.addStringProperty(MapKeys.selectedLineColorKey, MapColors.selectedLineColor())

                        features = features.plus(feature)
                    }
                }
            }
        }
        return features
    }

    /**
     * Handles a tap in one of two ways. An empty tap, or any tap while a route is planned, clears
     * selections and may add a waypoint. Otherwise the clicked features are examined in order
     * until one is acted on. Either way the tap location is broadcast, and the overlays are
     * rebuilt only when shouldRefresh is set and zoom is known.
     */
    fun onMapClick(clickLocation: LatLng, zoom: Double?, featureZoom: Int, bounds: VisibleRegion?, clickedFeatures: List<Feature>, clickObserver: MapFeatureListener)
    {
        val context: Application = getApplication()

        var shouldRefresh = true
        var forceSelectionDeleted = false
        // While planning, taps on features also take this branch, so they add a waypoint instead
        // of selecting something.
        if (clickedFeatures.isEmpty() || SettingsStore.hasPlannedRoute(context)) {
            // Nothing was clicked, or a route is being planned.
            val outdoorFeatureId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature)

            // Check for selected feature.
            if (SettingsStore.isCreatingAnnotation(context) || SettingsStore.isCreatingRoute(context) ||
                MapSessionManager.isReady() && SettingsStore.getSelectedMarker(context) != null ||
                outdoorFeatureId != null ||
                SettingsStore.getNavigatedMarker(context) != null ||
                MapOverlayController.getSearchResult() != null) {

                // Just deselect something based on what was selected.
                if (SettingsStore.isCreatingAnnotation(context)) {
                    // The else-if chain clears only the first matching state, in priority order;
                    // the steps after it clear the navigated marker and the overlay selection in
                    // every case.
                    SettingsStore.setCreatingAnnotation(context, false)
                } else if (SettingsStore.isCreatingRoute(context)) {
                    SettingsStore.setCreatingRoute(context, false)
                } else if (SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation) != null) {
                    SettingsStore.clearSelectedMarker(context)
                } else if (outdoorFeatureId != null) {
                    SettingsStore.clearSelectedMarker(context)
                    forceSelectionDeleted = true
                } else if (MapSessionManager.isReady()) {
                    SettingsStore.clearSelectedMarker(context)
                }

                // Deselect anything else.
                SettingsStore.clearNavigatedMarker(context)
                FeaturesOverlay.setSelectedFeature(null, context)
                // Anything deselected in this block forces a refresh.
                forceSelectionDeleted = true
            }

            // Add a route point to the planned route.
            if (SettingsStore.hasPlannedRoute(context)) {
                // The tap location is added to the planned route, and a refresh is forced to draw
                // it.
                RouteSession.getInstance(context).addPoint(LegacyLatLng(clickLocation.latitude, clickLocation.longitude))
                forceSelectionDeleted = true
            } else {
                // A refresh is forced only if an annotation was selected before the marker is
                // cleared.
                if (SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation) != null) {
                    forceSelectionDeleted = true
                }
                SettingsStore.clearSelectedMarker(context)
            }

            if (SettingsStore.getShowOfflineMapPreview(context) != null) {
                // An empty tap dismisses the offline map preview.
                SettingsStore.setShowOfflineMapPreview(context, null)
                forceSelectionDeleted = true
            }

            // Clearing a tracker selection keeps shouldRefresh true. Otherwise a refresh happens
            // only if something was cleared, so an empty tap with nothing selected gives no
            // rebuild.
            if (SettingsStore.getSelectedTrackerId(context) != null) {
                SettingsStore.setSelectedTrackerId(context, null)
            } else {
                shouldRefresh = forceSelectionDeleted
            }
        } else {
            // They clicked a point or route.
            var features = emptyList<String>()
            // Once a feature is acted on, handled makes the loop skip the rest of the clicked
            // features.
            var handled = false
            shouldRefresh = false
            for (clickedFeature in clickedFeatures) {
                if (!handled) {
                    when {
                        clickedFeature.id() == MapKeys.quickNavKey -> {
                            // A tap on the navigated marker goes straight to the observer.
                            clickObserver.onFeatureSelected(clickedFeature)
                            handled = true
                        }
                        clickedFeature.id() == MapKeys.searchResultKey -> {
                            // Stores the search result as the selected search-result marker;
                            // shouldRefresh stays false.
                            SettingsStore.setSelectedMarker(context, MapSelection.SelectionType.SearchResult, clickedFeature.id())
                            handled = true
                        }
                        // Clusters and outdoor routes carry featureIds, which build up across
                        // clicked features. For example, a tap over a cluster with ids [a, b] and
                        // a route with [c] collects [a, b, c].
                        clickedFeature.hasProperty(MapKeys.featureIdsKey) -> {
                            // Collect the feature IDs and keep looking at the next clicked feature.
                            features = features.plus(clickedFeature.getProperty(MapKeys.featureIdsKey).asJsonArray.map { it.asString })
                        }
                        clickedFeature.hasProperty(MapKeys.trackerIdKey) -> {
                            // Tapping the tracker that is already selected reports toggled as true
                            // and changes no settings. Tapping another tracker selects it and
                            // forces a refresh.
                            if (clickedFeature.id().equals(SettingsStore.getSelectedTrackerId(context))) {
                                clickObserver.onFeatureToggled(clickedFeature, true)
                                shouldRefresh = false
                            } else {
                                SettingsStore.setSelectedTrackerId(context, clickedFeature.id())
                                clickObserver.onFeatureToggled(clickedFeature, false)
                                shouldRefresh = true
                            }
                            handled = true
                        }
                        else -> {
                            // Selecting a place marker.
                            MapSessionManager.selectMarker(context, clickedFeature.id())
                            handled = true
                            shouldRefresh = true
                        }
                    }
                }
            }

            // Reached only when every clicked feature carried featureIds. The collected features
            // are loaded and passed to the observer, and shouldRefresh stays false.
            if (!handled) {
                // Load the features for the collected IDs and hand them to the observer.
                val routeFeatures = FeatureDatabase.getInstance(context).findByIds(features)
                SettingsStore.clearSelectedMarker(context)
                clickObserver.onFeaturesLoaded(routeFeatures)
            }
        }

        // Sent for every tap, whichever branch ran, with the LatLng as a parcelable extra.
        val intent = Intent("broadcast_map_tapped")
        intent.putExtra("location", clickLocation)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        // Update the map overlays.
        if (shouldRefresh && zoom != null) {
            // The rebuild is centered on the tap location.
            refreshMapData(zoom, featureZoom, clickLocation, bounds)
        }
    }

    /**
     * While a route is planned, a long press on a feature (when the MapKeys flag allows it) makes
     * that waypoint the selected route point. Otherwise, when annotations may be created, it
     * starts creating one at the pressed location.
     */
    fun onMapLongPress(clickLocation: LatLng, clickedFeatures: List<Feature>, clickObserver: LatLngListener)
    {
        // If planning, select the pressed route point. Otherwise, start creating an annotation.
        val context: Application = getApplication()

        if (SettingsStore.hasPlannedRoute(context)) {
            if (clickedFeatures.isNotEmpty()) {
                if (MapKeys.isDefaultFlag()) {
                    val feature = clickedFeatures.firstOrNull()
                    // The first pressed feature is expected to be a waypoint built by
                    // buildPlannedPoints, whose geometry is a Point.
                    val point = feature?.geometry() as Point
                    RouteSession.getInstance(context).setSelectedPoint(LegacyLatLng(point.latitude(), point.longitude()))
                    // The stored feature keeps its index id, which moveSelectedFeature and
                    // deleteSelectedFeature rely on.
                    mutableUiState.update { it.copy(selectedRoutePoint = clickedFeatures.firstOrNull()) }
                }
            }
        } else {
            // Only allow adding a marker if allowed to.
            if (SettingsStore.canCreateAnnotation(context)) {

                // Stop tracking the user's location.
                if (SettingsStore.isTrackLocationEnabled(context)) {
                    // Location tracking is switched off while creating an annotation.
                    SettingsStore.setTrackLocationEnabled(context, false)
                }
                SettingsStore.setCreatingAnnotation(context, true)
                clickObserver.onLocationChanged(LegacyLatLng(clickLocation.latitude, clickLocation.longitude))
            }
        }
    }

    /**
     * Queues a full rebuild and returns at once. The work runs later on the action coroutine and
     * reads settings when it runs, not when it was called. Each run replaces all eight feature
     * collections in uiState in one update and leaves selectedRoutePoint as it is.
     */
    fun refreshMapData(zoom: Double, featureZoom: Int, center: LatLng, bounds: VisibleRegion?, force: Boolean? = false)
    {
        actionChannel.trySend {
            val context: Application = getApplication()
            lastCenter = center
            lastZoom = zoom
            val snapshot = buildMapDataFor(
                LegacyLatLng(center.latitude, center.longitude),
                zoom.toFloat()
            )

            var mapPlaceFeatures = emptyArray<Feature>()
            var mapRouteFeatures = emptyArray<Feature>()
            var selectedRouteFeatures = emptyArray<Feature>()
            var plannedRoutePoints = emptyArray<Feature>()
            var nearbyPOIs = emptyArray<Feature>()
            var nearbyOutdoorRoutes = emptyArray<Feature>()
            var routeAreas = emptyArray<Feature>()
            var trackers = emptyArray<Feature>()
            if (snapshot != null) {
                // Marker and trip data present at this location.
                val currentSelectedId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation)
                // Route annotations are drawn as lines from areas and appear here as points only
                // when selected. The icon is "icon;color" when both are set and the icon is not
                // "0"; otherwise it is place_marker. For example, icon "tent" and color "red" give
                // "tent;red".
                for ((_, marker) in snapshot.markersById) {
                    val selected = marker.id == currentSelectedId
                    if (marker.isRoute &&
                        !selected) {
                        continue
                    }

                    val feature = Feature.fromGeometry(Point.fromLngLat(marker.location.longitude, marker.location.latitude), null, marker.id)
                    feature.addBooleanProperty(MapKeys.selectedKey, selected)
                    if (!TextUtils.isEmpty(marker.icon) && marker.icon != "0" && !TextUtils.isEmpty(marker.color)) {
                        feature.addStringProperty(MapKeys.iconKey, marker.icon + ";" + marker.color)
                    } else {
                        feature.addStringProperty(MapKeys.iconKey, "place_marker")
                    }
                    mapPlaceFeatures = mapPlaceFeatures.plus(feature)
                }

                // The planned route goes only into selectedRouteFeatures, without a selected flag.
                // Other routes go into mapRouteFeatures, and a selected one is also added to
                // selectedRouteFeatures, so it is in both collections.
                for (route in snapshot.areas) {
                    val routeId = route.id
                    val feature = routeToFeature(routeId, route.loadGeometry(context))
                    if (feature != null) {
                        feature.addStringProperty(MapKeys.lineColorKey, MapColors.routeLineColor())
                        feature.addStringProperty(MapKeys.selectedLineColorKey, MapColors.selectedRouteLineColor())

                        if (route.id == SettingsStore.getPlannedRouteId(context)) {
                            selectedRouteFeatures = selectedRouteFeatures.plus(feature)
                        } else {
                            val selected = route.id == currentSelectedId
                            feature.addBooleanProperty(MapKeys.selectedKey, selected)
                            if (selected) {
                                selectedRouteFeatures = selectedRouteFeatures.plus(feature)
                            }
                            mapRouteFeatures = mapRouteFeatures.plus(feature)
                        }
                    }

                    // Add the points (way points) belonging to the planned route.
                    if (route.id == SettingsStore.getPlannedRouteId(context)) {
                        // Replaces the point array rather than appending to it.
                        plannedRoutePoints = buildPlannedPoints(route)
                    }
                }

                // trackerIdKey on these features is what onMapClick uses to recognise tracker
                // taps.
                if (snapshot.trackers.isNotEmpty()) {
                    // Location of trackers to add.
                    val currentSelectedTrackerId = SettingsStore.getSelectedTrackerId(context)
                    for ((_, tracker) in snapshot.trackers) {
                        val feature = Feature.fromGeometry(Point.fromLngLat(tracker.location.longitude, tracker.location.latitude), null, tracker.id)
                        val selected = tracker.id == currentSelectedTrackerId
                        feature.addBooleanProperty(MapKeys.selectedKey, selected)
                        feature.addStringProperty(MapKeys.trackerIdKey, tracker.id)
                        feature.addStringProperty(MapKeys.trackerNameKey, tracker.name)
                        trackers = trackers.plus(feature)
                    }
                }
            }

            // Outdoor POI data present at this location.
            val relativeSearchBounds = if (bounds != null) BoundingBox.fromLatLngs(listOf(LegacyLatLng(bounds.latLngBounds.getLatSouth(), bounds.latLngBounds.getLonWest()),
                    LegacyLatLng(bounds.latLngBounds.getLatNorth(), bounds.latLngBounds.getLonEast())))  else null
            // Outdoor features are queried only when the visible region is known; the bounds come
            // from its south-west and north-east corners.
            if (relativeSearchBounds != null) {
                // Clustering uses featureZoom, while route geometry below uses the camera zoom.
                val clusters = FeaturesOverlay.queryFeatures(context, featureZoom.toFloat(), LegacyLatLng(center.latitude, center.longitude), relativeSearchBounds)
                for (cluster in clusters) {
                    // Add the actual cluster and markers.
                    val feature = clusterToFeature(cluster)
                    nearbyPOIs = nearbyPOIs.plus(feature)

                    // Add any routes connecting markers in this cluster.
                    val routeFeatures = clusterRouteFeatures(cluster, zoom.toFloat(), relativeSearchBounds)

                    // A selected outdoor route goes into selectedRouteFeatures with the selected
                    // flag instead of into nearbyOutdoorRoutes, so it ends up in exactly one of
                    // them.
                    val selectedOverlayId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature)
                    for (feature in routeFeatures) {
                        if (feature.id() == selectedOverlayId) {
                            feature.addBooleanProperty(MapKeys.selectedKey, true)
                            selectedRouteFeatures = selectedRouteFeatures.plus(feature)
                        } else {
                            nearbyOutdoorRoutes = nearbyOutdoorRoutes.plus(feature)
                        }
                    }
                }
            }

            // Navigated marker.
            val navigatedFeature = SettingsStore.getNavigatedMarker(context)
            val location = navigatedFeature?.location
            // The navigated marker is drawn only when annotations may be created. Its id is
            // quickNavKey, which onMapClick matches.
            if (location != null && SettingsStore.canCreateAnnotation(context)) {
                val feature = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude), null, MapKeys.quickNavKey)
                feature.addStringProperty(MapKeys.iconKey, "nav_marker")
                nearbyPOIs = nearbyPOIs.plus(feature)
            }

            // Offline map.
            val offlineMapId = SettingsStore.getShowOfflineMapPreview(context)
            if (offlineMapId != null) {
                val offlineMap = OfflineMapStore.getInstance(context).getOfflineMap(offlineMapId)
                if (offlineMap != null) {
                    // The four corners and a repeat of the first form a closed ring, drawn as the
                    // outline of the offline map area.
                    val points = listOf(Point.fromLngLat(offlineMap.lonSouthWest.toDouble(), offlineMap.latSouthWest.toDouble()),
                        Point.fromLngLat(offlineMap.lonNorthWest.toDouble(), offlineMap.latNorthWest.toDouble()),
                        Point.fromLngLat(offlineMap.lonNorthEast.toDouble(), offlineMap.latNorthEast.toDouble()),
                        Point.fromLngLat(offlineMap.lonSouthEast.toDouble(), offlineMap.latSouthEast.toDouble()),
                        Point.fromLngLat(offlineMap.lonSouthWest.toDouble(), offlineMap.latSouthWest.toDouble()))
                    val feature = Feature.fromGeometry(LineString.fromLngLats(points), null, offlineMapId)
                    feature.addStringProperty(MapKeys.lineColorKey, MapColors.offlineMapLineColor() )
                    routeAreas = routeAreas.plus(feature)
                }
            }

            // Show the result of a global map location search.
            val result = MapOverlayController.getSearchResult()
            if (result != null) {
                val feature = Feature.fromGeometry(Point.fromLngLat(result.position.longitude, result.position.latitude), null, MapKeys.searchResultKey)
                // Marked selected whenever any search-result selection is stored.
                val selected = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.SearchResult) != null
                feature.addBooleanProperty(MapKeys.selectedKey, selected)
                feature.addStringProperty(MapKeys.iconKey, "location_icon")
                nearbyPOIs = nearbyPOIs.plus(feature)
            }

            // One update replaces every collection, so observers never see layers from two
            // different rebuilds mixed together.
            mutableUiState.update { it.copy(
                places = FeatureCollection.fromFeatures(mapPlaceFeatures),
                routes = FeatureCollection.fromFeatures(mapRouteFeatures),
                outdoorFeatures = FeatureCollection.fromFeatures(nearbyPOIs),
                outdoorFeatureRoutes = FeatureCollection.fromFeatures(nearbyOutdoorRoutes),
                selectedRouteFeatures = FeatureCollection.fromFeatures(selectedRouteFeatures),
                selectedRoutePoints =  FeatureCollection.fromFeatures(plannedRoutePoints),
                offlineMapArea =  FeatureCollection.fromFeatures(routeAreas),
                trackers =  FeatureCollection.fromFeatures(trackers),
            ) }
        }
    }

    /**
     * Marks the selected waypoint as edited. With lng, it makes a new feature at lng with the same
     * properties and id, swaps it into selectedRoutePoints by id, moves the point in the
     * RouteSession and rebuilds the route line. Without lng, selectedRouteFeatures is set to an
     * empty collection.
     */
    fun moveSelectedFeature(lng: LatLng? = null)
    {
        val existingFeature = uiState.value.selectedRoutePoint
        if (existingFeature != null) {
            // The flag is added to the existing feature object itself, so the properties reused
            // below already include it.
            existingFeature.addBooleanProperty(MapKeys.editedKey, true)

            var updatedFeature = existingFeature
            if (lng != null) {
                // The ID is the waypoint index, not the point ID.
                val point = Point.fromLngLat(lng.longitude,lng.latitude)
                val properties = existingFeature.properties()
                val id = existingFeature.id()
                updatedFeature = Feature.fromGeometry(point, properties, id)
            }
            // Null when the state has no planned-points collection, and then the final update is
            // skipped.
            val selectedRoutePoints = uiState.value.selectedRoutePoints?.features()?.map { if (it.id() == updatedFeature.id()) updatedFeature else it }

            // Also move the point in the route and rebuild the route line.
            var routeFeatures = emptyArray<Feature>()
            if (lng != null) {
                // The id is parsed back into a waypoint index; for example, id "2" moves the third
                // waypoint.
                RouteSession.getInstance(getApplication()).moveRoutePoint(getApplication(), updatedFeature.id()!!.toInt(), LegacyLatLng(lng.latitude, lng.longitude))
                val route = RouteSession.getInstance(getApplication()).route

                val routeId = route.id
                // The line is rebuilt from the session after the move and gets only the route line
                // color.
                val feature = routeToFeature(routeId, route.loadGeometry(getApplication()))
                if (feature != null) {
                    feature.addStringProperty(MapKeys.lineColorKey, MapColors.routeLineColor())
                }
                if (feature != null) {
                    routeFeatures = routeFeatures.plus(feature)
                }
            }

            if (selectedRoutePoints != null) {
                mutableUiState.update { it.copy(
                    selectedRouteFeatures = FeatureCollection.fromFeatures(routeFeatures),
                    selectedRoutePoints = FeatureCollection.fromFeatures(selectedRoutePoints),
                    selectedRoutePoint = updatedFeature,
                ) }
            }
        }
    }
}
