package com.melletor.karttaselaincore.routes;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import routes.RouteRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Route recording (issue 9): the new-route sheet starts the recording service, whose GPS fixes
 * become the saved route; without the location permission the service stops and shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRecordingServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** Starts recording from the map's options as a user does and returns the service's intent. */
	private Intent startRecording() throws Exception {
		MainActivity main = AppDriver.startMain();
		main.findViewById(R.id.fabInfoButton).performClick();
		AppDriver.idle();
		AppDriver.clickInDialog(main, R.id.route_mode);
		AppDriver.withText(main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView(),
				main.getString(R.string.start_recording)).performClick();
		AppDriver.idle();
		return shadowOf(app).getNextStartedService();
	}

	private static Location fix(double lat) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(24.94);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void gpsFixesBecomeTheRecordedRoute() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = startRecording();
		RouteRecordingService service = Robolectric.buildService(RouteRecordingService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 3; i++) {
			service.onLocationChanged(fix(60.17 + i * 0.001));
		}
		assertEquals(222.6, SettingsStore.getRecordedRouteDistanceTraveled(app), 1.0);

		// The map's stop confirmation stops the recorder.
		RouteRecorder.getInstance(app).stopRecording();
		AppDriver.idle();
		List<Annotation> routes = SyncDatabase.getInstance(app).getAnnotations("route", null, null, null, true, null);
		assertEquals(1, routes.size());
		assertNotNull(routes.get(0).geometry);
		assertNull(SettingsStore.getRecordedRouteLocalId(app));
	}

	@Test
	public void recordingWithoutLocationPermissionStopsWithItsError() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = startRecording();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildService(RouteRecordingService.class, intent).create().startCommand(0, 1);

		RouteRecordingDialogActivity dialog = AppDriver.next();
		assertEquals(app.getString(R.string.location_permission_error), AppDriver.dialogMessage(dialog));
		assertNull(SettingsStore.getRecordedRouteLocalId(app));
	}
}
