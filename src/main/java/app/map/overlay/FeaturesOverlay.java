/*
 * Loads outdoor features around the visible map area, clusters them by on-screen distance, and
 * shows them as marker and route overlays on a KarttaMapView. refreshFeatures reads the zoom and
 * bounds, and the static query fetches points and routes from FeatureDatabase, adds the selected
 * and navigated features, and clusters them. The marker overlay is then rebuilt once the map is
 * ready, and route geometry goes into a fresh RouteOverlay that is swapped in the same deferred
 * way. Marker taps come back through the gesture listener. selectedFeature is static, so every
 * instance and the static query share it.
 */
package app.map.overlay;

import ui.themed.ImageTintUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.core.MapSelection;
import app.core.SettingsStore;
import app.features.Feature2;
import app.features.FeatureDatabase;
import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;

import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.melletor.karttaselaincore.utils.CoordinateUtils.Cluster;
import com.melletor.karttaselaincore.utils.CoordinateUtils.Clusterable;
import com.melletor.karttaselaincore.utils.DialogUtils;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeaturesOverlay implements ItemizedIconOverlay.OnItemGestureListener {

    private static final String tag = "FeaturesOnMapView";

    private FeatureItemizedOverlay featureOverlay;
    private RouteOverlay routeOverlay;

    private KarttaMapView mapView;
    private Context context;
    /**
     * Models compared with Build.MODEL; a match forces the shortest route query limit.
     */
    private static final List<String> slowDeviceModels =
            Arrays.asList(
                    "TA-1004"
            );

    /**
     * Set through setSelectedFeature and appended to query results while the query does not return
     * it.
     */
    private static Feature2 selectedFeature;

    public FeaturesOverlay(Context context, KarttaMapView mapView) {
        this.mapView = mapView;
        this.context = context;

    }

    private void rebuildOverlay(List<Cluster> result) {

        if (mapView != null) {

            // The previous marker overlay is removed before the new one is built, so stale markers
            // do not stay on the map.
            mapView.getOverlays().remove(featureOverlay);
            featureOverlay = new FeatureItemizedOverlay(context, new ArrayList<Marker>(), this, 5);
            for (Cluster cluster : result) {
                // Each marker keeps its whole cluster as data, which handleSingleTap reads back. A
                // single feature shows its own icon without text, while larger clusters get a
                // badge with the item count. Empty clusters add nothing.
                if (cluster.items.size() == 1) {
                    Feature2 feature = (Feature2) cluster.items.get(0);
                    featureOverlay.addLabeledItem(context, feature.getLatLng(), feature.getIconResId(), null, 0, cluster, AppDimens.featureMarkerSize);
                } else if (cluster.items.size() > 1) {
                    Drawable cluster_nro = (ImageTintUtils.createBadge(context, null, ImageTintUtils.toHexColor(Color.WHITE),
                            "#262951", context.getResources().getDimensionPixelSize(AppDimens.clusterSize),
                            context.getResources().getDimensionPixelSize(AppDimens.clusterTextSize), cluster.countText(),
                            "#4550a3", (int) context.getResources().getDimension(AppDimens.clusterMarkerSize)));
                    featureOverlay.addDrawableItem(context, cluster.centroid(), cluster_nro, cluster, AppDimens.clusterMarkerSize);
                }
            }

            mapView.addItemizedOverlay(featureOverlay);
        }

    }

    private void updateRoutes(List<Cluster> result, float zoomLevel, BoundingBox boundingBox) {
        if (mapView != null) {
            double tolerance;
            // Lower zoom passes a larger tolerance to getRouteGeometry: zoom 2 gives 0.005, zoom
            // 12 gives 0.0001, and zoom 15 or above gives 0.
            if (zoomLevel < 3f) {
                tolerance = 0.005;
            } else if (zoomLevel < 8f) {
                tolerance = 0.001;
            } else if (zoomLevel < 10f) {
                tolerance = 0.0005;
            } else if (zoomLevel < 11f) {
                tolerance = 0.00035;
            } else if (zoomLevel < 14f) {
                tolerance = 0.0001;
            } else if (zoomLevel < 15f) {
                tolerance = 0.00005;
            } else {
                tolerance = 0;
            }

            ArrayList<BoundingBox> searchPoints = MapOverlayController.buildSearchPoints(boundingBox, zoomLevel);
            final String selectedId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature);
            // The current overlay is captured before the field is replaced, so the deferred swap
            // can remove it while the new one is filled off screen.
            final RouteOverlay oldOverlay = routeOverlay;
            routeOverlay = new RouteOverlay(true);

            for (Cluster cluster : result) {
                for (Clusterable clusterable : cluster.items) {
                    Feature2 feature = (Feature2) clusterable;
                    if ("route".equals(feature.type)) {
                        // Geometry is fetched on every refresh with the zoom-dependent tolerance
                        // and stored on the feature; a route without geometry is not added.
                        feature.geometry = FeatureDatabase.getInstance(context).getRouteGeometry(feature.id, tolerance, searchPoints);
                        if (feature.geometry != null) {
                            int color = ContextCompat.getColor(context, AppColors.routeColor);
                            if (feature.id.equals(selectedId)) {
                                color = ContextCompat.getColor(context, AppColors.selectedRouteColor);
                            }
                            routeOverlay.addRoute(feature.id, "feature", feature.getRoute(), color, (int) context.getResources().getDimension(AppDimens.routeWidth), false, null);
                        }
                    }
                }
            }
            // Selection comes after all routes are added, because RouteOverlay.select ignores ids
            // it does not hold.
            if (selectedId != null) {
                routeOverlay.select(selectedId);
            }
            MapSessionManager.getCurrentMap().runWhenReady(() -> swapRouteOverlay(oldOverlay));
        }
    }

    private void swapRouteOverlay(RouteOverlay oldOverlay) {
        if (oldOverlay != null) {
            mapView.removeOverlay(oldOverlay);
        }
        // Removing before adding keeps the overlay from being added twice. The field is read when
        // the task runs, so it adds whichever overlay is newest at that moment.
        mapView.removeOverlay(routeOverlay);
        mapView.addOverlay(routeOverlay);
    }


    public static List<Cluster> queryFeatures(Context context, float widthPixels, LatLng center, BoundingBox boundingBox) {
        return queryFeaturesWithZoom(context, widthPixels, center, null, boundingBox);
    }


    public static List<Cluster> queryFeaturesWithZoom(Context context, float widthPixels, LatLng center, Float zoom, BoundingBox boundingBox) {

        ArrayList<BoundingBox> searchPoints = MapOverlayController.buildSearchPoints(boundingBox, zoom);

        int timeout;

        // Route query limit depends on the Android version
        if (Build.VERSION.SDK_INT < 26) {
            // Example: SDK 27 gives 10 and SDK 30 gives 15, while a listed device model always
            // gets 5.
            timeout = 5;
        } else if (Build.VERSION.SDK_INT < 28) {
            timeout = 10;
        } else {
            timeout = 15;
        }

        if (slowDeviceModels.contains(Build.MODEL)) {
            timeout = 5;
        }

        // Points use a fixed limit of 100 and routes use the version-based value; both filter by
        // the feature type ids stored in SettingsStore.
        List<Feature2> pointList = FeatureDatabase.getInstance(context).findNearby("point", searchPoints, center, SettingsStore.getFeatureTypeIds(context), 100L);
        List<Feature2> routeList = FeatureDatabase.getInstance(context).findNearby("route", searchPoints, center, SettingsStore.getFeatureTypeIds(context), (long) timeout);
        List<Feature2> features = new ArrayList<Feature2>(pointList);
        features.addAll(routeList);

        // Extra features are appended only when absent, as judged by Feature2.equals, so a feature
        // is never clustered twice.
        if (selectedFeature != null) {
            // Once a query already returns the selected feature, the static selection is cleared;
            // until then it is appended on every query.
            if (!features.contains(selectedFeature)) {
                features.add(selectedFeature);
            } else {
                selectedFeature = null;
            }
        }

        MapSelection navigation = SettingsStore.getNavigatedMarker(context);

        // Only a navigation target of type OutdoorFeature is looked up, and an id missing from the
        // database adds nothing.
        if (navigation != null && navigation.type == MapSelection.SelectionType.OutdoorFeature) {

            Feature2 atnav = FeatureDatabase.getInstance(context).findById(navigation.id);
            if (atnav != null && !features.contains(atnav)) {
                features.add(atnav);
            }

        }

        // make sure the selected feature is always shown
        String id = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature);

        if (id != null) {
            Feature2 selected = FeatureDatabase.getInstance(context).findById(id);
            if (selected != null && !features.contains(selected)) {
                features.add(selected);
            }
        }

        LatLng nw = new LatLng(boundingBox.getLatSouth(), boundingBox.getLonWest());
        LatLng se = new LatLng(boundingBox.getLatNorth(), boundingBox.getLonEast());
        // nw and se are opposite corners, so their distance is the box diagonal. The radius is
        // half a marker width in map distance: a diagonal of 2000 over 1000 px with a 48 px marker
        // gives 2000 / 1000 × 48 / 2 = 48.
        double radius = nw.distanceTo(se) / widthPixels * context.getResources().getDimension(AppDimens.featureMarkerSize) / 2;

        List<Cluster> result = CoordinateUtils.clusterPoints(new ArrayList<>(features), radius, 1);

        return result;

    }

    public static void setSelectedFeature(Feature2 feature, Context context) {

        // null clears only when a feature is selected; it then also clears a stored search-result
        // selection and refreshes the map. Any other call just stores the value.
        if (feature == null && selectedFeature != null) {
            if (SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.SearchResult) != null) {
                SettingsStore.clearSelectedMarker(context);
            }
            selectedFeature = null;
            MapSessionManager.getCurrentMap().refresh();
        } else {
            selectedFeature = feature;
        }

    }

    @Override
    public boolean onItemLongPress(int i, Object item) {
        Marker plm = (Marker) item;
        return handleLongPress(i, plm);
    }

    /**
     * Long presses are never consumed here; subclasses can override this.
     */
    public boolean handleLongPress(int i, Marker item) {
        return false;
    }

    @Override
    public boolean onItemSingleTapUp(int i, Object item) {
        Marker plm = (Marker) item;
        return handleSingleTap(i, plm);
    }

    public boolean handleSingleTap(int i, Marker item) {
        // The cast assumes markers from FeatureItemizedOverlay. A multi-item cluster opens a list
        // dialog, and a single item is saved as the selected OutdoorFeature with its coordinates.
        // Only cluster data returns true.
        Object data = ((FeatureMarker) item).getData();
        if (data instanceof Cluster) {
            Cluster cluster = (Cluster) data;
            if (cluster.items.size() > 1) {
                DialogUtils.showOutdoorFeaturesDialog(mapView.getContext(), (Cluster) data);
            } else {
                Feature2 feature = (Feature2) cluster.items.get(0);
                SettingsStore.saveSelectedMarker(context, MapSelection.SelectionType.OutdoorFeature, feature.id, new LatLng(feature.latitude, feature.longitude));
            }
            return true;
        }
        return false;
    }

    public void refreshFeatures() {

        if (mapView == null) {
            return;
        }

        final float zoomLevel = mapView.getZoomLevel();
        final BoundingBox boundingBox = mapView.getBoundingBox();

        // Without bounds neither the query nor the clustering radius can be computed, so the
        // refresh stops here.
        if (boundingBox == null) {
            Log.d(tag, "MapView has no bounding box");
            return;
        }

        final List<Cluster> result = queryFeaturesWithZoom(mapView.getContext(), mapView.getWidth(), mapView.getCenter(), zoomLevel, boundingBox);

        // Markers are rebuilt once the map is ready, while route geometry loads right away on this
        // thread and only its overlay swap is deferred.
        MapSessionManager.getCurrentMap().runWhenReady(() -> rebuildOverlay(result));
        updateRoutes(result, zoomLevel, boundingBox);
    }

}
