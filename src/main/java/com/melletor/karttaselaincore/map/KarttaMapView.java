/*
 * Extends the map view so that taps and long presses first update app state in SettingsStore and
 * RouteSession, then reach a listener set through setMapViewListener. Scrolls broadcast the map
 * center. A direction overlay draws the location arrow and is forced visible while an annotation
 * or map feedback is being created. setMapOrientationSmooth eases rotation through a Handler loop
 * that shares targetOrientation with rotationStep. Child views are hidden while the map animates,
 * unless location tracking is on.
 */
package com.melletor.karttaselaincore.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.MapSelection;
import app.core.SettingsStore;
import app.map.overlay.DirectionOverlay;
import app.map.overlay.FeaturesOverlay;
import app.map.overlay.MapOverlayController;
import app.resources.ids.DrawableIds;
import routes.RouteSession;

import com.mapboxlegacy.mapboxsdk.api.ILatLng;
import com.mapboxlegacy.mapboxsdk.events.MapListener;
import com.mapboxlegacy.mapboxsdk.events.RotateEvent;
import com.mapboxlegacy.mapboxsdk.events.ScrollEvent;
import com.mapboxlegacy.mapboxsdk.events.ZoomEvent;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTile;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTileLayerBasic;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.MapViewListener;
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath;

public class KarttaMapView extends MapView {

	FeaturesOverlay markerHelper;
	MapOverlayController overlayHelper;
	MapViewListener userListener;
	private DirectionOverlay locationOverlay;
	/**
	 * Read by rotationStep on each step, so a new target takes effect without starting a second
	 * loop.
	 */
	float targetOrientation;
	String subscriptionToken;

	/**
	 * Non-null only while rotationStep is scheduled, so it also serves as the running flag.
	 */
	private Handler rotationHandler;

	public KarttaMapView(Context context, String mapId, int tileSizePixels, String accessToken, IProjectionMath projection) {
		// 0.7.4 builds its own MapTileLayerBasic when given none and draws Web Mercator only, so
		// the map id and projection are not handed on; MapSessionManager adds the tile sources.
		super(context, tileSizePixels, null);
		subscriptionToken = accessToken;
		this.overlayHelper = new MapOverlayController(context, this);
		markerHelper = new FeaturesOverlay(context, this);
		// Called on super because this class's override only stores the caller's listener and
		// would not install this handler.
		super.setMapViewListener(new MapViewListener() {

			@Override
			public void onHideMarker(MapView mapView, Marker marker) {
				if (userListener != null) {
					userListener.onHideMarker(mapView, marker);
				}
			}

			@Override
			public void onLongPressMap(MapView mapView, ILatLng latLng) {
				// With a planned route the press adds a route point. Otherwise, if annotations may
				// be made, tracking is switched off, the map centers on the point and annotation
				// creation starts. The caller's listener is told in every case.
				if (SettingsStore.hasPlannedRoute(mapView.getContext())) {
					RouteSession.getInstance(getContext()).addPoint(latLng);
				} else if (SettingsStore.canCreateAnnotation(getContext())) {
					if (SettingsStore.isTrackLocationEnabled(getContext())) {
						SettingsStore.setTrackLocationEnabled(getContext(), false);
					}
					getController().animateTo(latLng);
					SettingsStore.setCreatingAnnotation(getContext(), Boolean.TRUE);
				}
				if (userListener != null) {
					userListener.onLongPressMap(mapView, latLng);
				}
			}

			@Override
			public void onLongPressMarker(MapView mapView, Marker marker) {
				if (userListener != null) {
					userListener.onLongPressMarker(mapView, marker);
				}
			}

			@Override
			public void onShowMarker(MapView mapView, Marker marker) {
				if (userListener != null) {
					userListener.onShowMarker(mapView, marker);
				}
			}

			@Override
			public void onTapMap(MapView mapView, ILatLng latLng) {
				// Any active mode or selection makes the tap a dismissal instead of an action.
				if (SettingsStore.isCreatingAnnotation(getContext()) ||
						SettingsStore.isCreatingRoute(getContext()) ||
						(MapSessionManager.isReady() && SettingsStore.getSelectedMarker(getContext()) != null) ||
						SettingsStore.getNavigatedMarker(getContext()) != null ||
						MapOverlayController.getSearchResult() != null ||
						SettingsStore.getSelectedTrackerId(getContext()) != null) {
					// The navigated marker and the selected feature are cleared only when no
					// marker is selected.
					if(SettingsStore.getSelectedMarker(getContext()) == null) {
						SettingsStore.clearNavigatedMarker(getContext());
						FeaturesOverlay.setSelectedFeature(null, mapView.getContext());
					}
					// Only the first matching state is cleared per tap, so a tap while creating an
					// annotation leaves a selected marker in place.
					if (SettingsStore.isCreatingAnnotation(getContext())) {
						SettingsStore.setCreatingAnnotation(getContext(), Boolean.FALSE);
					} else if (SettingsStore.isCreatingRoute(getContext())) {
						SettingsStore.setCreatingRoute(getContext(), Boolean.FALSE);
					} else if (SettingsStore.getSelectedMarkerId(getContext(), MapSelection.SelectionType.Annotation) != null) {
						SettingsStore.clearSelectedMarker(getContext());
					} else if (MapSessionManager.isReady()) {
						SettingsStore.clearSelectedMarker(getContext());
						refreshOverlay();
					}
					if (userListener != null) {
						userListener.onTapMap(mapView, latLng);
					}
					Intent tapIntent = new Intent("broadcast_map_tapped");
					tapIntent.putExtra("location", (Parcelable) latLng);
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(tapIntent);
				} else if (SettingsStore.hasPlannedRoute(getContext())) {
					getController().animateTo(latLng);
					RouteSession.getInstance(getContext()).addPoint(latLng);
					refreshOverlay();
				} else {
					// The empty-map broadcast is sent only when a caller listener is set.
					if (userListener != null) {
						userListener.onTapMap(mapView, latLng);
						Intent tapIntent = new Intent("broadcast_empty_map_tapped");
						tapIntent.putExtra("location", (Parcelable) latLng);
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(tapIntent);
					}
				}
			}

			@Override
			public void onTapMarker(MapView mapView, Marker marker) {
				if (userListener != null) {
					userListener.onTapMarker(mapView, marker);
				}
			}
		});

		super.addListener(new MapListener() {
			@Override
			public void onRotate(RotateEvent rotateEvent) {
			}

			@Override
			public void onScroll(ScrollEvent scrollEvent) {
				// Only user scrolls stop location tracking; the center broadcast goes out for
				// every scroll.
				if (scrollEvent.getUserAction()) {
					SettingsStore.setTrackLocationEnabled(getContext(), false);
					updateLocationMarker();
				}
				Intent positionIntent = new Intent("map_position_changed");
				Bundle extras = new Bundle();
				extras.putParcelable("location", getCenter());
				positionIntent.putExtras(extras);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(positionIntent);
			}

			@Override
			public void onZoom(ZoomEvent zoomEvent) {
			}
		});
		// Added once at construction and kept in the overlay list for the life of the view.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.locationArrow);
		this.locationOverlay = new DirectionOverlay(getContext(), bitmap);
		getOverlays().add(locationOverlay);
	}

	protected MapTileLayerBase getDefaultTileProvider(Context ctx, String s, MapView view) {
		// A provider whose tiles pass through NightTileLayer's lightening. 0.7.4's MapView has no
		// such hook and keeps the provider it builds itself, so nothing calls this yet.
		return new NightTileLayer(ctx, s, view);
	}

	public String getSubscriptionToken() { return this.subscriptionToken; }

	public void stopOverlayUpdates() {
		overlayHelper.unregisterReceiver();
	}

	@Override
	public void invalidate() {
		// Checked on every invalidate, so the arrow's forced visibility follows the current mode.
		if (SettingsStore.isCreatingAnnotation(getContext()) || SettingsStore.isMapFeedbackCreating(getContext())) {
			this.locationOverlay.setForceVisible(true);
		} else {
			this.locationOverlay.setForceVisible(false);
		}
		super.invalidate();
	}

	public boolean isInBounds(LatLng point) {
		// A missing bounding box or a null point counts as inside.
		if (getTileProvider().getBoundingBox() == null || point == null) {
			return true;
		}
		return getTileProvider().getBoundingBox().contains(point);
	}

	public void refreshOverlay() {
		overlayHelper.clearSelection();
	}

	/**
	 * Synchronized on the view so two refreshes do not interleave their overlay and feature
	 * updates.
	 */
	public synchronized void refreshAll() {
		overlayHelper.onMapChanged();
		markerHelper.refreshFeatures();
	}

	@Override
	protected void setIsAnimating(boolean isAnimating) {
		super.setIsAnimating(isAnimating);
		// Visibility is re-run each time animation starts or stops.
		updateVisibility();
	}

	public void setMapOrientationSmooth(float targetOrientation) {
		this.targetOrientation = targetOrientation;
		// Only the first call starts the loop; later calls while it runs just move the target.
		if(this.rotationHandler == null) {
			this.rotationHandler = new Handler();
			rotationHandler.post(rotationStep);
		}
	}

	@Override
	public void setMapViewListener(MapViewListener userListener) {
		this.userListener = userListener;
	}

	public void updateLocationMarker() {
		this.locationOverlay.resetAlpha();
	}

	// Eases the map rotation toward the target orientation a fifth of the remaining angle at a time
	private Runnable rotationStep = new Runnable() {
		@Override
		public void run() {
			float toAngle = KarttaMapView.this.targetOrientation;
			float currentAngle = KarttaMapView.this.getMapOrientation();
			// The difference is wrapped into -180..180 so rotation takes the short way. For
			// example, target 10 and current 350 give -340, which wraps to 20, so the first step
			// turns 4 degrees to 354.
			float deltaAngle = toAngle - currentAngle;
			if(deltaAngle < -180) {
				deltaAngle += 360;
			} else if(deltaAngle > 180) {
				deltaAngle -= 360;
			}
			// Each step removes a fifth of the remaining angle every 30 ms, stopping once less
			// than 0.1 degrees is left.
			boolean stop = Math.abs(deltaAngle) < 0.1f;
			// Turning auto rotation off mid-loop snaps straight to the target.
			if(stop || !SettingsStore.isMapAutoRotationEnabled(KarttaMapView.this.getContext())) {
				KarttaMapView.this.setMapOrientation(targetOrientation);
				// Cleared so the next setMapOrientationSmooth call starts a new loop.
				KarttaMapView.this.rotationHandler = null;
			} else {
				deltaAngle /= 5;
				float newAngle = currentAngle + deltaAngle;
				KarttaMapView.this.setMapOrientation(newAngle);
				rotationHandler.postDelayed(this, 30);
			}
		}
	};

	public void updateVisibility() {
		// With tracking on nothing is changed, so child views keep whatever visibility they had.
		if (!SettingsStore.isTrackLocationEnabled(getContext())) {
			this.locationOverlay.setArrowsVisible(!isAnimating());
			for (int i = 0; i < getChildCount(); i++) {
				if (isAnimating()) {
					getChildAt(i).setVisibility(View.GONE);
				} else {
					getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private static class NightTileLayer extends MapTileLayerBasic {
		Context context;

		public NightTileLayer(Context ctx, String source, MapView view) {
			super(ctx, null, view);
			this.context = ctx;
		}

		@Override
		public Drawable getMapTile(MapTile pTile, boolean pHardwareAccelerated) {
			Drawable drawable = super.getMapTile(pTile, pHardwareAccelerated);
			if (drawable != null && SettingsStore.isLightenMapEnabled(context)) {
				// White at alpha 0xaa, about two thirds opaque, is drawn over the tile to lighten
				// it.
				drawable.setColorFilter(new PorterDuffColorFilter(0xaaffffff, PorterDuff.Mode.SRC_OVER));
			}
			return drawable;
		}
	}
}
