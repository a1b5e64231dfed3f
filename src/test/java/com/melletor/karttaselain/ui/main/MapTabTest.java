package com.melletor.karttaselain.ui.main;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import app.annotations.NewLocationFragment;
import app.core.SettingsStore;
import app.map.overlay.MapOverlayController;
import app.map2.MapFragment;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import backend.BackendServer;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.HostSearchManager;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.groups.GroupsActivity;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.layers.MapGroupFragment;
import com.melletor.karttaselaincore.map.KarttaMapView;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map tab, reached as the start reaches it: the launcher, the settings sync from
 * the backend stand-in, then MainActivity with the legacy map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSearchManager.class)
public class MapTabTest {

	private MainActivity main;

	@Before
	public void start() throws Exception {
		BackendServer.start();
		main = AppDriver.startMain();
	}

	@After
	public void stop() {
		// The search result is held statically, past this test's app.
		MapOverlayController.setSearchResult(main, null);
		BackendServer.stop();
	}

	private KarttaMapView mapView() {
		return ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView();
	}

	/**
	 * The jobs in the order a user reaches them, in one app: Robolectric makes a new app for each
	 * test, while the app's singletons (SettingsStore, SyncDatabase, LocalBroadcast ...) keep the
	 * first one's.
	 */
	@Test
	public void mapTabJobs() throws Exception {
		mapDrawsTheTileServersTiles();
		scaleBarTapsZoom();
		searchesLandOnTheMap();
		// The user closes the search result.
		MapOverlayController.setSearchResult(main, null);
		SettingsStore.clearSelectedMarker(main);
		longPressOpensTheNewPlaceSheet();
		sharedLocationShowsTheBackendsLink();
		whatIsHereShowsTheParcelAndTheNearestPlace();
		geoLinkOpensANewPlaceThere();
		mapCentreButtonNavigatesThere();
		sharedPlacesOpenTheGroupPicker();
		markerHintWaitsForAPlaceOnTheMap();
	}

	private void mapDrawsTheTileServersTiles() throws Exception {
		KarttaMapView map = mapView();
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		int x = map.getWidth() / 2 + 3, y = map.getHeight() / 2 + 3;
		map.draw(new Canvas(bitmap));
		int loading = bitmap.getPixel(x, y);
		for (int i = 0; i < 100 && bitmap.getPixel(x, y) == loading; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			map.draw(new Canvas(bitmap));
		}
		// The stand-in's tiles are plain light colours, at least 0xc0 in each channel.
		int tile = bitmap.getPixel(x, y);
		assertNotEquals(loading, tile);
		assertTrue(Integer.toHexString(tile), Color.red(tile) >= 0xc0 && Color.green(tile) >= 0xc0 && Color.blue(tile) >= 0xc0);
	}

	/**
	 * Taps on each scale bar on the screen, through the screen: right of its middle zooms in, left
	 * of it out.
	 */
	private void scaleBarTapsZoom() {
		for (int id : new int[] {R.id.scaleView, R.id.map_scale}) {
			View bar = main.findViewById(id);
			if (!bar.isShown()) {
				continue;
			}
			int[] at = new int[2];
			bar.getLocationInWindow(at);
			float zoom = mapView().getZoomLevel();
			tapScreen(at[0] + bar.getWidth() * 9 / 16, at[1] + bar.getHeight() / 2);
			assertEquals(zoom + 1, mapView().getZoomLevel(), 0.01);
			tapScreen(at[0] + bar.getWidth() * 7 / 16, at[1] + bar.getHeight() / 2);
			assertEquals(zoom, mapView().getZoomLevel(), 0.01);
		}
	}

	private void tapScreen(float x, float y) {
		View screen = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Presses the main screen's map for two seconds and returns the sheet that it opens. */
	public static Fragment longPressOnMap(MainActivity main) {
		KarttaMapView map = ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView();
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag("bottom_fragment");
	}

	private Fragment sheet() {
		return main.getSupportFragmentManager().findFragmentByTag("bottom_fragment");
	}

	private static void clickSheetButton(Fragment sheet, int text) {
		ArrayList<View> buttons = new ArrayList<>();
		sheet.getView().findViewsWithText(buttons, sheet.getString(text), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
	}

	private void longPressOpensTheNewPlaceSheet() {
		Fragment sheet = longPressOnMap(main);
		assertTrue(String.valueOf(sheet), sheet instanceof NewLocationFragment);
		// The new place's mark stands at the map's centre.
		assertTrue(main.findViewById(R.id.create_icon).isShown());
	}

	private void sharedLocationShowsTheBackendsLink() throws Exception {
		clickSheetButton(sheet(), R.string.maps_share);
		ShadowJobIntentService.idle();

		DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_shared_location_info");
		TextView message = shown.getDialog().findViewById(android.R.id.message);
		assertTrue(String.valueOf(message.getText()), message.getText().toString().contains("http://127.0.0.1:18731/api/s/"));
	}

	/** Opens the sheet's what-is-here dialog and waits until it has loaded. */
	private Dialog openWhatIsHere() throws Exception {
		Fragment sheet = sheet();
		clickSheetButton(sheet, R.string.info);
		Dialog info = ((DialogFragment) sheet.getChildFragmentManager().findFragmentByTag("MapInfoDialogFragment")).getDialog();
		for (int i = 0; i < 50 && info.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return info;
	}

	private void whatIsHereShowsTheParcelAndTheNearestPlace() throws Exception {
		// Without a subscription the nearest place shows under the subscription notice.
		Dialog free = openWhatIsHere();
		assertTrue(Screens.onScreen(free.findViewById(R.id.subscription_info)));
		assertTrue(Screens.onScreen(free.findViewById(R.id.nearest_result_text1)));
		((AlertDialog) free).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The parcel lies behind the subscription gate: the test stands as a subscriber.
		SettingsStore.updateCoreSettings(main, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"}]");
		Dialog info = openWhatIsHere();
		TextView parcel = info.findViewById(R.id.real_estate_id);
		TextView nearest = info.findViewById(R.id.nearest_result_text1);
		assertTrue(parcel.getText().length() > 0);
		assertTrue(nearest.getText().length() > 0);
	}

	private void geoLinkOpensANewPlaceThere() {
		// As on a device, the link comes to the running screen between a pause and a resume.
		Instrumentation device = InstrumentationRegistry.getInstrumentation();
		device.callActivityOnPause(main);
		device.callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:61.4978,23.761?z=10")));
		device.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(61.4978, MapSessionManager.getCurrentMap().getTarget().getLatitude(), 0.01);
		assertEquals(23.761, MapSessionManager.getCurrentMap().getTarget().getLongitude(), 0.01);
		assertTrue(String.valueOf(sheet()), sheet() instanceof NewLocationFragment);
	}

	/** Places shared to the running screen open the group picker with their ids. */
	private void sharedPlacesOpenTheGroupPicker() {
		shadowOf(main).clearNextStartedActivities();
		Instrumentation device = InstrumentationRegistry.getInstrumentation();
		device.callActivityOnPause(main);
		device.callActivityOnNewIntent(main, new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra("shared_annotations", new String[] {"a1", "a2"}));
		device.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();

		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupsActivity.class.getName(), picker.getComponent().getClassName());
		assertArrayEquals(new String[] {"a1", "a2"}, picker.getStringArrayExtra("shared_annotations"));
	}

	/**
	 * The marker hint is not shown for a latest place that the map cannot move to, and still shows
	 * for the next place on the map.
	 */
	private void markerHintWaitsForAPlaceOnTheMap() {
		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		// The user closes the hint that the navigation brought up.
		StartupTest.tutorial(decor).dismiss(false);
		shadowOf(Looper.getMainLooper()).idle();
		// The world map stops short of the poles.
		Annotation far = new Annotation();
		far.name = "South Pole";
		far.location = new LatLng(-89.99, 0);
		SyncDatabase.getInstance(main).insertAnnotation(far);
		SyncDatabase.getInstance(main).setAnnotationVisible(far.id, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.navigation_target_not_within_bounds_toast), ShadowToast.getTextOfLatestToast());
		assertNull(StartupTest.tutorial(decor));

		Annotation near = new Annotation();
		near.name = "Near";
		near.location = MapSessionManager.getCurrentMap().getTarget();
		near.modifiedTimestamp = far.modifiedTimestamp + 1;
		SyncDatabase.getInstance(main).insertAnnotation(near);
		SyncDatabase.getInstance(main).setAnnotationVisible(near.id, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(StartupTest.tutorial(decor));
	}

	/** With nothing typed, the new-place sheet's map-centre button ends the mode and navigates there. */
	private void mapCentreButtonNavigatesThere() {
		assertNotNull(AppDriver.withText(sheet().getView(), main.getString(R.string.create_annotation_icon_dialog)));
		// The locate button stays on the map while a place is being made.
		assertEquals(View.VISIBLE, main.findViewById(R.id.fab_location).getVisibility());
		clickSheetButton(sheet(), R.string.make_location);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SettingsStore.isCreatingAnnotation(main));
		// The settings keep the target in floats.
		LatLng centre = MapSessionManager.getCurrentMap().getTarget();
		LatLng target = SettingsStore.getNavigatedMarker(main).location;
		assertEquals(centre.getLatitude(), target.getLatitude(), 1e-5);
		assertEquals(centre.getLongitude(), target.getLongitude(), 1e-5);
	}

	private void searchesLandOnTheMap() throws Exception {
		// The coordinate systems' conversions are CoordinateSearchProviderTest's; here a point and a
		// place name typed into the search screen go onto the map and come back as suggestions.
		String[][] cases = {{"60 10.2, 24 56.4", "60.17", "24.94"}, {"Helsinki", "60.17", "24.94"}};
		main.findViewById(R.id.fab_zoom_in).performClick();
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		for (String[] c : cases) {
			ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search).setup();
			TextView field = searchView(controller.get()).findViewById(androidx.appcompat.R.id.search_src_text);
			field.setText(c[0]);
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			// The search view starts the search screen with the query; the device hands that to the
			// open one as the manifest's launch mode says.
			Intent typed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(c[0], typed);
			assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(typed.getComponent(), 0).launchMode);
			controller.newIntent(typed);
			ViewGroup results = controller.get().findViewById(app.resources.ids.IdResources.searchResults);
			for (int i = 0; i < 50 && results.getChildCount() == 0; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(c[0], results.getChildCount() > 0);
			ViewGroup list = results.getChildAt(0).findViewById(app.resources.ids.IdResources.searchGroupList);
			// Each result follows its separator.
			list.getChildAt(1).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			assertTrue(c[0], controller.get().isFinishing());
			assertEquals(c[0], Double.parseDouble(c[1]), MapOverlayController.getSearchResult().getPosition().getLatitude(), 0.02);
			assertEquals(c[0], Double.parseDouble(c[2]), MapOverlayController.getSearchResult().getPosition().getLongitude(), 0.02);
			assertEquals(c[0], Double.parseDouble(c[1]), MapSessionManager.getCurrentMap().getTarget().getLatitude(), 0.02);
		}
		SearchView again = searchView(Robolectric.buildActivity(SearchActivity.class, search).setup().get());
		for (String[] c : cases) {
			Cursor suggestions = again.getSuggestionsAdapter().runQueryOnBackgroundThread(c[0].substring(0, 3));
			assertTrue(c[0], suggestions.moveToFirst());
			assertEquals(c[0], suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}
	}

	private static SearchView searchView(SearchActivity screen) {
		return (SearchView) screen.getSupportActionBar().getCustomView();
	}

	/**
	 * The map's more-settings button: the speed view's size and unit are stored and change the map's
	 * speed panel, the heading line is for subscribers.
	 */
	@Test
	public void mapSettingsDialogStoresTheChoices() throws Exception {
		main.findViewById(R.id.fab_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog settings = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("o")).getDialog();

		settings.findViewById(R.id.size_large_button).performClick();
		assertEquals(SettingsStore.SpeedViewSize.Large, SettingsStore.getSpeedViewSize(main));
		// The speed panel on the map follows the unit, and hides with its size.
		settings.findViewById(R.id.speedunit_knots_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.speed_knots), ((TextView) main.findViewById(R.id.speedViewSpeedUnit)).getText().toString());
		assertTrue(main.findViewById(R.id.speedViewSpeedLayout).isShown());
		settings.findViewById(R.id.size_hide_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.findViewById(R.id.speedViewSpeedLayout).isShown());

		settings.findViewById(R.id.visibility_show_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsStore.HeadingLineMode.Hidden, SettingsStore.getHeadingLineMode(main));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("HeadingLine"));
	}

	/**
	 * The map's layers button: a free overlay is shown on the map, the subscribers' chart is refused
	 * without a subscription and chosen with one once its disclaimer is accepted, the cache cleared.
	 */
	@Test
	public void layersChooseTheMaps() throws Exception {
		main.findViewById(R.id.fab_map_layers).performClick();
		LayersActivity layers = AppDriver.next();

		tapMap(layers, "Stand-in chart");
		assertNotNull(layers.getSupportFragmentManager().findFragmentByTag("SelectedMapRequiresSubscription"));
		// The map is made anew from the chosen layers.
		KarttaMapView before = mapView();
		tapMap(layers, "Stand-in trails");
		assertNotSame(before, mapView());
		assertEquals("standin_base,standin_trails", SettingsStore.joinMapIds(SettingsStore.getMapType(main), SettingsStore.getMapOverlaysByGroup(main)));

		layers.findViewById(R.id.clear_cache_button).performClick();
		Screens.press(layers, "dialog_confirm_clear_cache", DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(layers.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

		Screens.signUpBehindTheGates(null);
		tapMap(layers, "Stand-in chart");
		Screens.press(layers, "dialog_nautical_maps_disclaimer", DialogInterface.BUTTON_POSITIVE);
		assertTrue(layers.isFinishing());
		assertEquals("standin_nautical", SettingsStore.getMapType(main).id);
	}

	/** Taps the row of the map of that name on the layer list's map group page. */
	private static void tapMap(LayersActivity layers, String name) {
		for (Fragment page : layers.getSupportFragmentManager().getFragments()) {
			ListView list = page instanceof MapGroupFragment ? ((ListFragment) page).getListView() : null;
			for (int i = 0; list != null && i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (AppDriver.withText(row, name) != null) {
					list.performItemClick(row, i, i);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
