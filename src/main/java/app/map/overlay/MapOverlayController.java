/*
 * Keeps the map's marker and area overlays in step with stored annotations, trackers, routes and
 * settings. buildSnapshot reads what should be visible for the current bounding box, zoom and
 * center. onMapChanged builds a snapshot and, once the current map is ready, refreshOverlays
 * compares it with the markers already shown: it removes stale or changed markers, adds missing
 * ones and rebuilds the area overlay. A local broadcast receiver, registered by the constructor,
 * triggers these refreshes and smaller updates to labels, marker initialization and the recording
 * area. unregisterReceiver should be called when the controller is dropped, because the
 * registration is held by the application context.
 */
package app.map.overlay;

import geometry.GeoPoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.search.SearchResult;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.esri.core.geometry.ogc.OGCMultiLineString;
import geometry.WktParser;
import app.core.MapSelection;
import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.StringIds;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.trackers.Tracker2;
import routes.Route;
import routes.RoutePoint;
import routes.RouteRecorder;
import routes.RouteRecorderBase;
import routes.RouteSession;

public class MapOverlayController implements ItemizedIconOverlay.OnItemGestureListener {
    private Context context;
    private KarttaMapView mapView;

    /**
     * Static, so every controller shows the same search result; refreshOverlays rebuilds
     * searchMarker from it on each refresh.
     */
    private static SearchResult searchResult;
    private AreaOverlay areaOverlay;
    private MarkerOverlay markerOverlay;
    private FeatureItemizedOverlay annotationOverlay;
    private SearchResultMarker searchMarker;
    /**
     * Marker for the navigated long-press location; it is replaced on every refresh.
     */
    private Marker longPressMarker;
    /**
     * Marker for the selected long-press location, added on each refresh that finds such a
     * selection.
     */
    private Marker pendingLongPressMarker;

    /**
     * No overlays are created here; the first refreshOverlays call creates them.
     */
    public MapOverlayController(Context context, KarttaMapView mapView) {
        this.mapView = mapView;
        this.context = context;
        registerReceiver(context);
    }

    /**
     * The map is keyed by feature id, so markers that share an id, including several with a null
     * id, collapse to the last one read. Returns an empty map before the marker overlay exists.
     */
    private Map<String, BaseMarker> collectMarkersById() {
        Map<String, BaseMarker> markersById = new HashMap<>();

        if (markerOverlay != null) {
            for (int i = 0; i < markerOverlay.size(); i++) {
                BaseMarker marker = (BaseMarker) markerOverlay.getItem(i);
                markersById.put(marker.getFeatureId(), marker);
            }
        }

        return markersById;
    }

    /**
     * Builds a new area overlay rather than changing the current one, then swaps it in. The old
     * overlay stays on the map until the new one is filled, styled and drawn. Null routes in the
     * set, such as a missing recorded route from buildSnapshot, are skipped.
     */
    private void updateAreas(Set<Route> routesToShow) {
        if (mapView != null) {
            AreaOverlay old = areaOverlay;

            areaOverlay = new AreaOverlay(true);

            for (Route route : routesToShow) {
                if (route != null)
                    areaOverlay.addArea(context, route);
            }

            // updateLabels works on the areaOverlay field, which already points at the new overlay
            // here.
            updateLabels();

            areaOverlay.draw(null, mapView, false);

            if (old != null) {
                mapView.removeOverlay(old);
            }
            mapView.addOverlay(areaOverlay);
        }
    }

    /**
     * Holder passed from buildSnapshot to refreshOverlays; markersById is keyed by annotation id
     * and trackers by tracker id.
     */
    public static class Snapshot {
        public final Map<String, Annotation> markersById = new HashMap<>();
        public final Set<Route> areas = new HashSet<>();
        public final Map<String, Tracker2> trackers = new HashMap<>();
    }

    /**
     * Changes the map view, so onMapChanged defers it to the map's ready callback. A marker is
     * rebuilt only when its id leaves the snapshot or its data changed, so unchanged markers are
     * kept as they are.
     */
    private void refreshOverlays(Snapshot snapshot) {
        if (mapView != null) {

            Map<String, BaseMarker> existingMarkers = new HashMap<>();

            if (markerOverlay != null) {
                existingMarkers = collectMarkersById();
            } else {
                // On the first refresh the overlay starts empty and existingMarkers stays empty,
                // so every snapshot entry is added below.
                markerOverlay = new MarkerOverlay(context, new ArrayList<Marker>());
            }

            if (annotationOverlay != null) {
                mapView.getOverlays().remove(annotationOverlay);
            }

            // The annotation overlay is rebuilt empty each time with this controller as its
            // gesture listener, so taps on it reach onItemSingleTapUp.
            annotationOverlay = new FeatureItemizedOverlay(context, new ArrayList<>(), this, 7);

            ArrayList<Marker> markersToAdd = new ArrayList<>();
            List<Marker> markersToRemove = new ArrayList<>();

            String plannedRouteId = SettingsStore.getPlannedRouteId(context);

            for (BaseMarker baseMarker : existingMarkers.values()) {
                // Planned route markers, whose ids are "planned_route_marker_" plus the point
                // index, and any marker for the planned route id are always dropped. They are
                // rebuilt from the route session below, so changes to the route's points show up.
                if (baseMarker.getFeatureId() != null && (baseMarker.getFeatureId().startsWith("planned_route_marker_") || baseMarker.getFeatureId().equals(plannedRouteId))) {
                    markersToRemove.add(baseMarker);
                } else if (!snapshot.markersById.containsKey(baseMarker.getFeatureId()) && !snapshot.trackers.containsKey(baseMarker.getFeatureId()) ) {
                    markersToRemove.add(baseMarker);
                } else {
                    // The sort order acts as a version. If an ItemMarker's sort order is 1000 and
                    // the snapshot's annotation has modifiedTimestamp 1200, the marker is removed;
                    // its id is then missing from remainingMarkers, so a new ItemMarker is added.
                    long sortOrder = baseMarker.getSortOrder();
                    if (baseMarker instanceof ItemMarker) {
                        Annotation annotation = snapshot.markersById.get(baseMarker.getFeatureId());
                        if (annotation != null) {
                            if (sortOrder != annotation.modifiedTimestamp)
                                markersToRemove.add(baseMarker);
                        }
                    }
                    else if (baseMarker instanceof TrackerMarker) {
                        TrackerMarker tm = (TrackerMarker) baseMarker;
                        Tracker2 tracker = snapshot.trackers.get(baseMarker.getFeatureId());
                        if (tracker != null) {
                            // A tracker marker is rebuilt when the tracking time or any displayed tracker
                            // field differs.
                            if (sortOrder != tracker.trackingTimestamp ||
                                    !Objects.equals(tm.getTracker().name, tracker.name) ||
                                    !Objects.equals(tm.getTracker().serial, tracker.serial) ||
                                    !Objects.equals(tm.getTracker().type, tracker.type) ||
                                    !Objects.equals(tm.getTracker().status, tracker.status) ||
                                    !Objects.equals(tm.getTracker().group, tracker.group) ||
                                    !Objects.equals(tm.getTracker().mode, tracker.mode) ||
                                    !Objects.equals(tm.getTracker().color, tracker.color)) {
                                markersToRemove.add(baseMarker);
                            }
                        }
                    }
                }
            }

            // If the search marker is shown, it is always removed and recreated from searchResult,
            // so a changed or cleared result shows up.
            if (searchMarker != null && existingMarkers.containsKey(searchMarker.getFeatureId())) {
                markersToRemove.add(searchMarker);
            }

            // Removal has to happen before remainingMarkers is collected, so that removed ids
            // count as missing and are rebuilt.
            markerOverlay.removeItems(markersToRemove);

            Map<String, BaseMarker> remainingMarkers = collectMarkersById();

            // Only annotations without a remaining marker get a new ItemMarker.
            for (String annotationId : snapshot.markersById.keySet()) {
                Annotation annotation = snapshot.markersById.get(annotationId);
                if (!remainingMarkers.containsKey(annotationId) && annotation != null) {
                    markersToAdd.add(new ItemMarker(context, mapView, annotation));
                }
            }

            if (plannedRouteId != null) {
                int index = 0;
                // Adds one marker per point of the session's route, numbered in order; index 0 is
                // drawn with the start icon.
                for (RoutePoint point : RouteSession.getInstance(context).getRoute().getPoints(context)) {
                    markersToAdd.add(new PlannedRouteMarker(context, mapView, point.getLatLng(), index));
                    index++;
                }
            }

            for (String trackerId : snapshot.trackers.keySet()) {
                if (!remainingMarkers.containsKey(trackerId)) {
                    markersToAdd.add(new TrackerMarker(context, snapshot.trackers.get(trackerId), mapView));
                }
            }

            // Re-added on every refresh while a result is set, pairing with the removal above.
            if (searchResult != null) {
                searchMarker = new SearchResultMarker(context, searchResult.name, searchResult.getPosition());
                markersToAdd.add(searchMarker);
            }

            markerOverlay.addItems(markersToAdd);

            // Areas are rebuilt after the markers, and updateAreas re-applies the area selection
            // and colors.
            updateAreas(snapshot.areas);

            // The navigated long-press marker is replaced rather than compared, because it has no
            // feature id to match.
            if (longPressMarker != null) {
                markerOverlay.removeItem(longPressMarker);
                longPressMarker = null;
            }

            MapSelection marker = SettingsStore.getNavigatedMarker(context);
            MapSelection.SelectionType type = marker != null ? marker.type : null;

            // A long-press location is shown with its coordinates formatted in Locale.US, so
            // decimals use a dot. A navigated annotation that is no longer in the snapshot clears
            // the navigation setting.
            if (marker != null && marker.location != null) {
                if (type.equals(MapSelection.SelectionType.LongPress)) {
                    String description = String.format(
                            Locale.US,
                            context.getString(StringIds.coordinatesFormat),
                            marker.location.getLatitude(),
                            marker.location.getLongitude()
                    );
                    longPressMarker = new LongPressMarker(context, description, marker.location);
                    markerOverlay.addItem(longPressMarker);
                } else if (marker.type == MapSelection.SelectionType.Annotation) {
                    if (!snapshot.markersById.keySet().contains(marker.id)) {
                        SettingsStore.clearNavigatedMarker(context);
                    }
                }
            }

            // A selected long-press location gets its own marker alongside the navigated one.
            MapSelection selectedMarker = SettingsStore.getSelectedMarker(context);
            if (selectedMarker != null && selectedMarker.type == MapSelection.SelectionType.LongPress) {
                String description = String.format(
                        Locale.US,
                        context.getString(StringIds.coordinatesFormat),
                        selectedMarker.location.getLatitude(),
                        selectedMarker.location.getLongitude()
                );
                pendingLongPressMarker = new LongPressMarker(context, description, selectedMarker.location);
                markerOverlay.addItem(pendingLongPressMarker);
            }

            // The marker overlay is taken off and added back, followed by the new annotation
            // overlay, which was created above and is not yet on the map.
            mapView.getOverlays().remove(markerOverlay);

            mapView.addItemizedOverlay(markerOverlay);
            mapView.addItemizedOverlay(annotationOverlay);

            // Tooltips of removed markers are closed only after the overlays are back on the map.
            for (Marker bmarker : markersToRemove) {
                ((BaseMarker) bmarker).closeToolTip(mapView);
            }

            mapView.updateVisibility();
        }
    }

    /**
     * Adds the recorded route to the current area overlay in place rather than rebuilding it, and
     * paints it in the selected color. Does nothing before the first refresh has created the area
     * overlay.
     */
    private void updateRecordingArea() {
        if (mapView != null && areaOverlay != null) {
            String recordedRouteId = SettingsStore.getRecordedRouteLocalId(context);
            if (recordedRouteId != null) {
                Route recordedRoute = RouteRecorder.getInstance(context).getRoute();
                if (recordedRoute != null)
                {
                    areaOverlay.addArea(context, recordedRoute);
                    areaOverlay.setRouteColor(recordedRouteId, ContextCompat.getColor(context, AppColors.selectedAreaColor));
                }
            }
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one clears the area selection; colors
     * are then recomputed for all areas.
     */
    private void updateLabels() {
        if(areaOverlay != null) {
            String selId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);
            if (!TextUtils.isEmpty(selId))
                areaOverlay.select(selId);
            else
                areaOverlay.clearSelection();
            areaOverlay.updateColors(context);
        }
    }

    /**
     * Re-runs initialize with the current context and map view on each shown marker; markers that
     * share a feature id are reached only once.
     */
    private void refreshMarkers() {
        if (markerOverlay != null) {
            for (BaseMarker marker : collectMarkersById().values()) {
                marker.initialize(context, mapView);
            }
        }
    }

    /**
     * Returns an empty list below zoom 6. Otherwise each corner of the box is projected, pushed
     * 1250 projected units outward and unprojected, giving a closed ring of five points: NW, NE,
     * SE, SW, NW. For example, the SW corner at projected (x, y) becomes (x - 1250, y - 1250).
     */
    public static ArrayList buildSearchPoints(BoundingBox bb, float zoom) {
        ArrayList<GeoPoint> searchPoints = new ArrayList<>();

        if (zoom >= 6.0f) {
            // Widen the bounding box by 1250 projected units on each side
            GeoPoint SW =  CoordinateUtils.projectPoint(new GeoPoint(bb.getLonWest(), bb.getLatSouth()), CoordinateUtils.mercatorProjection);
            SW.setY(SW.getY() - 1250.0);
            SW.setX(SW.getX() - 1250.0);
            GeoPoint SE =  CoordinateUtils.projectPoint(new GeoPoint(bb.getLonEast(), bb.getLatSouth()), CoordinateUtils.mercatorProjection);
            SE.setY(SE.getY() - 1250.0);
            SE.setX(SE.getX() + 1250.0);
            GeoPoint NW =  CoordinateUtils.projectPoint(new GeoPoint(bb.getLonWest(), bb.getLatNorth()), CoordinateUtils.mercatorProjection);
            NW.setY(NW.getY() + 1250.0);
            NW.setX(NW.getX() - 1250.0);
            GeoPoint NE =  CoordinateUtils.projectPoint(new GeoPoint(bb.getLonEast(), bb.getLatNorth()), CoordinateUtils.mercatorProjection);
            NE.setY(NE.getY() + 1250.0);
            NE.setX(NE.getX() + 1250.0);

            searchPoints.add(CoordinateUtils.unprojectPoint(NW, CoordinateUtils.mercatorProjection));
            searchPoints.add(CoordinateUtils.unprojectPoint(NE, CoordinateUtils.mercatorProjection));
            searchPoints.add(CoordinateUtils.unprojectPoint(SE, CoordinateUtils.mercatorProjection));
            searchPoints.add(CoordinateUtils.unprojectPoint(SW, CoordinateUtils.mercatorProjection));
            searchPoints.add(CoordinateUtils.unprojectPoint(NW, CoordinateUtils.mercatorProjection));
        }

        return searchPoints;
    }

    public static SearchResult getSearchResult() {
        return searchResult;
    }

    /**
     * The order of collection matters: the recorded, planned and selected routes are gathered
     * first, then annotations near the view, then trackers. When bb is null an empty Snapshot is
     * returned, dropping the recorded route entries already collected.
     */
    public static Snapshot buildSnapshot(Context context, BoundingBox bb, LatLng location, float zoom) {
        Snapshot snapshot = new Snapshot();
        Set<String> annotationIds = new HashSet<>();
        String recordedRouteId = SettingsStore.getRecordedRouteLocalId(context);

        if (recordedRouteId != null) {
            Annotation route = SyncDatabase.getInstance(context).getAnnotation(recordedRouteId, true);
            if (route != null) {
                snapshot.markersById.put(route.id, route);
            }

            Route recordedRoute = RouteRecorder.getInstance(context).getRoute();
            // Added even when the recorder has no route; updateAreas skips null entries.
            snapshot.areas.add(recordedRoute);
        }

        String plannedRouteId = SettingsStore.getPlannedRouteId(context);
        if (plannedRouteId != null) {
            // The planned and selected route annotations are fetched by id further down, so they
            // appear even when they lie outside the view.
            annotationIds.add(plannedRouteId);
            snapshot.areas.add(RouteSession.getInstance(context).getRoute());
        }

        String selectedRouteId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);
        if (selectedRouteId != null) {
            annotationIds.add(selectedRouteId);
            Route selectedRoute = RouteRecorderBase.loadRoute(context, selectedRouteId);
            if (selectedRoute != null)
                snapshot.areas.add(selectedRoute);
        }

        List<CoordinateUtils.Clusterable> clusters = new ArrayList<>();

        if (bb == null) {
            return new Snapshot();
        }

        // Tolerance by zoom: zoom 2 gives 0.005, zoom 9 gives 0.0005, zoom 12 gives 0.0001, and
        // zoom 15 or more gives 0.
        double epsilon = 0.0;

        ArrayList searchPoints = buildSearchPoints(bb, zoom);

        // Search tolerance by zoom level
        if (zoom < 3.0f)
            epsilon = epsilon + 0.005;
        else if (zoom < 8.0f)
            epsilon = epsilon + 0.001;
        else if (zoom < 10.0f)
            epsilon = epsilon + 0.0005;
        else if (zoom < 11.0f)
            epsilon = epsilon + 0.00035;
        else if (zoom < 14.0f)
            epsilon = epsilon + 0.0001;
        else if (zoom < 15.0f)
            epsilon = epsilon + 0.00005;
        else
            epsilon = epsilon + 0.0;

        // Below zoom 6 the search points list is empty. Every result is later cast to Annotation,
        // so each Clusterable returned here has to be one.
        clusters = new ArrayList<CoordinateUtils.Clusterable>(SyncDatabase.getInstance(context).getNearbyAnnotations(null,null,null,null,searchPoints, location, epsilon, 100L));

        for(String annotationId : annotationIds) {
            Annotation route = SyncDatabase.getInstance(context).getAnnotation(annotationId, true);
            // A lookup that finds nothing adds null, which the loop below skips.
            clusters.add(route);
        }

        for (CoordinateUtils.Clusterable clusterable : clusters) {
            Annotation annotation = (Annotation) clusterable;
            if (annotation != null) {
                snapshot.markersById.put(annotation.id, annotation);
                // Route geometry is parsed from WKT only for the other route annotations; the
                // recorded and selected routes were already added from the recorder and from
                // loadRoute.
                if (!TextUtils.equals(annotation.id, recordedRouteId) && !TextUtils.equals(annotation.id, selectedRouteId) && annotation.isRoute()) {
                    String wkt = annotation.geometry;

                    if (wkt != null) {
                        try {
                            // If parsing throws an IllegalArgumentException, only this area is
                            // left out; the annotation stays in markersById.
                            Route annotationRoute = new Route(annotation.id, annotation.type, (OGCMultiLineString) WktParser.parse(wkt) );
                            snapshot.areas.add(annotationRoute);
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }
        }

        // Trackers are added only while they are enabled in settings and only for the ids marked
        // as shown; ids missing from the database are skipped.
        if (SettingsStore.isTrackersEnabled(context)) {
            Set<String> shownTrackerIds = SettingsStore.getShownTrackerIds(context);
            for (String trackerId : shownTrackerIds) {
                Tracker2 tracker = SyncDatabase.getInstance(context).getTracker(trackerId);
                if (tracker != null) {
                    snapshot.trackers.put(tracker.id, tracker);
                }
            }
        }

        return snapshot;

    }

    /**
     * synchronized makes callers build their snapshots one at a time. The database reads run on
     * the calling thread; only the overlay update waits for the map to be ready.
     */
    public synchronized void onMapChanged() {
        Snapshot snapshot = MapOverlayController.buildSnapshot(context, mapView.getBoundingBox(), mapView.getCenter(), mapView.getZoomLevel());
        String selectedRouteId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);

        MapSessionManager.getCurrentMap().runWhenReady(
                () -> {
                    refreshOverlays(snapshot);
                }
        );
    }

    /**
     * Passing null clears the result and refreshes the map only if a result was set. A new result
     * is also saved as the selected marker before the refresh.
     */
    public static void setSearchResult(
            Context context, SearchResult result
    ) {
        if (result == null) {
            if (searchResult != null) {
                searchResult = null;

                // Refresh the map to update the display after the deletion of the search result
                MapSessionManager.getCurrentMap().refresh();
            }
        } else {
            searchResult = result;
            SettingsStore.saveSelectedMarker(context, MapSelection.SelectionType.SearchResult, SearchResultMarker.featureId, result.getPosition());

            // Refresh the map to update the marker
            MapSessionManager.getCurrentMap().refresh();
        }
    }

    /**
     * Passing null to selectMarker closes every tooltip except those of tracker markers.
     */
    public void clearSelection() {
        if (markerOverlay != null)
            markerOverlay.selectMarker(mapView, null);
    }

    public boolean onMarkerLongPress(int i, Marker m) {
        return false;
    }

    /**
     * Both gestures come from the annotation overlay, which has this controller as its listener.
     */
    @Override
    public boolean onItemLongPress(int index, Object mapObject) {
        return onMarkerLongPress(index, (Marker) mapObject);
    }

    @Override
    public boolean onItemSingleTapUp(int index, Object mapObject) {
        return onMarkerTap(index, (Marker) mapObject);
    }

    /**
     * Items are assumed to be FeatureMarkers. Tapping a cluster opens a dialog for its annotations
     * and consumes the tap; any other item returns false, leaving the tap unconsumed.
     */
    public boolean onMarkerTap(int index, Marker item) {
        FeatureMarker fm = (FeatureMarker) item;

        if (fm.getData() instanceof CoordinateUtils.Cluster) {
            // Show dialog for the tapped cluster
            CoordinateUtils.Cluster cluster = (CoordinateUtils.Cluster) fm.getData();
            DialogUtils.showAnnotationsDialog(mapView.getContext(), cluster);
            return true;
        }

        return false;
    }

    /**
     * Handles the actions registered in registerReceiver: marker_added rebuilds everything, while
     * the other actions make narrower updates.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "marker_added":
                    {
                        onMapChanged();
                        break;
                    }
                    case "broadcast_marker_selected":
                    {
                        // Moves the current map toward the location carried in the intent extra.
                        LatLng location = intent.getParcelableExtra("location");

                        ( MapSessionManager.getCurrentMap()).tryMoveTo(location, null);
                        break;
                    }
                    case "SELECTED_MARKER_ID":
                    {
                        refreshMarkers();
                        updateLabels();
                    }
                    case "recorded_route_changed":
                    {
                        updateLabels();
                        break;
                    }
                    case "BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS":
                    {
                        // The visible annotation ids, plus the planned route id when one is set,
                        // are passed to RouteRecorderBase.discardSet.
                        Set<String> discardIds = SyncDatabase.getInstance(context).getVisibleAnnotationIds();
                        String plannedRouteId = SettingsStore.getPlannedRouteId(context);
                        if (plannedRouteId != null)
                            discardIds.add(plannedRouteId);
                        RouteRecorderBase.discardSet(discardIds);
                        break;
                    }
                    case "route_recording_progress":
                    {
                        updateRecordingArea();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Registered with the local broadcast manager of the application context, so it stays active
     * until unregisterReceiver is called.
     */
    public void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("marker_added");
        intentFilter.addAction("broadcast_marker_selected");
        intentFilter.addAction("SELECTED_MARKER_ID");
        intentFilter.addAction("recorded_route_changed");
        intentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
        intentFilter.addAction("route_recording_progress");

        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Looks up the manager through the same application context so that the same receiver is
     * removed.
     */
    public void unregisterReceiver() {
        if(context != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(broadcastReceiver);
        }
    }
}
