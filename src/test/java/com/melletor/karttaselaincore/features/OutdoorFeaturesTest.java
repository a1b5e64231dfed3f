package com.melletor.karttaselaincore.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.overlay.FeatureItemizedOverlay;
import app.map2.MapFragment;

import com.mapboxlegacy.mapboxsdk.overlay.Overlay;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.search.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Outdoor features in the order a user reaches them from the start: the
 * features database downloaded from the backend stand-in in the layer screen and a category shown,
 * a place found by name landing on the map among that category's markers, and the tapped
 * feature's sheet opening its directions in a maps app.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorFeaturesTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	private MainActivity main;

	@Test
	public void featuresJobs() throws Exception {
		main = AppDriver.startMain();
		downloadedCategoryIsShown();
		placeSearchLandsOnTheMap();
		featureSheetOpensDirections();
	}

	/** The layer screen that the map's layers button opens, and its features page. */
	private FeaturesFragment openFeaturesPage() throws Exception {
		main.findViewById(R.id.fab_map_layers).performClick();
		return featuresPage(AppDriver.next());
	}

	/** The features page that the layer screen shows. */
	private static FeaturesFragment featuresPage(LayersActivity layers) {
		FeaturesFragment page = null;
		for (Fragment f : layers.getSupportFragmentManager().getFragments()) {
			page = f instanceof FeaturesFragment ? (FeaturesFragment) f : page;
		}
		return page;
	}

	private void downloadedCategoryIsShown() throws Exception {
		FeaturesFragment page = openFeaturesPage();
		LayersActivity layers = (LayersActivity) page.getActivity();
		// The backend hands the database out to a signed-in user only.
		TextView error = page.getView().findViewById(R.id.features_download_error);
		download(layers, page);
		assertEquals(View.VISIBLE, error.getVisibility());
		LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), "hiker@example.com", "secret123", true);
		// The sign-in's sync rebuilds the layer screen's pages.
		download(layers, featuresPage(layers));
		AppDriver.idleUntil(() -> FeaturesDbDownloadIntentService.getDownloadStatus().finished);
		// Opened again, the layer screen finds the downloaded database.
		layers.finish();
		page = openFeaturesPage();
		layers = (LayersActivity) page.getActivity();
		assertEquals(View.GONE, page.getView().findViewById(R.id.features_download_container).getVisibility());

		// The first row is the header; the category's checkbox is enabled once its features are there.
		ListView list = page.getListView();
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Lean-tos and huts", ((TextView) row.findViewById(R.id.feature_category_name)).getText().toString());
		assertTrue(row.findViewById(R.id.feature_category_check_box).isEnabled());
		list.performItemClick(row, 1, 1);
		layers.finish();
	}

	private static void download(LayersActivity layers, FeaturesFragment page) throws Exception {
		page.getView().findViewById(R.id.features_download_button).performClick();
		Screens.press(layers, "dialog_continue_feature_db_download_no_wifi", AlertDialog.BUTTON_POSITIVE);
		AppDriver.idle();
	}

	/** Lets the map's delayed redraws and background queries run for a while. */
	private static void waitForTheMap() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	private KarttaMapView mapView() {
		return ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView();
	}

	private void placeSearchLandsOnTheMap() throws Exception {
		main.findViewById(R.id.fab_zoom_in).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, Screens.nextStarted()).setup()
				.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lammassaaren")).get();
		ViewGroup results = search.findViewById(R.id.search_results);
		for (int i = 0; i < 50 && results.getChildCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the place search finds the name; its result follows the separator.
		assertEquals(search.getString(R.string.place_search_title), ((TextView) results.findViewById(R.id.search_group_title)).getText().toString());
		((ViewGroup) results.findViewById(R.id.search_group_list)).getChildAt(1).performClick();
		waitForTheMap();

		assertTrue(search.isFinishing());
		assertEquals(60.1965, MapSessionManager.getCurrentMap().getTarget().getLatitude(), 0.001);
		assertEquals(24.987, MapSessionManager.getCurrentMap().getTarget().getLongitude(), 0.001);
		// The shown category's three places in view.
		int markers = 0;
		for (Overlay overlay : mapView().getOverlays()) {
			markers += overlay instanceof FeatureItemizedOverlay ? ((FeatureItemizedOverlay) overlay).size() : 0;
		}
		assertEquals(3, markers);
	}

	private void featureSheetOpensDirections() throws Exception {
		// The found place is in the middle of the drawn map: a tap there opens its sheet.
		KarttaMapView map = mapView();
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		waitForTheMap();
		Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment");
		assertNotNull(AppDriver.withText(sheet.getView(), "Lammassaaren laavu"));

		AppDriver.withText(sheet.getView(), main.getString(R.string.action_open_in_gmaps)).performClick();
		Screens.press(main, "car_directions_confirm", AlertDialog.BUTTON_POSITIVE);
		Intent maps = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?daddr=60.1965,24.987", maps.getDataString());
	}
}
