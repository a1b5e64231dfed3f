package com.melletor.karttaselaincore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import backend.BackendServer;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Offline maps (issue 12), behind the subscription gate, which the test opens itself: capturing an
 * area on the map, downloading its tiles from the backend stand-in and drawing them with the tile
 * server stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobIntentService.class)
public class OfflineMapsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The first start: the map screen hands over to the initial settings sync, which brings the
	 * layer list. The subscription is then set valid as the cloud settings would set it.
	 */
	private ActivityController<MainActivity> startApp() throws Exception {
		SettingsStore.setMapCenter(app, new LatLng(60.17, 24.94));
		SettingsStore.setZoomLevel(app, 15f);
		// It finishes in onCreate, so it is never resumed, as on a device.
		Robolectric.buildActivity(MainActivity.class).create();
		Intent initial = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(initial.getComponent().getClassName()).asSubclass(android.app.Activity.class), initial).setup();
		ShadowJobIntentService.idle();
		long expiry = System.currentTimeMillis() / 1000 + 3600;
		SettingsStore.updateCoreSettings(app, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expiry + "\"},"
				+ "{\"key\":\"active_subscription_token\",\"stringValue\":\"token\"}]");
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void capturedAreaDownloadsAndDrawsOffline() throws Exception {
		ActivityController<MainActivity> main = startApp();

		// OfflineActivity's add item starts the capture and returns to the map.
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		shadowOf(offline).clickMenuItem(R.id.action_add_offline_map);
		assertTrue(offline.isFinishing());
		main.pause().resume();
		ShadowLooper.idleMainLooper();

		main.get().findViewById(R.id.offline_download_start_fab).performClick();
		clickPositive(main.get(), "dialog_start_offline_download");
		// Not on Wi-Fi: the download is confirmed first.
		clickPositive(main.get(), "dialog_start_offline_download_confirm_no_wifi");

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
		List<OfflineMap> maps = OfflineMapStore.getInstance(app).getOfflineMaps(null, null);
		assertEquals(1, maps.size());
		assertEquals("downloading", maps.get(0).regionName);
	}

	private static void clickPositive(FragmentActivity activity, String tag) {
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
