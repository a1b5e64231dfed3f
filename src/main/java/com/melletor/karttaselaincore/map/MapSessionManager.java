/*
 * Static helpers shared by map screens hold the current MapSession, a markers map and a ready
 * flag, and act on SettingsStore, SyncDatabase and local broadcasts. createMapView picks the map
 * type, tile size and access token, then builds a KarttaMapView with its tile sources. The other
 * helpers apply login details and select, dismiss or delete annotations. They also open the
 * layers, trackers and annotations screens, and cycle location tracking and auto rotation.
 */
package com.melletor.karttaselaincore.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.FloatPreference;
import app.core.MapSelection;
import app.core.MapSource;
import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.trackers.Tracker2;
import app.ui.dialog.LocationSettings;
import app.ui.dialog.DialogUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.routes.RouteRecordingDialogActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import push.mqtt.MqttPushHelper;

import java.util.HashMap;

public abstract class MapSessionManager {

	/**
	 * Raw map set through setMarkers; null until then.
	 */
	private static HashMap markers;
	private static MapSession currentMap;
	/**
	 * Set by markReady and never reset here; KarttaMapView's tap handling checks it.
	 */
	private static boolean ready;

	/**
	 * Account details are stored first, then local annotations without a user are given this id,
	 * and push and a full sync are started last.
	 */
	public static void applySettings(Context context, String id, String authToken, String email, boolean confirmed){
		SettingsStore.setAuthToken(context, authToken);
		SettingsStore.setUserId(context, id);
		SettingsStore.setEmail(context, email);
		SettingsStore.setEmailConfirmed(context, confirmed);
		SyncDatabase.getInstance(context).setUserIdForUnsetAnnotations(id);
		MqttPushHelper.start(context);
		SyncHelper.requestFullSync(context);
	}

	public static void dismissAnnotation(Context context) {
		// Only an annotation selection is dismissed; an id with no stored annotation does nothing.
		String id = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);
		if (id != null) {
			Annotation annotation = SyncDatabase.getInstance(context).getAnnotation(id, true);
			if (annotation != null) {
				annotation.dismiss(context);
			}
		}
	}

	/**
	 * Deletes the selected marker's annotation as its details screen does; clearing the selection
	 * then reloads the map's markers and closes the sheet, as the return from that screen does.
	 */
	public static void deleteSelectedAnnotation(Context context) {
		String id = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);
		if (id != null) {
			SyncDatabase.getInstance(context).deleteAnnotation(id);
			SettingsStore.clearSelectedMarker(context);
		}
	}

	public static KarttaMapView createMapView(Context context, boolean fromExplicitRequest) {
		// The default map type is stored only when none is set yet.
		if (SettingsStore.getMapType(context) == null) {
			MapSource defaultMapType = MapSource.getDefault(context);
			if (defaultMapType != null) {
				SettingsStore.setMapType(context, defaultMapType);
			}
		}
		MapSource mapType = SettingsStore.getMapType(context);
		SettingsStore.getMapOverlaysByGroup(context);


		// The tile size is set globally on Projection before the view and its tile layers are built,
		// so all of them use the same size.
		int size = DialogUtils.getScaledSize(context, mapType);
		Projection.setTileSize(size);
		String accessToken = SettingsStore.getFreeUseToken(context);
		// The subscription token replaces the free-use token only when it is non-empty and the
		// subscription is valid; otherwise the free-use token is passed on.
		String subscriptionToken = SettingsStore.getActiveSubscriptionToken(context);
		if(!TextUtils.isEmpty(subscriptionToken) && SettingsStore.isSubscriptionValid(context)) {
			accessToken =  subscriptionToken;
		}
		KarttaMapView mapView = new KarttaMapView(context, DialogUtils.withLocaleSuffix(context, SettingsStore.joinMapIds(mapType, SettingsStore.getMapOverlaysByGroup(context))), size, accessToken, mapType.getProjection());
		// Only an explicit request adds the tile source from createTileSource; the tile layer
		// below is added in every case.
		if (fromExplicitRequest) {
			mapView.addTileSource(MapSource.createTileSource(mapType, SettingsStore.getMapOverlaysByGroup(context), context, size));
		}
		mapView.addTileSource(MapSource.createTileLayer(mapType, SettingsStore.getMapOverlaysByGroup(context), accessToken, context, size));
		return mapView;
	}

	public static HashMap getMarkers() {
		return markers;
	}

	public static MapSession getCurrentMap() {
		return currentMap;
	}

	public static boolean isCurrentMapOpen() {
		// setCurrentMap must have been called first, since the stored map is used directly.
		return getCurrentMap().isOpen();
	}

	public static boolean isReady() {
		return ready;
	}

	public static void markReady() { ready = true; }

	public static void onLongPress(Context context) {
		if (currentMap != null) {
			// Leaves annotation creation and stores the current map's target as a long-press
			// navigation marker; without a current map nothing happens.
			SettingsStore.setCreatingAnnotation(context, Boolean.FALSE);

			SettingsStore.setNavigatedMarker(context, MapSelection.SelectionType.LongPress, "long_press_navigation_id", currentMap.getTarget());
		}
	}

	public static void openLayers(Context context, boolean currentMapSelected) {
		Intent intent = new Intent(context, LayersActivity.class);
		intent.putExtra("allow_user_data", currentMapSelected);
		context.startActivity(intent);
	}

	public static void openLocation(Context context, Tracker2 tracker) {
		// The tracker is marked shown and selected before its location is broadcast.
		SettingsStore.setTrackerShown(context, tracker.id, true);
		SettingsStore.setSelectedTrackerId(context, tracker.id);
		Intent broadcast = new Intent("broadcast_marker_selected");
		broadcast.putExtra("location", (Parcelable) tracker.location);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

		// The package name is the one setCurrentMap stored from the map's title.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(SettingsStore.getMainActivityPackageName(context));
		// CLEAR_TOP with SINGLE_TOP brings back an existing main activity instance and closes any
		// activities above it, instead of starting a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static void openTrackers(Context context) {
		Intent intent = new Intent(context, TrackersActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Selects the annotations tab of the main screen. With sync a full sync is asked for first, so
	 * the list shows what the server holds.
	 */
	public static void showAnnotations(Activity activity, boolean sync) {
		if (sync) {
			SyncHelper.requestFullSync(activity);
		}
		BottomNavigationView navigation = activity.findViewById(R.id.main_bottom_navigation);
		navigation.setSelectedItemId(R.id.main_activity_annotations);
	}

	public static FloatPreference createMapPreferences(Context context) {
		return new FloatPreference(context);
	}

	public static void resetMap(Context context) {
		SyncDatabase.getInstance(context).resetDatabase(context);
	}

	public static void selectMarker(Context context, String id) {
		Annotation marker = SyncDatabase.getInstance(context).getAnnotation(id, true);
		if (marker != null) {
			SyncDatabase.getInstance(context).setAnnotationVisible(id, true);

			// Any previous selection is cleared before this annotation is saved as the selection.
			SettingsStore.clearSelectedMarker(context);
			SettingsStore.saveSelectedMarker(context, MapSelection.SelectionType.Annotation, id, marker.location);

			Intent broadcast = new Intent("broadcast_marker_selected");
			broadcast.putExtra("location", (Parcelable) marker.location);
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
			// Saved after the broadcast, so the stored map center points at the marker.
			SettingsStore.setMapCenter(context, marker.location);
		}
	}

	public static void setCurrentMap(Context context, MapSession map) {
		currentMap = map;
		// Only a non-null title replaces the stored package name that openLocation launches.
		if (map.getTitle() != null) {
			SettingsStore.setMainActivityPackageName(context, map.getTitle());
		}
	}

	public static void setMarkers(HashMap markers) {
		MapSessionManager.markers = markers;
	}

	public static void toggleNavigation(Context context) {
			// Each call moves one step. If tracking is off, it turns tracking on. If tracking is
			// on, it turns auto rotation on when it is off, or off when it is on, and tracking
			// stays on.
			boolean positionTracking = SettingsStore.isTrackLocationEnabled(context);
			if (!positionTracking) {
				SettingsStore.setTrackLocationEnabled(context, true);
			} else {
					boolean locationTracking = SettingsStore.isMapAutoRotationEnabled(context);
					if (!locationTracking) {
						SettingsStore.setMapAutoRotationEnabled(context, true);
				} else {
					SettingsStore.setMapAutoRotationEnabled(context, false);
				}
			}
			// The GPS dialog appears whenever tracking ends up on while device location is off.
			if (SettingsStore.isTrackLocationEnabled(context) && !LocationSettings.isLocationEnabled(context.getContentResolver())) {
				RouteRecordingDialogActivity.showGpsDialog(context);
			}
	}
}
