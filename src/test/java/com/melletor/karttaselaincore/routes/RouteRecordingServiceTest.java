package com.melletor.karttaselaincore.routes;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.Screens;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.map.KarttaMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.core.SettingsStore;
import app.map2.MapFragment;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import routes.RouteRecorder;
import routes.RouteRecorderBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Route recording: the new-route sheet starts the recording service, whose GPS
 * fixes from LocationManager become the saved route, its length shown on the recording
 * notification, until the route's sheet stops it and deletes the route or the map's
 * recordings button stops it and keeps the route; without the
 * location permission the service stops and shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRecordingServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** Starts recording from the map's options as a user does and returns the service's intent. */
	private static Intent startRecording(MainActivity main) throws Exception {
		main.findViewById(R.id.fabInfoButton).performClick();
		AppDriver.idle();
		AppDriver.clickInDialog(main, R.id.route_mode);
		AppDriver.withText(main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView(),
				main.getString(R.string.start_recording)).performClick();
		AppDriver.idle();
		return shadowOf(main.getApplication()).getNextStartedService();
	}

	/** The GPS fix of that number: every two seconds, each 111 m further north. */
	private static Location fix(int number) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(60.17 + number * 0.001);
		location.setLongitude(24.94);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis() + number * 2000L);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + number * 2_000_000_000L);
		return location;
	}

	/**
	 * Starts recording from the map's options as a user does, with the location permission, and
	 * runs the recording service while the GPS gives three fixes.
	 */
	public static RouteRecordingService recordThreeFixes(MainActivity main) throws Exception {
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = startRecording(main);
		RouteRecordingService service = Robolectric.buildService(RouteRecordingService.class, intent).create().startCommand(0, 1).get();
		AppDriver.idle();
		ShadowLocationManager gps = shadowOf((LocationManager) main.getApplication().getSystemService(Context.LOCATION_SERVICE));
		for (int i = 0; i < 3; i++) {
			gps.simulateLocation(fix(i));
		}
		AppDriver.idle();
		return service;
	}

	@Test
	public void gpsFixesBecomeTheRecordedRoute() throws Exception {
		MainActivity main = AppDriver.startMain();
		RouteRecordingService service = recordThreeFixes(main);
		assertEquals(222.6, SettingsStore.getRecordedRouteDistanceTraveled(app), 1.0);
		// The recording notification shows the length, on a channel that the app made.
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(RouteRecorder.formatMaxDistance(app)));
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));

		// A tap on the route's marker, once the map has drawn it where the map now shows, opens the
		// route's sheet, which stops the recording and deletes the route once that is confirmed. The
		// marker is a 32 px pin standing on the route's start, and a tap counts once no second tap
		// follows.
		Annotation recorded = SyncDatabase.getInstance(app).getAnnotation(SettingsStore.getRecordedRouteLocalId(app), true);
		KarttaMapView map = ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getActiveMapView();
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		PointF at = map.getProjection().toPixels(recorded.location, null);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y - 16, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y - 16, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppDriver.idle();
		Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment");
		AppDriver.withText(sheet.getView(), main.getString(R.string.stop_route_recording)).performClick();
		Screens.press(main, "dialog_stop_recording_confirm", DialogInterface.BUTTON_POSITIVE);
		assertTrue(SyncDatabase.getInstance(app).getAnnotations("route", null, null, null, true, null).isEmpty());
		assertNull(SettingsStore.getRecordedRouteLocalId(app));
	}

	@Test
	public void theMapsRecordingsButtonStopsTheRecordingAndKeepsTheRoute() throws Exception {
		MainActivity main = AppDriver.startMain();
		recordThreeFixes(main);
		String id = SettingsStore.getRecordedRouteLocalId(app);
		// The speed panel under the status strip shows the recording's distance.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(Screens.onScreen(main.findViewById(R.id.speedViewRecordedDistanceValue)));
		assertEquals(RouteRecorder.formatMaxDistance(app), ((TextView) main.findViewById(R.id.speedViewRecordedDistanceValue)).getText().toString());

		Screens.tap(main.findViewById(R.id.map_selection_fab));
		AlertDialog recordings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.recordings_title), ((TextView) recordings.findViewById(R.id.title_text)).getText().toString());
		ListView list = (ListView) ((ViewGroup) recordings.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.item_button).performClick();
		AppDriver.idle();

		assertNull(SettingsStore.getRecordedRouteLocalId(app));
		assertEquals(3, RouteRecorderBase.loadRoute(app, id).getPoints(app).size());
		assertFalse(recordings.isShowing());
	}

	@Test
	public void recordingWithoutLocationPermissionStopsWithItsError() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = startRecording(AppDriver.startMain());
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildService(RouteRecordingService.class, intent).create().startCommand(0, 1);

		RouteRecordingDialogActivity dialog = AppDriver.next();
		assertEquals(app.getString(R.string.location_permission_error), AppDriver.dialogMessage(dialog));
		assertNull(SettingsStore.getRecordedRouteLocalId(app));
	}
}
