/*
 * Shows one-time coach-mark overlays, each keyed by a tutorial id that SettingsStore records when
 * the overlay is dismissed, so it is not shown again. The static currentTutorial field is a shared
 * gate: no show method displays anything while it is set, each sets it before displaying, and the
 * listeners clear it when the overlay ends. The layers, more-settings and zoom tutorials form a
 * chain. When one has already been seen the call falls through to the next, and a user dismissal
 * of one starts the next. The marker and quick-navigation tutorials add an empty View over a map
 * point to act as the target, placed either by screen margins or anchored to a map location.
 */
package com.melletor.karttaselain.ui.main;

import app.core.MapSelection;
import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.ui.dialog.DensityUtils;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.map.scaleview.KsMapScaleView;
import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import java.util.Set;

public abstract class Tutorials {

    // Id of the tutorial currently on screen, null when none is shown
    private static String currentTutorial;

    /**
     * Overwrites the gate directly; null lets the next show call go ahead, and any other value
     * blocks all of them.
     */
    static void setCurrentTutorial(String currentTutorial) {
        Tutorials.currentTutorial = currentTutorial;
    }

    /**
     * Enters the chain at its last step, so it shows the zoom tutorial or returns false.
     */
    static boolean showFirstTutorial(final Activity activity, final KsMapScaleView ksMapScaleView, final TutorialCallback callback) {
        return showZoomTutorial(activity, ksMapScaleView, callback);
    }

    /**
     * Shows the compass hint on the given view at most once; it returns nothing, so the caller
     * cannot tell whether the hint appeared.
     */
    public static void showAutorotateTutorial(final Activity activity, View view) {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_autorotate") &&
                currentTutorial == null)
        {
            currentTutorial = "tutorial_autorotate";
            TapTarget target = TapTarget.forView(view,
                    activity.getString(R.string.target_compass_title),
                    activity.getString(R.string.target_compass_desc))
                    .transparentTarget(true)
                    .drawShadow(true)
                    .outerCircleAlpha(0.4f);
            TapTargetView.showFor(activity, target,
                    new TapTargetView.Listener() {
                        // An outer-circle tap is handled like a tap on the target and closes the
                        // overlay with the true flag, which reaches onTargetDismissed as
                        // userInitiated.
                        @Override
                        public void onOuterCircleClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            tapTargetView.dismiss(true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            super.onTargetDismissed(view, userInitiated);
                            // Records the id on any dismissal, whether user-initiated or not, then
                            // releases the gate.
                            SettingsStore.addShownTutorialId(activity,
                                    "tutorial_autorotate");
                            currentTutorial = null;
                        }
                    });
        }
    }

    /**
     * Returns true only when one of the chained overlays is started; otherwise the result comes
     * from the more-settings step and then the zoom step. A null scale view blocks this step too,
     * although only the zoom step uses it.
     */
    static boolean showLayersTutorial(final Activity activity, final KsMapScaleView ksMapScaleView, final TutorialCallback callback) {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_layers") &&
                currentTutorial == null &&
                ksMapScaleView != null)
        {
            currentTutorial = "tutorial_layers";
            // Finds the layers button through the window's decor view rather than a view passed
            // in.
            TapTarget target = TapTarget.forView(
                    activity.getWindow().getDecorView().findViewById(R.id.fab_map_layers),
                    activity.getString(R.string.target_layers_title),
                    activity.getString(R.string.target_layers_desc))
                    .outerCircleAlpha(0.4f)
                    .transparentTarget(true);

            TapTargetView.showFor(activity, target,
                    new TapTargetView.Listener() {
                        @Override
                        public void onOuterCircleClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            tapTargetView.dismiss(true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            SettingsStore.addShownTutorialId(activity,
                                    "tutorial_layers");
                            // The gate must be cleared before the next step is tried, since that
                            // step refuses to run while currentTutorial is set.
                            currentTutorial = null;
                            // Only a user dismissal continues the chain, and it passes a null
                            // callback onward.
                            if (userInitiated) {
                                showMoreSettingsTutorial(activity, ksMapScaleView, null);
                            }
                            super.onTargetDismissed(view, userInitiated);
                        }
                    });
            return true;
        } else {
            // Reached when this step was already seen, the gate is set or there is no scale view;
            // the result of the next step is returned.
            return showMoreSettingsTutorial(activity, ksMapScaleView, callback);
        }
    }

    /**
     * Follows the same pattern as the layers step, one link further on. A user dismissal clears
     * the gate and then moves to the zoom step through showFirstTutorial.
     */
    static boolean showMoreSettingsTutorial(final Activity activity, final KsMapScaleView ksMapScaleView, final TutorialCallback callback) {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_more_settings") &&
                currentTutorial == null &&
                ksMapScaleView != null)
        {
            currentTutorial = "tutorial_more_settings";
            TapTarget target = TapTarget.forView(
                    activity.getWindow().getDecorView().findViewById(R.id.fab_more),
                    activity.getString(R.string.description_more_settings_target_title),
                    activity.getString(R.string.description_more_settings_target_desc))
                    .outerCircleAlpha(0.4f)
                    .transparentTarget(true);

            TapTargetView.showFor(activity, target,
                    new TapTargetView.Listener() {
                        @Override
                        public void onOuterCircleClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            tapTargetView.dismiss(true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            SettingsStore.addShownTutorialId(activity,
                                    "tutorial_more_settings");
                            currentTutorial = null;
                            if (userInitiated) {
                                showFirstTutorial(activity, ksMapScaleView, null);
                            }
                            super.onTargetDismissed(view, userInitiated);
                        }
                    });
            return true;
        } else {
            return showZoomTutorial(activity, ksMapScaleView, callback);
        }
    }

    /**
     * Last link of the chain; it returns false when already seen, when another overlay is active
     * or when there is no scale view.
     */
    private static boolean showZoomTutorial(final Activity activity, final KsMapScaleView ksMapScaleView, final TutorialCallback callback) {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_zooming") &&
                currentTutorial == null &&
                ksMapScaleView != null)
        {
            currentTutorial = "tutorial_zooming";
            // The circle grows with the scale bar: the width is converted from pixels to dp and
            // half of it is added to 60. A 200 px bar at density 2 is 100 dp, which gives a radius
            // of 110.
            int scaleWidth = Math.round(DensityUtils.pxToDp(activity, ksMapScaleView.getScaleWidth()));
            TapTarget target = TapTarget.forView(ksMapScaleView,
                    activity.getString(R.string.target_map_scale_title),
                    activity.getString(R.string.target_map_scale_desc))
                    .targetRadius(60 + scaleWidth / 2)
                    .transparentTarget(true)
                    .drawShadow(true)
                    .outerCircleAlpha(0.15f);
            TapTargetView.showFor(activity, target,
                    new TapTargetView.Listener() {
                        @Override
                        public void onOuterCircleClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            tapTargetView.dismiss(true);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            // Records the id and clears the gate; unlike the earlier links it
                            // starts no further tutorial.
                            super.onTargetDismissed(view, userInitiated);
                            SettingsStore.addShownTutorialId(activity,
                                    "tutorial_zooming");
                            currentTutorial = null;
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the visible, non-hidden annotation with the latest modifiedTimestamp. If the map can
     * move to its location, a transparent target view is placed over its screen point. Returns
     * silently when nothing qualifies or the move fails; the gate is set only after the move
     * succeeds.
     */
    public static void showMarkerTutorial(final FragmentActivity activity, ViewGroup mapContainer, MapboxMap mapboxMap) {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_marker") &&
                currentTutorial == null)
        {
            Set<String> visibleAnnotationIds = SyncDatabase.getInstance(activity).getVisibleAnnotationIds();
            // The recorded route id is added to the same set. A duplicate id is ignored by the
            // set.
            // Only a route being recorded adds its id; without one there is no id to look up.
            if (SettingsStore.getRecordedRouteLocalId(activity) != null)
                visibleAnnotationIds.add(SettingsStore.getRecordedRouteLocalId(activity));

            Annotation lastAnnotation = null;
            for (String annotationId : visibleAnnotationIds) {
                Annotation annotation = SyncDatabase.getInstance(activity).getAnnotation(annotationId, false);
                if (annotation != null && !annotation.isHidden()) {
                    // The strict comparison keeps the first annotation met when two share a
                    // timestamp.
                    if (lastAnnotation == null || lastAnnotation.modifiedTimestamp < annotation.modifiedTimestamp) {
                        lastAnnotation = annotation;
                    }
                }
            }

            // Ends here when the set is empty or every id resolves to a missing or hidden
            // annotation; the tutorial is not marked as seen.
            if (lastAnnotation == null) return;

            // An annotation without a location ends the method without showing anything or
            // recording the id.
            if (lastAnnotation.location != null) {
                // Show target
                PointF pointF = mapboxMap.getProjection().toScreenLocation(
                        new LatLng(lastAnnotation.location.getLatitude(), lastAnnotation.location.getLongitude()));

                // The screen point above was taken from the projection before this move, so the
                // margins use the position as it was when the method started. Nothing is shown if
                // the move is refused.
                if (MapSessionManager.getCurrentMap().tryMoveTo(lastAnnotation.location, null)) {
                    currentTutorial = "tutorial_marker";
                    View customUserIconView = new View(activity);
                    int customUserIconSize = (int)(activity.getResources().getDimension(R.dimen.map_marker_size) * 1.5f);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            customUserIconSize,
                            customUserIconSize
                    );
                    // The target is 1.5 times the marker size. Left is x minus half the target
                    // plus 4, and top is y plus half the target plus 4. With a 32 px marker (a 48
                    // px target) at (300, 500), the view sits at left 280, top 528.
                    layoutParams.setMargins(
                            (int) pointF.x - customUserIconSize / 2 + 4,
                            (int) pointF.y + customUserIconSize / 2 + 4,
                            0,
                            0
                    );
                    customUserIconView.setLayoutParams(layoutParams);
                    mapContainer.addView(customUserIconView);

                    // Tracking is stored as disabled before the overlay opens, as in the other
                    // tutorials that target a map point.
                    SettingsStore.setTrackLocationEnabled(activity, false);

                    TapTarget target = TapTarget.forView(customUserIconView,
                            activity.getString(R.string.target_marker_title),
                            activity.getString(R.string.target_marker_desc))
                            .transparentTarget(true)
                            .outerCircleAlpha(0.4f);
                    TapTargetView.showFor(activity, target,
                            new TapTargetView.Listener() {
                                @Override
                                public void onOuterCircleClick(TapTargetView tapTargetView) {
                                    super.onTargetClick(tapTargetView);
                                    tapTargetView.dismiss(true);
                                }

                                @Override
                                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                    super.onTargetDismissed(view, userInitiated);
                                    SettingsStore.addShownTutorialId(activity,
                                            "tutorial_marker");
                                    currentTutorial = null;
                                }
                            });
                }
            }
        }
    }

    /**
     * Map-anchored counterpart of showMarkerTutorial: the target view is attached to the map view
     * with layout params tied to the annotation's location instead of screen margins. It does not
     * skip hidden annotations. It returns true whenever the tutorial is unseen and no other is
     * active, whether or not an overlay actually appears.
     */
    public static boolean showMarkerTutorialOnMap(final FragmentActivity activity,
                                                  KarttaMapView mapView)
    {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_marker") &&
                currentTutorial == null)
        {
            Set<String> visibleAnnotationIds = SyncDatabase.getInstance(activity).getVisibleAnnotationIds();
            // Only a route being recorded adds its id; without one there is no id to look up.
            if (SettingsStore.getRecordedRouteLocalId(activity) != null)
                visibleAnnotationIds.add(SettingsStore.getRecordedRouteLocalId(activity));

            // An empty set skips the search, but the method still returns true below.
            if (!visibleAnnotationIds.isEmpty()) {
                Annotation lastAnnotation = null;
                for (String annotationId : visibleAnnotationIds) {
                    Annotation annotation = SyncDatabase.getInstance(activity).getAnnotation(annotationId, false);
                    if (annotation != null && (lastAnnotation == null || lastAnnotation.modifiedTimestamp < annotation.modifiedTimestamp)) {
                        lastAnnotation = annotation;
                    }
                }

                if (lastAnnotation != null && lastAnnotation.location != null) {
                    // When the map refuses the move, nothing is shown, the gate stays clear and
                    // the id is not recorded.
                    if (MapSessionManager.getCurrentMap().tryMoveTo(lastAnnotation.location, null)) {
                        currentTutorial = "tutorial_marker";
                        View customUserIconView = new View(activity);
                        // Sized from map_location_icon_size, not from the marker size used in
                        // showMarkerTutorial.
                        int customUserIconSize = (int)(activity.getResources().getDimension(R.dimen.map_location_icon_size) * 1.5f);
                        MapView.LayoutParams layoutParams = new MapView.LayoutParams(
                                customUserIconSize,
                                customUserIconSize,
                                lastAnnotation.location,
                                5,
                                0,
                                0);
                        customUserIconView.setLayoutParams(layoutParams);
                        mapView.addView(customUserIconView);
                        // Asks the map view to redraw and run layout again, so the new child is
                        // placed by its location-based params.
                        mapView.invalidate();
                        mapView.requestLayout();

                        SettingsStore.setTrackLocationEnabled(activity, false);

                        TapTarget target = TapTarget.forView(customUserIconView,
                                activity.getString(R.string.target_marker_title),
                                activity.getString(R.string.target_marker_desc))
                                .transparentTarget(true)
                                .outerCircleAlpha(0.4f);
                        TapTargetView.showFor(activity, target,
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onOuterCircleClick(TapTargetView tapTargetView) {
                                        super.onTargetClick(tapTargetView);
                                        tapTargetView.dismiss(true);
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                        super.onTargetDismissed(view, userInitiated);
                                        SettingsStore.addShownTutorialId(activity,
                                                "tutorial_marker");
                                        currentTutorial = null;
                                    }
                                });
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only decides whether to show from the navigated marker; the target itself is placed at the
     * caller's userPoint, not at the marker's location.
     */
    public static void showQuickNavigationTutorial(FragmentActivity activity,
                                                   final ViewGroup mapContainer,
                                                   PointF userPoint)
    {
        if (SettingsStore.isTutorialShown(activity, "tutorial_quick_navigation") ||
                currentTutorial != null)
        {
            return;
        }

        MapSelection navigatedMarker = SettingsStore.getNavigatedMarker(activity);
        // Without a navigated marker that has a location, nothing is added or shown, and the gate
        // stays clear.
        if (navigatedMarker != null && navigatedMarker.location != null) {
            // Show target
            View customUserIconView = new View(activity);
            int customUserIconSize = (int)(activity.getResources().getDimension(R.dimen.map_marker_size) * 1.5f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    customUserIconSize,
                    customUserIconSize
            );
            // Left is x minus half the target plus 8, and top is y plus 8: a 48 px target at (200,
            // 400) sits at left 184, top 408.
            layoutParams.setMargins(
                    (int) userPoint.x - customUserIconSize / 2 + 8,
                    (int) userPoint.y + 8,
                    0,
                    0
            );
            customUserIconView.setLayoutParams(layoutParams);
            mapContainer.addView(customUserIconView);

            showQuickNavigationHint(activity, customUserIconView);
        }
    }

    /**
     * Uses the same checks as showQuickNavigationTutorial, but anchors the target to the navigated
     * marker's location inside the map view. Its offset arguments are 8 and minus half the marker
     * size, so a 32 px marker gives -16.
     */
    public static void showQuickNavigationTutorialOnMap(FragmentActivity activity, MapView mapView) {
        if (SettingsStore.isTutorialShown(activity, "tutorial_quick_navigation") ||
                currentTutorial != null)
        {
            return;
        }

        MapSelection navigatedMarker = SettingsStore.getNavigatedMarker(activity);
        if (navigatedMarker != null && navigatedMarker.location != null) {
            // Show target
            View customUserIconView = new View(activity);
            float markerSize = activity.getResources().getDimension(R.dimen.map_marker_size);
            int customUserIconSize = (int)(markerSize * 1.5f);
            MapView.LayoutParams layoutParams = new MapView.LayoutParams(
                    customUserIconSize,
                    customUserIconSize,
                    navigatedMarker.location,
                    5,
                    8,
                    -(int)(markerSize / 2));
            customUserIconView.setLayoutParams(layoutParams);
            mapView.addView(customUserIconView);
            mapView.invalidate();
            mapView.requestLayout();

            showQuickNavigationHint(activity, customUserIconView);
        }
    }

    /**
     * Shared by both quick-navigation entry points. It sets the gate itself, so callers must check
     * the gate before they add their target view.
     */
    private static void showQuickNavigationHint(final FragmentActivity activity,
                                                View customUserIconView)
    {
        currentTutorial = "tutorial_quick_navigation";

        SettingsStore.setTrackLocationEnabled(activity, false);

        TapTarget target = TapTarget.forView(customUserIconView,
                activity.getString(R.string.target_quick_nav_title),
                activity.getString(R.string.target_quick_nav_desc))
                .transparentTarget(true)
                .outerCircleAlpha(0.4f);
        TapTargetView.showFor(activity, target,
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView tapTargetView) {
                        super.onTargetClick(tapTargetView);
                        tapTargetView.dismiss(true);
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                        super.onTargetDismissed(view, userInitiated);
                        SettingsStore.addShownTutorialId(activity,
                                "tutorial_quick_navigation");
                        currentTutorial = null;
                    }
                });
    }

    public static void showRoutePlanningTutorial(final Activity activity,
                                                 View view)
    {
        if (!SettingsStore.isTutorialShown(activity, "tutorial_route_planning") &&
                currentTutorial == null)
        {
            currentTutorial = "tutorial_route_planning";

            // Shows two targets in turn: the route-mode button and the planned-routes button, both
            // found inside the given view. Outer-circle taps count as cancels, and with
            // continueOnCancel set a cancel moves to the next target instead of ending the run.
            // The id is recorded and the gate cleared only in onSequenceFinish.
            new TapTargetSequence(activity)
                    .targets(TapTarget.forView(view.findViewById(R.id.fab_route_mode),
                            activity.getString(R.string.button_route_title),
                            activity.getString(R.string.target_route_button_desc))
                            .transparentTarget(true)
                            .outerCircleAlpha(0.4f),
                            TapTarget.forView(view.findViewById(R.id.fab_planned_routes),
                                    activity.getString(R.string.target_planned_routes_title),
                                    activity.getString(R.string.target_planned_routes_desc))
                                    .transparentTarget(true)
                                    .outerCircleAlpha(0.4f))
                    .considerOuterCircleCanceled(true)
                    .continueOnCancel(true)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            SettingsStore.addShownTutorialId(activity,
                                    "tutorial_route_planning");
                            currentTutorial = null;
                        }

                        @Override
                        public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget target) {
                        }
                    })
                    .start();
        }
    }

    /**
     * Declares no methods; its values are only passed between the chain's show methods.
     */
    public interface TutorialCallback {

    }
}
