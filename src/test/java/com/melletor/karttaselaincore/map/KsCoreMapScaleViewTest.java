/*
 * One test stores a base map source in the settings, lays out a 1000 px square MapView at zoom 10
 * over 60.17 N, 24.94 E, and has KsCoreMapScaleView measure its scale against it. The expected
 * length is worked out separately from the map's own projection, by measuring the metres between
 * two pixels 300 px apart, so the check does not depend on the exact tile maths.
 */
package com.melletor.karttaselaincore.map;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.MapSource;
import app.core.SettingsStore;

/**
 * The scale bar starts at 30 % of its width and is shortened to a round distance at the map's
 * scale.
 */
@RunWith(RobolectricTestRunner.class)
public class KsCoreMapScaleViewTest {

	@Test
	public void barIsShortenedToARoundDistance() {
		Context context = RuntimeEnvironment.getApplication();
		SettingsStore.getPreferences(context).edit().putString("map_layer_list", "{\"categories\": []}").commit();
		// The backend stand-in's base map (stubs/backend/SyncRoutes).
		SettingsStore.setMapType(context, MapSource.fromJsonString(context, """
				{"id": "standin_base", "name": "Stand-in map", "description": "Plain generated tiles",
				 "z-order": 0, "category": "base_maps", "type": "base", "kind": "terrain",
				 "projection": "EPSG:3857", "url_template": "http://127.0.0.1:18731/tiles/standin_base/{z}/{x}/{y}.png",
				 "tile_size": 256, "background_color": "#ffffff", "version": 1,
				 "provider": "standin", "provider_text": "Stand-in tiles",
				 "min_zoom_level": 0, "max_zoom_level": 18, "free_use_allowed": true,
				 "center_latitude": 60.17, "center_longitude": 24.94, "default_zoom": 10}"""));

		MapView mapView = new MapView(context);
		// Laid out before zoom and centre are set, so the projection works on a 1000 px square.
		layout(mapView, 1000, 1000);
		mapView.setZoom(10);
		mapView.setCenter(new LatLng(60.17, 24.94));

		RelativeLayout parent = new RelativeLayout(context);
		KsCoreMapScaleView scaleView = new KsCoreMapScaleView(context, null);
		// The bar's starting width is taken from this 1000 px parent; the pixels 350 to 650
		// measured below are the same 300 px span, centred.
		parent.addView(scaleView, new RelativeLayout.LayoutParams(1000, 100));
		layout(parent, 1000, 100);
		scaleView.updateScale(mapView);

		// 300 px span some 22 km at zoom 10 and 60° N: the bar shows 20 km, at the same metres
		// per pixel.
		LatLng left = (LatLng) mapView.getProjection().fromPixels(350f, 0f);
		// About 22 km over 300 px is roughly 73 m per pixel, so a 20 km bar is about 273 px wide;
		// the 100 m tolerance allows about 1.4 px.
		double metresPerPixel = left.distanceTo((LatLng) mapView.getProjection().fromPixels(650f, 0f)) / 300.0;
		assertEquals(20000, scaleView.getScaleWidth() * metresPerPixel, 100);
	}

	private static void layout(View view, int width, int height) {
		// EXACTLY specs force these sizes, since views built in code have no window to lay them
		// out.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}
}
