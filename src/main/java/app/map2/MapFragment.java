/*
 * Hosts the map screen: it builds a map view inside a container, restores its center and zoom from
 * SettingsStore, attaches a compass and location overlay, and acts as the MapSession that other
 * screens use to move, fit or refresh the map. Map data redraws go through startUserDataTask,
 * which keeps at most one UserDataTask in flight and folds requests that arrive meanwhile into one
 * follow-up run; after each run, runnables queued through runWhenReady execute. Broadcasts handled
 * in actionReceiver, scroll and zoom events, and lifecycle callbacks lead to that refresh, to
 * onDismiss (a full rebuild of the map view) or to an update of location following. Scroll events
 * are debounced through ScrollTask, which also stores the settled position and broadcasts it.
 * SettingsStore is the shared state: most moves write the stored zoom and center first and then
 * apply the stored value to the view.
 */
package app.map2;

import app.core.FloatPreference;
import app.core.MapSelection;
import app.core.MapSource;
import app.core.SettingsStore;
import app.map.overlay.CompassOverlay;
import app.map.overlay.RoutePathOverlay;
import app.offline.OfflineTileLayer;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.sync.SyncDatabase;
import app.ui.dialog.DialogUtils;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.ui.dialog.NetworkUtils;
import offline.map.LegacyOfflineMapAdapter;
import offline.map.OfflineMapBridge;
import ui.themed.ThemedActivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melletor.karttaselain.KarttaselainApplication;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.license.LicenseActivity;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.ui.main.Tutorials;
import com.melletor.karttaselain.ui.map.RouteEditControls;
import com.melletor.karttaselain.ui.map.mappanels.SpeedView;
import com.melletor.karttaselain.ui.map.offlinedownloadview.OfflineDownloadControls;
import com.melletor.karttaselain.ui.map.scaleview.KsMapScaleView;
import com.melletor.karttaselaincore.annotations.AnnotationDetailsActivity;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSession;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.sync.SyncDownloader;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.sync.SyncRequest;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.mapbox.geojson.Point;
import com.mapboxlegacy.mapboxsdk.events.MapEvent;
import com.mapboxlegacy.mapboxsdk.events.MapListener;
import com.mapboxlegacy.mapboxsdk.events.RotateEvent;
import com.mapboxlegacy.mapboxsdk.events.ScrollEvent;
import com.mapboxlegacy.mapboxsdk.events.ZoomEvent;
import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.GpsLocationProvider;
import com.mapboxlegacy.mapboxsdk.overlay.UserLocationOverlay;
import com.mapboxlegacy.mapboxsdk.util.DeviceDetector;
import com.mapboxlegacy.mapboxsdk.util.GeometryMath;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trackers.Tracker2;
import app.broadcast.LocalBroadcast;
import app.mappanel.DefaultMapPanelAdapter;
import app.mappanel.MapPanelAdapter;
import com.mapbox.turf.TurfMeasurement;

/**
 * Acts as map view callback, map event listener and map session at once; rebuildMapView registers
 * it with MapSessionManager as the current map.
 */
public class MapFragment extends Fragment implements MapViewCallback, MapListener, MapSession {

	private static final String TAG = "e";

	/**
	 * Static, so it is shared by every instance in the process and the update-required dialog in
	 * onResume appears at most once per ten minutes, even after the fragment is recreated.
	 */
	private static long lastPromptTime;
	private RelativeLayout mapContainer = null;

	/**
	 * Outline of the last offline map previewed by applySharedMap; a user scroll, any zoom event
	 * or onPause removes it and sets it back to null.
	 */
	private RoutePathOverlay routeOverlay;

	private CompassOverlay locationOverlay;

	/**
	 * Once the first scroll has been seen this stays non-null, so onScroll treats each later event
	 * as part of a burst.
	 */
	private ScrollTask scrollTask;

	private Handler scrollHandler = new Handler();

	/**
	 * Center and zoom at the last data refresh started by ScrollTask; both are assigned together,
	 * so lastZoom is non-null whenever lastCenter is.
	 */
	private LatLng lastCenter = null;

	private Float lastZoom = null;

	/**
	 * Start time in ms of the current scroll burst, or -1 between bursts; it is saved in the
	 * instance state, so a recreated fragment keeps the burst timing.
	 */
	private long firstScrollTime = -1;

	private MapPanelAdapter mapPanelAdapter;

	private RouteEditControls routeEditControls;

	private OfflineDownloadControls offlineDownloadControls;

	private OfflineMapBridge infoPanelAdapter;

	private KsMapScaleView scaleView;

	/**
	 * True while a UserDataTask is in flight; startUserDataTask claims it with getAndSet, so only
	 * one task runs at a time.
	 */
	private final AtomicBoolean updateScheduled = new AtomicBoolean(false);

	/**
	 * Set when a refresh is requested while a task runs; however many requests arrive,
	 * onPostExecute starts just one more task.
	 */
	private final AtomicBoolean updatePending = new AtomicBoolean(false);

	/**
	 * Runnables handed in through runWhenReady; they run on the main thread after the next data
	 * refresh finishes and are then discarded.
	 */
	private final ConcurrentLinkedQueue pendingActions = new ConcurrentLinkedQueue();

	/**
	 * True while runQueuedActions drains the queue; runWhenReady drops runnables offered during
	 * that time instead of queueing them.
	 */
	private final AtomicBoolean runningActions = new AtomicBoolean(false);

	private Handler handler = new Handler();

	private KarttaMapView mapView;

	@Override
	public LatLng getTarget() {
		// Null until rebuildMapView has created the view.
		if (mapView == null) {
			return null;
		}

		return mapView.getCenter();
	}

	/**
	 * Runs on a thread-pool thread from UserDataTask; the true result only means that refreshAll
	 * returned without throwing.
	 */
	private boolean resetMapLayers() {
		mapView.refreshAll();
		return true;
	}

	/**
	 * Only toggles whether the map can rotate; the view's visibility is not changed.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (mapView != null) {
			mapView.setMapRotationEnabled(visible);
		}
	}

	/**
	 * Updates the location overlay's settings according to the preferences, such as map auto-rotation and track location.
	 */
	private void updateFollowLocation() {
		if(locationOverlay == null){
			return;
		}

		// When tracking is on but the last fix lies outside the map bounds, the stored setting is
		// switched off and following is not enabled; a null fix is treated as in bounds.
		if(SettingsStore.isTrackLocationEnabled(getContext())){
			LatLng lastTrackedLocation = locationOverlay.getMyLocation();
			if(lastTrackedLocation != null && !mapView.isInBounds(lastTrackedLocation)){
				Toast.makeText(getContext(), R.string.tracking_location_not_within_bounds_toast, Toast.LENGTH_SHORT).show();
				SettingsStore.setTrackLocationEnabled(getContext(),false);
			}else{
				locationOverlay.enableFollowLocation();

				// The autorotate tutorial is offered only outside route creation and on devices
				// with a compass; it is posted 50 ms later and skipped if the fragment has lost
				// its activity by then.
				if(!SettingsStore.isCreatingRoute(getActivity()) && DeviceDetector.deviceHasCompass(getContext())){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Activity a = getActivity();
							if(a == null){
								return;
							}
							Tutorials.showAutorotateTutorial(getActivity(), a.findViewById(R.id.drawer_menu_button_normal));
						}
					},50);
				}
			}

			// The current heading is applied at once, negated so that the heading points up,
			// instead of waiting for the next sensor callback; a NaN heading leaves the
			// orientation as it is.
			if(SettingsStore.isMapAutoRotationEnabled(getContext())){
				double deviceHeading = locationOverlay.getDeviceHeading();
				if(!Double.isNaN(deviceHeading)){
					mapView.setMapOrientationSmooth((float)-deviceHeading);
				}

				locationOverlay.setTrackingMode(UserLocationOverlay.TrackingMode.FOLLOW_BEARING);
			}else{
				locationOverlay.setTrackingMode(UserLocationOverlay.TrackingMode.FOLLOW);
			}

		}else{
			locationOverlay.disableFollowLocation();
		}

		SettingsStore.isMapAutoRotationEnabled(getContext());
	}

	/**
	 * Replaces the map view from scratch; onDismiss comes here, and so do changes of map type,
	 * overlays or subscription token.
	 */
	private void rebuildMapView() {
		// The old view is detached and its overlay updates are stopped before the reference is
		// dropped, so only the new view keeps updating.
		if(mapView != null){
			mapContainer.removeView(mapView);
			mapView.stopOverlayUpdates();
			mapView = null;
		}

		mapView = MapSessionManager.createMapView(getActivity(), true);
		// Index 0 puts the map below the container's other children, so the controls are drawn on
		// top of it.
		mapContainer.addView(mapView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		MapSessionManager.markReady();
		// Registers this fragment as the current map session, so calls from other screens reach
		// this new view.
		MapSessionManager.setCurrentMap(getActivity(), this);

		mapView.setDiskCacheEnabled(true);

		// The view starts from the stored zoom and center, which onPause and ScrollTask keep up to
		// date.
		mapView.setZoom(SettingsStore.getZoomLevel(getContext()));
		mapView.setCenter(SettingsStore.getMapCenter(getContext()));

		mapPanelAdapter = new DefaultMapPanelAdapter(mapView);
		scaleView.setAdapter(mapPanelAdapter);

		infoPanelAdapter = new LegacyOfflineMapAdapter(this);
		offlineDownloadControls.setAdapter(infoPanelAdapter);

		// The location overlay is recreated because its constructor binds it to the current
		// mapView.
		setupLocationOverlay();

		// Registered after the initial zoom and center are applied; from here on, scroll and zoom
		// events from this view reach onScroll and onZoom.
		mapView.addListener(this);
	}

	/**
	 * Stops location updates and sensors of any previous overlay before dropping it, then builds a
	 * new overlay on the current mapView.
	 */
	private void setupLocationOverlay() {
		if(locationOverlay != null){
			locationOverlay.disableMyLocation();
			locationOverlay.stopSensors();
			locationOverlay = null;
		}

		GpsLocationProvider provider = new GpsLocationProvider(getActivity());
		locationOverlay = new CompassOverlay(getContext(), provider, mapView, 10, 1.0, 100);
		locationOverlay.setListener(new CompassOverlay.BearingListener() {
			@Override
			public void onCompassBearing(double bearing) {
				// Compass bearings go to MainActivity through setActivityZoom, which passes them
				// on only while auto-rotation is on.
				setActivityZoom(bearing);
			}

			@Override
			public void onDeviceHeading(double bearing) {
				// A NaN heading sets the orientation to 0, north up.
				if(SettingsStore.isMapAutoRotationEnabled(getContext())){
					if(!Double.isNaN(bearing)){
						mapView.setMapOrientationSmooth((float)-bearing);
					}else{
						mapView.setMapOrientationSmooth(0);
					}
				}
			}
		});
		locationOverlay.enableMyLocation();
		locationOverlay.setDrawAccuracyEnabled(true);

		// The course line needs a valid subscription and heading line mode Always or OnWaters;
		// onShow applies the same rule again when settings change.
		if(!SettingsStore.isSubscriptionValid(getContext())){
			locationOverlay.setDrawCourseLineEnabled(false);
		}else{
			SettingsStore.HeadingLineMode headingLineMode = SettingsStore.getHeadingLineMode(getContext());
			boolean drawCourseLine = SettingsStore.HeadingLineMode.Always.equals(headingLineMode) || SettingsStore.HeadingLineMode.OnWaters.equals(headingLineMode);
			locationOverlay.setDrawCourseLineEnabled(drawCourseLine);
		}

		locationOverlay.setOverlayIndex(8);

		Bitmap personIcon = BitmapFactory.decodeResource(getResources(), R.drawable.location_person_icon);
		locationOverlay.setPersonBitmap(personIcon);
		Bitmap directionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		locationOverlay.setDirectionArrowBitmap(directionIcon);
		locationOverlay.setRequiredZoom(0f);
		mapView.getOverlays().add(locationOverlay);
	}


	/**
	 * Returns the fractional zoom at which the box fits the measured view, working from pixel
	 * coordinates at zoom 20, where each zoom step halves the pixel span.
	 */
	private double computeZoomForBox(MapView map, MapSource source, IProjectionMath projectionMath, BoundingBox boundingBox, boolean zoomOut, boolean round){
		RectF world = new RectF();
		int worldsize = (int)GeometryMath.leftShift(DialogUtils.getScaledSize(getContext(), source), 20);
		PointF nw = projectionMath.latLongToPixelXY(boundingBox.getLatNorth(), boundingBox.getLonWest(), 20, null);
		PointF se = projectionMath.latLongToPixelXY( boundingBox.getLatSouth(), boundingBox.getLonEast(), 20, null);
		world.set(nw.x, nw.y, se.x, se.y);
		world.offset(-worldsize, -worldsize);

		// Example: a box 4096 px tall at zoom 20 in a view 1024 px tall gives 20 - log2(4) = 18
		// for the height axis.
		double zoomHeight = 20 - (float)(Math.log(world.height()/map.getMeasuredHeight())/Math.log(2));
		double zoomWidth = 20 - (float)(Math.log(world.width()/map.getMeasuredWidth())/Math.log(2));
		// zoomOut takes the smaller value, so both sides fit; otherwise the larger value fills the
		// view on one axis and crops the other. With rounding, zoomOut floors (17.6 becomes 17,
		// still fitting) and the other case rounds to the nearest level.
		double zoom = zoomOut ? Math.min(zoomHeight, zoomWidth) : Math.max(zoomHeight, zoomWidth);

		if(round){
			zoom = zoomOut ? Math.floor(zoom) : Math.round(zoom);
		}

		return zoom;
	}

	/**
	 * Redraws map data off the main thread, then back on the main thread runs the queued actions
	 * and releases the single-task flag.
	 */
	private class UserDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... nothing) {
			try {
				// Exceptions are logged and turned into false; onPostExecute ignores the result,
				// so queued actions still run after a failure.
				return resetMapLayers();
			}
			catch (Exception exception) {
				Log.d(TAG, "Drawing user data on map failed. Exception: ", exception);

				return false;
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean success) {
            // Queued actions run before updateScheduled is cleared, and a pending request is
            // started only after that, so the follow-up task finds the flag free and can claim it.
            runQueuedActions();
		    updateScheduled.set(false);
			if(updatePending.getAndSet(false)) {
				startUserDataTask();
			}
		}
	}

	/**
	 * Returns without touching the queue when the fragment is not attached, so those runnables
	 * wait for the next completed refresh.
	 */
	private void runQueuedActions() {
		if(!isAdded())
			return;

		runningActions.set(true);

		Iterator it = pendingActions.iterator();
        Runnable runner;
        while(it.hasNext()) {
            runner = (Runnable) it.next();
            runner.run();
        }

		// The queue is cleared after iterating, and the view is invalidated once for all actions
		// together.
		pendingActions.clear();
		mapView.invalidate();
		runningActions.set(false);
	}

	/**
	 * Shows a stored offline map: it aligns the map type and overlays with that map, frames its
	 * bounds and draws its outline. An unknown id does nothing.
	 */
	private void applySharedMap(String id) {
		final OfflineMap offlineMap = OfflineMapStore.getInstance(getContext()).getOfflineMap(id);
		if(offlineMap == null){
			return;
		}

		final MapSource source = MapSource.findById(getContext(), offlineMap.mapId);
		final BoundingBox bounds = new BoundingBox(new LatLng(offlineMap.latNorthEastTile, offlineMap.lonNorthEastTile), new LatLng(offlineMap.latSouthWestTile, offlineMap.lonSouthWestTile));

		// The map view is rebuilt only if the map type or the overlay set actually changed.
		boolean shouldReset = false;
		if(!SettingsStore.getMapType(getContext()).id.equals(offlineMap.mapId)){
			SettingsStore.setMapType(getContext(), source);
			shouldReset = true;
		}

		List<MapSource> currentOverlays = SettingsStore.getMapOverlaysByGroup(getContext());
		for(MapSource currentOverlay: currentOverlays){
			// Overlays in the same category as the offline map's source but not part of that map
			// are removed; overlays in other categories are kept.
			if(source.category.equals(currentOverlay.category) && !offlineMap.mapOverlayIds.contains(currentOverlay.id)){
				SettingsStore.removeMapOverlay(getContext(), currentOverlay);
				shouldReset = true;
			}
		}

		for(String overlayId: offlineMap.mapOverlayIds){
			MapSource overlay = MapSource.findById(getContext(), overlayId);
			// Overlay ids that MapSource no longer knows are skipped.
			if(overlay == null){
				continue;
			}

			if(!currentOverlays.contains(overlay)){
				SettingsStore.addMapOverlay(getContext(), overlay);
				shouldReset = true;
			}
		}

		if(shouldReset){
			onDismiss();
		}

		// Framing takes two steps: the view fits the bounds, and 250 ms later the resulting zoom
		// is read, stepped out by one level and clamped to the source's minimum zoom. Example: a
		// fit at 12.4 becomes 11.4, or 12 if minZoom is 12.
		mapView.zoomToBoundingBox(bounds, true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				float zoom = mapView.getZoomLevel() - 1.0f;

				zoom = Math.max(source.minZoom, zoom);

				// Zoom and center are written to SettingsStore first and the view reads them back,
				// so the stored position matches the view.
				SettingsStore.setZoomLevel(getContext(), zoom);
				mapView.setZoom(SettingsStore.getZoomLevel(getContext()));

				SettingsStore.setMapCenter(getContext(), bounds.getCenter());
				mapView.setCenter(SettingsStore.getMapCenter(getContext()));

				// Six points trace the tile corners SW, NW, NE, SE and back to SW, with NW
				// repeated at the end.
				List<LatLng> pathPoints = new ArrayList<>();
				pathPoints.add(new LatLng(offlineMap.latSouthWestTile, offlineMap.lonSouthWestTile));
				pathPoints.add(new LatLng(offlineMap.latNorthWestTile, offlineMap.lonNorthWestTile));
				pathPoints.add(new LatLng(offlineMap.latNorthEastTile, offlineMap.lonNorthEastTile));
				pathPoints.add(new LatLng(offlineMap.latSouthEastTile, offlineMap.lonSouthEastTile));
				pathPoints.add(new LatLng(offlineMap.latSouthWestTile, offlineMap.lonSouthWestTile));
				pathPoints.add(new LatLng(offlineMap.latNorthWestTile, offlineMap.lonNorthWestTile));
				// Only one outline exists at a time; the previous one is removed before the new
				// one is added.
				if(routeOverlay != null){
					mapView.removeOverlay(routeOverlay);
				}

				routeOverlay = new RoutePathOverlay(getContext(), pathPoints);

				mapView.addOverlay(routeOverlay);
			}
		}, 250);
	}

	/**
	 * Entry point for every map data refresh; with no map view it does nothing, not even the scale
	 * update.
	 */
	private void startUserDataTask() {
		if (mapView == null) {
			return;
		}

		// getAndSet claims the single running slot; if a task already holds it, the request is
		// recorded in updatePending and served by one follow-up run.
		if (!updateScheduled.getAndSet(true)) {
			(new UserDataTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			updatePending.set(true);
		}

		// The scale is updated at once, without waiting for the task.
		scaleView.updateScale();
	}

	/**
	 * Handles the app's local broadcasts registered in onCreate as well as the system connectivity
	 * broadcast.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction() == null){
				return;
			}

			switch (intent.getAction()) {
				case "android.net.conn.CONNECTIVITY_CHANGE":
					// A full sync is requested only when the network is back and the last sync
					// attempt had failed; the stored failure is reset first.
					if(NetworkUtils.isNetworkAvailable(getContext())) {
						Log.d(TAG, "Connection resumed");
						if (SyncHelper.getLastFailure() != null) {
							SyncHelper.resetLastFailure();
							SyncHelper.requestFullSync(getContext());
						}
					}
					break;
				case "broadcast_sync_succeeded":
					// A successful sync may carry the ids it changed; handleSyncBundle decides
					// whether any visible data changed. The subscription state is checked again
					// after every successful sync.
					Bundle broadcastSyncInfo = intent.getBundleExtra("broadcast_sync_info");
					if (broadcastSyncInfo != null) {
						handleSyncBundle(broadcastSyncInfo);
					}

					updateSubscriptionState();

					break;
				case "broadcast_settings_sync_succeeded":
					updateSubscriptionState();
					break;
				case "NAVIGATED_MARKER_ID":
					startUserDataTask();
					Tutorials.showQuickNavigationTutorialOnMap(getActivity(), mapView);
					break;
				case "NAVIGATION_FEATURE_IDS":
				case "SHOWN_FEATURE_CATEGORIES":
				case "SELECTED_MARKER_ID":
				case "SELECTED_FEATURE":
				case "SHOWN_TRACKER_IDS":
					startUserDataTask();
					break;
				case "route_planning_progress":
					// onHide only asks SpeedView to refresh. When a progress location is given,
					// the map moves there with the zoom unchanged, which also turns off tracking
					// and rotation.
					onHide();

					startUserDataTask();
					if(intent.hasExtra("location")) {
						LatLng l = intent.getParcelableExtra("location");
						tryMoveTo(l, null);
					}
					scaleView.updateScale();

					break;
				case "route_planning_finished":
					// The details screen opens only when the broadcast carries an id; the scale is
					// updated either way.
					Intent detailIntent = new Intent(getActivity(), AnnotationDetailsActivity.class);
					if(intent.hasExtra("id")){
						detailIntent.putExtra("id", intent.getStringExtra("id"));
						getActivity().startActivity(detailIntent);
					}

					scaleView.updateScale();
					break;
				case "BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION":
				case "MAP_AUTO_ROTATION_ENABLED":
					// Tracking or auto-rotation changed, so the overlay's follow and tracking
					// modes are read again from the settings.
					updateFollowLocation();
					onHide();
					break;
				case "BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE":
				case "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_UNIT":
				case "map_type_changed":
					// These changes are applied through onShow, which re-reads the course line
					// rule and invalidates the view; nothing is rebuilt.
					onShow();
					break;
				case "BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS":
				case "show_keyword_names":
				case "recorded_route_changed":
					startUserDataTask();

					// With a planned route the marker tutorial is skipped; otherwise, if the
					// tutorial is shown, a SHOW_MAP_TAB broadcast is sent.
					if (SettingsStore.hasPlannedRoute(getContext())) {
						break;
					}

					if(Tutorials.showMarkerTutorialOnMap(getActivity(), mapView)){
						Intent showMapTab = new Intent("SHOW_MAP_TAB");
						LocalBroadcast.getInstance(context).sendBroadcast(showMapTab);
					}
					break;
				case "retkeilyaineistot_selections_changed":
					startUserDataTask();
					break;
				case "CREATING_OFFLINE_MAP":
					refreshOfflineDownloads();
					break;
				case "zoom_to_map_type":
					String mapId = intent.getStringExtra("extra_map_id");
					zoomToMap(mapId);
					break;
				case "PLANNED_ROUTE_ID":
					scaleView.updateScale();
					break;
				case "route_recording_start_error":
					MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_failed_start_route_tracking", context.getString(R.string.failed_to_start_route_tracking_message1), context.getString(R.string.button_text_ok), null);
					break;
				case "route_recording_stop_error":
					MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_failed_stop_route_tracking", context.getString(R.string.failed_to_stop_route_tracking_message1), context.getString(R.string.button_text_ok), null);
					break;
				case "karttaselain_backend_request_complete":
					String tag = intent.getStringExtra("extra_tag");
					// Only the two customer-support tags are handled: on success the synced data
					// is parsed and the tag chooses between the messenger and the help center. In
					// both outcomes the progress dialog is removed.
					if("request_intercom_get_user_hash_sync_download_display_conversations".equals(tag) || "request_intercom_get_user_hash_sync_download_display_help_center".equals(tag)){
						SyncRequest request = (SyncRequest) intent.getSerializableExtra("extra_request");
						BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");

						if(result.equals(BackendResult.Success)){
							SyncDownloader.parseSyncData(getContext(), request.getResponseBody());

							MessageDialogFragment.removeDialog(getActivity().getSupportFragmentManager(), "dialog_intercom_get_user_hash_sync_download");

							if("request_intercom_get_user_hash_sync_download_display_conversations".equals(tag)) {
								Intercom.client().displayMessenger();
							}else if("request_intercom_get_user_hash_sync_download_display_help_center".equals(tag)){
								Intercom.client().displayHelpCenter();
							}
						}else{
							Log.d(TAG, "Failed to get Intercom user hash. Request failed.");

							MessageDialogFragment.removeDialog(getActivity().getSupportFragmentManager(), "dialog_intercom_get_user_hash_sync_download");
							Toast.makeText(getContext(), getString(R.string.failed_to_contact_customer_support_error_message), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case "login_view_requested":
					startActivity(new Intent(getContext(), LoginActivity.class));
					break;
				case "license_view_requested":
					startActivity(new Intent(getContext(), LicenseActivity.class));
					break;
				case "ENTERED_SUBSCRIPTION_TOKEN":
					updateSubscriptionState();
					break;
				// Registered actions with no case here, such as marker_added and
				// broadcast_sync_failed, end up in this log.
				default:
					Log.e(TAG, "Broadcast registered but not handled: " + intent.getAction());
					break;
			}
		}
	};

	/**
	 * Starts one data refresh if a sync touched anything on screen. Tracker ids from both keys are
	 * pooled, and more than 500 of them trigger a refresh without checking which are shown.
	 * Example: 3 changed ids with one among the shown trackers cause a refresh, while 3 with none
	 * shown go on to the annotation check.
	 */
	private void handleSyncBundle(Bundle bundle) {
		boolean shouldReset = false;

		Set<String> changedIds = new HashSet<>();
		if(bundle.containsKey("tracking_locations")) {
			changedIds.addAll(bundle.getStringArrayList("tracking_locations"));
		}

		if(bundle.containsKey("trackers")) {
			changedIds.addAll(bundle.getStringArrayList("trackers"));
		}

		if(changedIds.size() > 500){
			shouldReset = true;
		}else{
			Set<String> shownTrackerIds = SettingsStore.getShownTrackerIds(getContext());
			for(String changedId: changedIds){
				if(shownTrackerIds.contains(changedId)){
					shouldReset = true;
					break;
				}
			}
		}

		MapSelection markerId = SettingsStore.getSelectedMarker(getContext());
		// A selected tracker that changed is saved again with its current location. If the tracker no
		// longer exists in the database, the selection is cleared.
		if(markerId != null && markerId.type == MapSelection.SelectionType.Tracker && changedIds.contains(markerId.id)){
			Tracker2 tracker = SyncDatabase.getInstance(getContext()).getTracker(markerId.id);
			if(tracker != null) {
				SettingsStore.saveSelectedMarker(getContext(), MapSelection.SelectionType.Tracker, tracker.id, tracker.location);
			}else{
				SettingsStore.clearSelectedMarker(getContext());
			}
		}

		// Annotations are checked only when the trackers did not already require a refresh; one
		// visible changed annotation is enough.
		if(!shouldReset && bundle.containsKey("annotations")) {
			Set<String> visibleAnnotationIds = SyncDatabase.getInstance(getContext()).getVisibleAnnotationIds();
			List<String> changedAnnotationIds = bundle.getStringArrayList("annotations");
			for(String annotationId: changedAnnotationIds){
				if(visibleAnnotationIds.contains(annotationId)){
					shouldReset = true;
					break;
				}
			}
		}

		if(shouldReset){
			startUserDataTask();
		}
	}

	/**
	 * Receives compass bearings from the location overlay and passes them to
	 * MainActivity.setMapRotation only while auto-rotation is on and an activity is attached.
	 */
	private void setActivityZoom(double zoom){
		MainActivity activity = (MainActivity)getActivity();
		if(activity != null) {
			if (SettingsStore.isMapAutoRotationEnabled(getContext())) {
				activity.setMapRotation(zoom);
			}
		}
	}

	/**
	 * Frames the declared bounds of a map source; a source without bounds is left alone.
	 */
	private void zoomToMap(String mapId) {
		MapSource source = MapSource.findById(getContext(), mapId);
		BoundingBox boundingBox;

		if(source.bounds == null){
			return;
		}

		// Tracking and both rotation modes are switched off, and the map is turned north-up before
		// moving. This way, following the device location or heading does not pull the view away
		// from the target. setBounds and moveToPosition do the same.
		SettingsStore.setTrackLocationEnabled(getContext(), false);
		SettingsStore.setMapAutoRotationEnabled(getContext(), false);
		SettingsStore.setMapManualRotationEnabled(getContext(), false);
		mapView.setMapOrientation(0.0f);
		mapView.setMapRotationEnabled(false);

		try {
			// Index 3 is read as latitude and index 2 as longitude for the first corner; indices 1
			// and 0 give the second corner in the same way.
			boundingBox = new BoundingBox(new LatLng(source.bounds.getDouble(3), source.bounds.getDouble(2)), new LatLng(source.bounds.getDouble(1), source.bounds.getDouble(0)));
			// User map data lets the view fit the box itself; other sources compute a fit zoom,
			// step out one level and clamp to minZoom, so the whole box shows with room around it.
			if(source.isUserMapData()) {
				mapView.zoomToBoundingBox(boundingBox, true);
			}else{
				double zoomLevel = computeZoomForBox(mapView, source, source.getProjection(), boundingBox, true, false);
				zoomLevel -= 1;

				zoomLevel = Math.max(source.minZoom, zoomLevel);

				SettingsStore.setZoomLevel(getContext(), (float) zoomLevel);
				mapView.setZoom(SettingsStore.getZoomLevel(getContext()));

				SettingsStore.setMapCenter(getContext(), boundingBox.getCenter());
				mapView.setCenter(SettingsStore.getMapCenter(getContext()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public KarttaMapView getActiveMapView() {
		return mapView;
	}

	@Override
	public boolean isOpen(){
		// Reports whether the application's activity is started, not the fragment's own state.
		return KarttaselainApplication.isActivityStarted();
	}

	@Override
	public void onShow(){
		// Re-applies the course line rule used in setupLocationOverlay, since the subscription or
		// heading line mode may have changed.
		if(locationOverlay != null) {
			if (!SettingsStore.isSubscriptionValid(getContext())) {
				locationOverlay.setDrawCourseLineEnabled(false);
			} else {
				SettingsStore.HeadingLineMode headingLineMode = SettingsStore.getHeadingLineMode(getContext());
				boolean drawCourseLine = SettingsStore.HeadingLineMode.Always.equals(headingLineMode) || SettingsStore.HeadingLineMode.OnWaters.equals(headingLineMode);
				locationOverlay.setDrawCourseLineEnabled(drawCourseLine);
			}
		}

		if(mapView != null){
			mapView.invalidate();
		}
	}

	@Override
	public void onHide(){
		SpeedView.requestRefresh(getContext());
	}

	@Override
	public void onCancelled(String tag, String message) { }

	@Override
	public void onNegativeClicked(String tag, String negativeTag) {

	}

	@Override
	public void onNeutralClicked(String tag, String neutralTag, String data) {

	}

	@Override
	public void onPositiveClicked(String tag, String positiveLabel, String arbitraryData) {
		// Only the update-required dialog acts on its positive button: it opens the app's store
		// listing and falls back to the web listing when no app handles the market scheme.
		switch(tag){
			case "dialog_update_required":
				String appPackageName = getContext().getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				break;
		}
	}

	@Override
	public String getTitle() {
		return getActivity().getPackageName();
	}

	/**
	 * Checks the stored map choices against the layer list and the subscription token, rebuilds
	 * the map view if either is out of date, and may then show the browsed-map restriction dialog.
	 */
	public void updateSubscriptionState() {
		MapSource mapType = SettingsStore.getMapType(getContext());

		if (mapType == null) {
			return;
		}

		boolean shouldReset = false;

		List<MapSource> mapOverlays = SettingsStore.getMapOverlays(getContext());

		JSONObject layerList = SettingsStore.getMapLayerList(getContext());
		if(layerList != null) {
			JSONArray categories = null;

			List<String> mapIds = new ArrayList<>();
			try {
				categories = layerList.getJSONArray("categories");
				for (int i = 0; i < categories.length(); i++) {
					JSONObject c = categories.getJSONObject(i);
					// A category that has user_map_datas is read from that key only; maps is used
					// only when user_map_datas is absent.
					if (c.has("user_map_datas")) {
						JSONArray maps = c.getJSONArray("user_map_datas");
						for(int j = 0; j < maps.length(); j++)
						{
							MapSource map = MapSource.fromJson(getContext(), maps.getJSONObject(j));
							if(map != null){
								mapIds.add(map.id);
							}
						}
					} else if (c.has("maps")) {
						JSONArray maps = c.getJSONArray("maps");
						for(int j = 0; j < maps.length(); j++)
						{
							MapSource map = MapSource.fromJson(getContext(), maps.getJSONObject(j));
							if(map != null){
								mapIds.add(map.id);
							}
						}
					}
				}

				// A base map missing from the list falls back to the default source, and missing
				// overlays are removed. A JSON error stops the check part-way, but flags already
				// set still count.
				if (!mapIds.contains(mapType.id)) {
					SettingsStore.setMapType(getContext(), MapSource.getDefault(getContext()));
					shouldReset = true;
				}
				for (MapSource mapOverlay : mapOverlays) {
					if (!mapIds.contains(mapOverlay.id)) {
						SettingsStore.removeMapOverlay(getContext(), mapOverlay);
						shouldReset = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		boolean shouldRebuild = false;
		String freeUseToken = SettingsStore.getFreeUseToken(getContext());
		// The free-use token is used when no subscription token is stored or the subscription is
		// not valid; a map view built with a different token is rebuilt.
		String activeToken = (TextUtils.isEmpty(SettingsStore.getActiveSubscriptionToken(getContext()))
				|| !SettingsStore.isSubscriptionValid(getContext()))
				? freeUseToken : SettingsStore.getActiveSubscriptionToken(getContext());
		if(mapView != null && !mapView.getSubscriptionToken().equals(activeToken)){
			shouldRebuild = true;
		}


		// Without a map view, as on the first call from onCreateView, only the stored settings are
		// corrected: there is no rebuild and no dialog.
		if (mapView == null) {
			return;
		}

		if (shouldReset || shouldRebuild) {
			onDismiss();
		}

		ThemedActivity activity = (ThemedActivity)getActivity();
		// The restriction dialog appears on each call while unsubscribed and online, and that
		// includes every onResume.
		if (activity != null && !SettingsStore.isSubscriptionValid(getActivity()) && NetworkUtils.isNetworkAvailable(activity)) {
			FeatureSubscriptionDialog.showBrowsedMapRestriction(activity.getSupportFragmentManager());
		}
	}

	@Override
	public void runWhenReady(Runnable runnable) {
		if(!runningActions.get()){
			pendingActions.add(runnable);
		}
	}

	@Override
	public float getBearing() {
		// Reports the overlay's last speed value, or 0 before the overlay exists.
		return locationOverlay != null ? locationOverlay.getLastSpeed() : 0;
	}

	@Override
	public LatLng getPosition() {
		return locationOverlay != null ? locationOverlay.getMyLocation() : null;
	}

	@Override
	public Float getZoom() {
		return mapView != null ? mapView.getZoomLevel() : null;
	}

	@Override
	public void setBounds(BoundingBox boundingBox) {
		if(boundingBox == null || mapView == null){
			return;
		}

		SettingsStore.setTrackLocationEnabled(getContext(), false);
		SettingsStore.setMapAutoRotationEnabled(getContext(), false);
		SettingsStore.setMapManualRotationEnabled(getContext(), false);
		mapView.setMapOrientation(0.0f);
		mapView.setMapRotationEnabled(false);

		// A box thinner than 0.001 degrees on an axis is widened to exactly 0.001 around its
		// midpoint, which keeps the fit zoom from becoming infinite for a single point. Example:
		// west 24.9 and east 24.9 become 24.8995 to 24.9005.
		final int error = 1;
		double dlon = boundingBox.getLonEast() - boundingBox.getLonWest();
		double dlat = boundingBox.getLatNorth() - boundingBox.getLatSouth();
		if (Math.abs(dlon) < error * 1E-3) {
			double lon = (boundingBox.getLonEast() + boundingBox.getLonWest()) / 2;
			boundingBox = new BoundingBox(boundingBox.getLatNorth(), lon + error * 5E-4,
					boundingBox.getLatSouth(), lon - error * 5E-4);
		}

		if (Math.abs(dlat) < error * 1E-3) {
			double lat = (boundingBox.getLatNorth() + boundingBox.getLatSouth()) / 2;
			boundingBox = new BoundingBox(lat + error * 5E-4, boundingBox.getLonEast(),
					lat - error * 5E-4, boundingBox.getLonWest());
		}

		MapSource mapType = SettingsStore.getMapType(getContext());
		float targetZoom = (float) computeZoomForBox(mapView, mapType, mapType.getProjection(), boundingBox, true, false);
		// A NaN zoom keeps the current level; otherwise one level is subtracted, as zoomToMap
		// does.
		targetZoom = Float.isNaN(targetZoom) ? mapView.getZoomLevel() : targetZoom - 1;
		mapView.getController().setZoomAnimated(targetZoom, boundingBox.getCenter(), true, false);
	}

	@Override
	public boolean tryMoveTo(LatLng location, Float zoomLevel) {
		// Passing fromTutorial as true means the zoom only increases: a target zoom below the
		// current one is ignored.
		return moveToPosition(location, zoomLevel, true);
	}

	@Override
	public void setCallback(OfflineMap plan) {
		// Hands the plan to the adapter created in rebuildMapView, which starts its download; the
		// map view must have been built first.
		infoPanelAdapter.startOfflineDownload(getContext(), plan);
    }

	public void refreshOfflineDownloads() {
		offlineDownloadControls.updateState();
	}

	@Override
	public void onConfirm() {
		startUserDataTask();
	}

	@Override
	public void onDismiss() {
		// A full rebuild followed by a data refresh; used when the map type, overlays or token
		// change.
		rebuildMapView();

		startUserDataTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the scroll burst start that onSaveInstanceState saved.
		if(savedInstanceState != null){
			firstScrollTime = savedInstanceState.getLong("firstDelayedScrollEventTime");
		}

		IntentFilter intentFilters = new IntentFilter();
		intentFilters.addAction("retkeilyaineistot_selections_changed");
        intentFilters.addAction("zoom_to_map_type");
		intentFilters.addAction("license_view_requested");
		intentFilters.addAction("login_view_requested");
		intentFilters.addAction("marker_added");
		intentFilters.addAction("route_recording_start_error");
		intentFilters.addAction("route_recording_stop_error");
        intentFilters.addAction("broadcast_sync_succeeded");
		intentFilters.addAction("broadcast_settings_sync_succeeded");
        intentFilters.addAction("broadcast_sync_failed");
		intentFilters.addAction("karttaselain_backend_request_complete");
        intentFilters.addAction("route_planning_finished");
        intentFilters.addAction("route_planning_progress");
		intentFilters.addAction("PLANNED_ROUTE_ID");
        intentFilters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS");
		intentFilters.addAction("show_keyword_names");
		intentFilters.addAction("recorded_route_changed");
		intentFilters.addAction("SHOWN_TRACKER_IDS");
		intentFilters.addAction("SHOWN_FEATURE_CATEGORIES");
		intentFilters.addAction("NAVIGATED_MARKER_ID");
		intentFilters.addAction("NAVIGATION_FEATURE_IDS");
		intentFilters.addAction("SELECTED_FEATURE");
		intentFilters.addAction("SELECTED_MARKER_ID");
		intentFilters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION");
		intentFilters.addAction("MAP_AUTO_ROTATION_ENABLED");
		intentFilters.addAction("CREATING_OFFLINE_MAP");
		intentFilters.addAction("ENTERED_SUBSCRIPTION_TOKEN");
		intentFilters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE");
		intentFilters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_UNIT");
		intentFilters.addAction("map_type_changed");
		// App actions go through LocalBroadcast; the connectivity action is a system broadcast, so
		// it is registered with the activity. onDestroy unregisters the receiver from both.
		LocalBroadcast.getInstance(getActivity()).registerReceiver(actionReceiver,
				intentFilters);
		getActivity().registerReceiver(actionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_main_fragment_map2, container, false);

		mapContainer = (RelativeLayout) rootView.findViewById(R.id.mapContainer);

		// Offline maps in the ready state are handed to OfflineTileLayer before the map view is
		// built.
		List<OfflineMap> readyPlans = OfflineMapStore.getInstance(getContext()).getOfflineMaps(new String[]{"ready"}, null);
		if(readyPlans != null){
			OfflineTileLayer.setOfflineLayers(getContext(), new ArrayList<>(readyPlans));
		}

		scaleView = (KsMapScaleView) rootView.findViewById(R.id.scaleView);

		routeEditControls = (RouteEditControls) rootView.findViewById(R.id.routeEditControls);
		// Accepting in the route edit controls asks for confirmation in a titled dialog; rejecting
		// does nothing.
		routeEditControls.setEditControlsListener(new ActionCallback() {
			@Override
			public void onAccept() {
				MessageDialogFragment.showTitledDialog(getParentFragmentManager(), "dialog_confirm_cancel_route_planning", getString(R.string.route_edit_cancel_item), getString(R.string.button_text_yes), getString(R.string.button_text_no), getString(R.string.button_text_cancel));
			}

			@Override
			public void onReject() {
			}
		});

		offlineDownloadControls = (OfflineDownloadControls) rootView.findViewById(R.id.offline_download_controls);

		// Runs before rebuildMapView, so the new view is created from the corrected map type and
		// overlays.
		updateSubscriptionState();

		rebuildMapView();

		onHide();

		refreshOfflineDownloads();

		return rootView;
	}

	@Override
	public void onDestroy() {
		if(getActivity() != null && actionReceiver != null) {
			LocalBroadcast.getInstance(getActivity()).unregisterReceiver(actionReceiver);
			getActivity().unregisterReceiver(actionReceiver);
		}

		if(mapView != null){
			mapView.stopOverlayUpdates();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(mapView != null){
			// The view is detached when the fragment's view goes away, while its overlay updates
			// stop only in onDestroy.
			mapView.onDetach();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Center and zoom are saved here so that rebuildMapView starts the next session at the
		// same position; mapView must exist at this point.
		SettingsStore.setMapCenter(getContext(), mapView.getCenter());
		SettingsStore.setZoomLevel(getContext(), mapView.getZoomLevel(true));

		if(locationOverlay != null) {
			locationOverlay.disableMyLocation();
			locationOverlay.stopSensors();
		}

		if(routeOverlay != null){
			mapView.getOverlays().remove(routeOverlay);
			routeOverlay = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if(locationOverlay != null) {
			locationOverlay.enableMyLocation();
			locationOverlay.startSensors();
			// After location and sensors restart, the follow and rotation modes are applied again
			// from SettingsStore.
			updateFollowLocation();
		}

		startUserDataTask();
		onHide();
		refreshOfflineDownloads();
		// A pending offline map preview is shown once and then cleared from the settings.
		if(SettingsStore.getShowOfflineMapPreview(getContext()) != null){
			applySharedMap(SettingsStore.getShowOfflineMapPreview(getContext()));
			SettingsStore.setShowOfflineMapPreview(getContext(), null);
		}
		scaleView.updateScale();

		if(SettingsStore.isAppConfigurationUpdateRequired(getContext())) {
			// 10 * 60 * 1000 is 600000 ms; the static lastPromptTime limits the dialog to once per
			// ten minutes.
			if (System.currentTimeMillis() - lastPromptTime > 10 * 60 * 1000) {
				lastPromptTime = System.currentTimeMillis();
				com.melletor.karttaselaincore.utils.DialogUtils.showUpdateRequiredDialog(getFragmentManager(), getContext());
			}
		}

		updateSubscriptionState();
	}

	@Override
	public void onRotate(RotateEvent event) {

	}

	@Override
	public void onSaveInstanceState(Bundle savedBundle) {
		super.onSaveInstanceState(savedBundle);

		savedBundle.putLong("firstDelayedScrollEventTime", firstScrollTime);
	}

	/**
	 * Debounces scrolling: each event cancels the pending task and posts a new one 100 ms later,
	 * unless the burst has lasted 2 s, in which case the task is posted at once.
	 */
	@Override
	public void onScroll(ScrollEvent event) {

		if (scrollTask != null) {
			if (firstScrollTime == -1) {
				firstScrollTime = (new Date()).getTime();
			}

			scrollHandler.removeCallbacksAndMessages(null);
		}

		scrollTask = new ScrollTask(event);
		// Example with a scroll every 50 ms: the burst starts at t=0, each event reposts the task
		// with a 100 ms delay, and at t=2000 it is posted immediately; its run resets the burst,
		// so a long drag refreshes about every 2 s.
		if (firstScrollTime != -1 && (new Date()).getTime() - firstScrollTime >= 2000) {
			scrollHandler.post(scrollTask);
		}
		else {
			scrollHandler.postDelayed(scrollTask, 100);
		}

		// Only user-initiated scrolls remove the preview outline.
		if(event.getUserAction() && routeOverlay != null){
			mapView.getOverlays().remove(routeOverlay);
			routeOverlay = null;
		}
	}

	@Override
	public void onZoom(ZoomEvent event) {

		// The previous zoom is kept in a preference, and data is refreshed only when the zoom
		// crosses 13. Example: 12.5 to 13.0 refreshes, while 13.2 to 13.8 does not.
		FloatPreference preferences = MapSessionManager.createMapPreferences(getContext());
		float zoomLevel = preferences.getValue();
		if((zoomLevel >= 13 && event.getZoomLevel() < 13) || (zoomLevel < 13 && event.getZoomLevel() >= 13)) {
			startUserDataTask();
		}

		preferences.setValue(event.getZoomLevel());

		// Unlike in onScroll, the outline is removed whatever caused the zoom.
		if(routeOverlay != null){
			mapView.getOverlays().remove(routeOverlay);
			routeOverlay = null;
		}

		scaleView.updateScale();
	}

	@Override
	public boolean moveToPosition(LatLng location, Float zoomLevel, boolean fromTutorial) {
		if(!isAdded()){
			return false;
		}

		if(location != null) {
			if(mapView.isInBounds(location)) {
				mapView.setCenter(location);

				SettingsStore.setTrackLocationEnabled(getContext(), false);
				SettingsStore.setMapAutoRotationEnabled(getContext(), false);
				SettingsStore.setMapManualRotationEnabled(getContext(), false);
				mapView.setMapOrientation(0.0f);
				mapView.setMapRotationEnabled(false);

				if(zoomLevel != null){
					// With fromTutorial the zoom is only raised, never lowered; otherwise it is
					// applied as given.
					if(fromTutorial){
						if(mapView.getZoomLevel() < zoomLevel) {
							mapView.setZoom(zoomLevel);
						}
					}else{
						mapView.setZoom(zoomLevel);
					}

				}
				return true;
			}else{
				Toast.makeText(getContext(),R.string.navigation_target_not_within_bounds_toast, Toast.LENGTH_SHORT).show();
			}
		}

		return false;
	}

	@Override
	public void clear() {
		mapView.zoomIn();
	}

	@Override
	public void recenter() {
		mapView.zoomOut();
	}

	@Override
	public void refresh() {
		startUserDataTask();
	}

	/**
	 * Starts the location updates and sensors of the location overlay, as onResume does.
	 */
	@Override
	public void start() {
		if(locationOverlay != null) {
			locationOverlay.enableMyLocation();
			locationOverlay.startSensors();
		}
	}

	/**
	 * Stops the location updates and sensors of the location overlay, as onPause does.
	 */
	@Override
	public void stop() {
		if(locationOverlay != null) {
			locationOverlay.disableMyLocation();
			locationOverlay.stopSensors();
		}
	}

	@Override
	public void setZoomLevel(float zoomLevel) {
		if(mapView != null) {
			mapView.setMapOrientationSmooth(zoomLevel);
		}
	}

	/**
	 * Runs once a scroll burst settles or after 2 s of continuous scrolling; it acts only on a
	 * ScrollEvent.
	 */
	private class ScrollTask implements Runnable {

		private final MapEvent event;

		public ScrollTask(MapEvent event) {

			this.event = event;
		}

		@Override
		public void run() {

			if (event instanceof ScrollEvent) {

				// Marks the burst as finished, so the next onScroll starts a new 2 s window.
				firstScrollTime = -1;

				LatLng currentCenter = getTarget();
				Float currentZoom = getZoom();

				// Map data is refreshed in three cases: on the first run, when the zoom changed,
				// or when the center moved more than 0.5 km as measured by TurfMeasurement.distance. Smaller
				// drags only update the scale, the downloads and the stored position.
				if (lastCenter == null || lastZoom.floatValue() != currentZoom.floatValue() || (!lastCenter.equals(currentCenter) && TurfMeasurement.distance(Point.fromLngLat(lastCenter.getLongitude(), lastCenter.getLatitude()), Point.fromLngLat(currentCenter.getLongitude(), currentCenter.getLatitude())) > 0.5)) {
					lastCenter = currentCenter;
					lastZoom = currentZoom;

					startUserDataTask();
				}

				// These steps run on every settled scroll, even when the data was not refreshed.
				scaleView.updateScale();

				refreshOfflineDownloads();

				// The position is stored so that rebuildMapView reopens the map at it.
				if(mapView != null){
					SettingsStore.setMapCenter(getContext(), currentCenter);
					SettingsStore.setZoomLevel(getContext(), currentZoom);
				}

				// Other screens learn the settled center from map_position_changed_delayed, which
				// carries it as the location extra.
				Intent movedIntent = new Intent("map_position_changed_delayed");
				Bundle locationBundle = new Bundle();
				locationBundle.putParcelable("location", mapView.getCenter());
				movedIntent.putExtras(locationBundle);
				LocalBroadcast.getInstance(getContext()).sendBroadcast(movedIntent);
			}
		}
	}
}
