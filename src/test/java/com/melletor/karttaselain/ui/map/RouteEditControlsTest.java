package com.melletor.karttaselain.ui.map;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.Screens;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import routes.RouteSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Route planning on the map: without a subscription the feature dialog shows and no
 * planning starts; with one, the edit controls show, an undone point is gone, and done saves the
 * planned route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteEditControlsTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	private static MainActivity startPlanning() throws Exception {
		MainActivity main = AppDriver.startMain();
		main.findViewById(R.id.fabInfoButton).performClick();
		AppDriver.idle();
		AppDriver.clickInDialog(main, R.id.line_chooser_button);
		return main;
	}

	@Test
	public void planningNeedsASubscription() throws Exception {
		MainActivity main = startPlanning();
		assertFalse(SettingsStore.hasPlannedRoute(main));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RoutePlanning"));
	}

	@Test
	public void plannedRouteIsSavedWhenDone() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis() / 1000;
		// Only the test sets a valid subscription, as the cloud settings would.
		SettingsStore.updateCoreSettings(app, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + (now + 3600) + "\"}]");
		SettingsStore.addShownTutorialId(app, "tutorial_route_planning");
		MainActivity main = startPlanning();
		View controls = main.findViewById(R.id.routeEditControls);
		assertEquals(View.VISIBLE, controls.getVisibility());

		// Each map tap on a planned route adds the point: the controls leave the map free.
		RouteSession session = RouteSession.getInstance(main);
		View screen = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 4f, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 4f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, session.getRoute().getPoints(main).size());
		session.addPoint(new LatLng(60.2, 24.9));
		session.addPoint(new LatLng(60.9, 25.9));
		assertTrue(session.undo());
		AppDriver.idle();
		assertEquals(2, session.getRoute().getPoints(main).size());
		// The status strip on the map shows the planned route's length.
		assertNotNull(AppDriver.withText(main.getWindow().getDecorView(), RouteSession.getStatusText(main)));
		Screens.tap(AppDriver.withText(controls, main.getString(R.string.save)));
		AppDriver.idle();

		List<Annotation> routes = SyncDatabase.getInstance(main).getAnnotations("route", null, null, null, true, null);
		assertEquals(1, routes.size());
		assertNotNull(routes.get(0).geometry);
		assertFalse(SettingsStore.hasPlannedRoute(main));
	}
}
