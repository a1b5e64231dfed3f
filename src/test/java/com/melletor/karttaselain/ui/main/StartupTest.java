/*
 * Checks how MainActivity routes at start-up under Robolectric. A new install finishes it and
 * starts InitialDownloadPendingActivity, and a stored older app version starts
 * AppVersionMigrationActivity. Otherwise the tabbed main screen opens with the terms, push and
 * permission dialogs and then the tutorial chain. Routing is read through nextStarted from the
 * activities recorded by the application shadow. Each step that queues background work is followed
 * by ShadowJobIntentService.idle(), so dialogs and SettingsStore reflect it before assertions.
 */
package com.melletor.karttaselain.ui.main;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselain.ks_core_support.KarttaselainFirebaseMessagingService;
import com.melletor.karttaselain.ui.welcome.AppVersionMigrationActivity;
import com.melletor.karttaselain.ui.welcome.InitialDownloadPendingActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import app.core.SettingsStore;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start-up routing of MainActivity: a new install waits for its settings, an upgrade
 * from an older version migrates first, and the main screen opens on its tabs with the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Runs after every test, including those that never started the server or started it partway
	 * through.
	 */
	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	/**
	 * Returns the class name of the next recorded activity start, or null; each call consumes one
	 * recorded intent, so successive calls see successive starts.
	 */
	private static String nextStarted() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void newInstallDownloadsSettingsThenShowsTabsAndTerms() throws Exception {
		BackendServer.start();
		// Only create() is run, because the activity is expected to finish at once and hand over
		// to the download screen.
		assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
		assertEquals(InitialDownloadPendingActivity.class.getName(), nextStarted());

		// Setting up the pending screen starts the settings download; idling lets it finish and
		// start MainActivity.
		Robolectric.buildActivity(InitialDownloadPendingActivity.class).setup();
		ShadowJobIntentService.idle();
		assertEquals(MainActivity.class.getName(), nextStarted());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowJobIntentService.idle();
		// The main screen must offer exactly three bottom-navigation items.
		assertEquals(3, ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).getMenu().size());
		// The terms dialog comes first; accepting it is what records acceptance and brings up the
		// push request dialog.
		DialogFragment terms = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TermsAndConditionsDialog");
		((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowJobIntentService.idle();
		assertTrue(SettingsStore.isTermsAndConditionsAccepted(main));
		DialogFragment push = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RequestPushNotificationsDialog");
		// Confirming the push dialog records the request and leads to the notification permission
		// request.
		push.getDialog().findViewById(R.id.reset_data_confirm_button).performClick();
		ShadowJobIntentService.idle();
		assertTrue(SettingsStore.isPushNotificationsRequested(main));

		// The notification permission is asked for; a refusal shows the denied dialog.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
		// The denial is handed straight to the activity as the permission result, which must then
		// show the denied dialog.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		ShadowJobIntentService.idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PushNotificationsDeniedDialog"));
	}

	@Test
	public void grantedNotificationsStartTheTutorialChain() throws Exception {
		BackendServer.start();
		// Syncing settings and accepting the terms before building MainActivity skips the download
		// screen and the terms dialog, so the screen opens on the push request.
		SyncHelper.requestSettingsSync(RuntimeEnvironment.getApplication());
		ShadowJobIntentService.idle();
		SettingsStore.setTermsAndConditionsAccepted(RuntimeEnvironment.getApplication(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowJobIntentService.idle();

		DialogFragment push = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RequestPushNotificationsDialog");
		push.getDialog().findViewById(R.id.reset_data_confirm_button).performClick();
		ShadowJobIntentService.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowJobIntentService.idle();
		// A push message is shown, on a channel that the app has made.
		Robolectric.buildService(KarttaselainFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(new HashMap<>(),
				new RemoteMessage.Notification("Karttaselain", "New maps", main.getString(R.string.default_notification_channel_id))));
		// Checks that the posted notification went to a channel the app had created.
		AppDriver.assertShownOnMadeChannels();

		// The first overlay is the layers tutorial; dismissing it must mark tutorial_layers shown
		// and bring up a different overlay.
		TapTargetView layersTutorial = tutorial((ViewGroup) main.getWindow().getDecorView());
		assertNotNull(layersTutorial);
		layersTutorial.dismiss(true);
		ShadowJobIntentService.idle();
		assertTrue(SettingsStore.isTutorialShown(main, "tutorial_layers"));
		TapTargetView next = tutorial((ViewGroup) main.getWindow().getDecorView());
		assertTrue(next != null && next != layersTutorial);
	}

	/**
	 * Returns the first direct child of group that is a TapTargetView, or null; deeper descendants
	 * are not searched. Other tests in this package use it too.
	 */
	static TapTargetView tutorial(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TapTargetView) {
				return (TapTargetView) group.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void failedSettingsDownloadOffersRetry() throws Exception {
		// No server is running, so the first download fails and the screen shows
		// sync_error_unknown.
		InitialDownloadPendingActivity pending = Robolectric.buildActivity(InitialDownloadPendingActivity.class).setup().get();
		ShadowJobIntentService.idle();
		assertEquals(pending.getString(R.string.sync_error_unknown), ((TextView) pending.findViewById(R.id.order_book_message)).getText().toString());

		BackendServer.start();
		// The retry runs once the server is up, and must then route on to MainActivity.
		pending.findViewById(R.id.out_of_space_new_route_retry_button).performClick();
		ShadowJobIntentService.idle();
		assertEquals(MainActivity.class.getName(), nextStarted());
	}

	@Test
	public void upgradeFromOlderVersionMigratesFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Storing an older app version makes create() route to the migration screen before
		// anything else.
		SettingsStore.setAppVersion(app, 2000500);
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(AppVersionMigrationActivity.class.getName(), nextStarted());

		// The migration job runs on setup; once it finishes, MainActivity is started again.
		Robolectric.buildActivity(AppVersionMigrationActivity.class).setup();
		ShadowJobIntentService.idle();
		assertEquals(MainActivity.class.getName(), nextStarted());
	}
}
