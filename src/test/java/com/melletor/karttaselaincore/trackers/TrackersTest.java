package com.melletor.karttaselaincore.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.groups.GroupsActivity;
import com.melletor.karttaselaincore.backend.CreateTrackerRequest;
import com.melletor.karttaselaincore.sync.SyncIntentService;

import app.core.SettingsStore;

import backend.BackendState;
import backend.TrackerRoutes;

import com.google.android.gms.vision.CameraSource;

import app.sync.SyncDatabase;
import app.trackers.Tracker2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Trackers, behind the login, confirmed e-mail and subscription gates.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** The trackers screen with the intent that the menu's trail tracking row sends. */
	private static TrackersActivity trackers() throws Exception {
		return AppDriver.start(new Intent(Screens.app(), TrackersActivity.class));
	}

	@Test
	public void addsATrackerByCodeRenamesAndDeletesIt() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		TrackersActivity trackers = trackers();
		shadowOf(trackers).clickMenuItem(R.id.action_add_tracker);
		TrackerCreateActivity create = AppDriver.next();
		((EditText) create.findViewById(R.id.tracker_name_input)).setText("Dog");
		((EditText) create.findViewById(R.id.tracker_code_input)).setText("123456789012345");
		create.findViewById(R.id.create_tracker_button).performClick();
		ShadowJobIntentService.idle();
		assertTrue(create.isFinishing());

		TrackersActivity shown = trackers();
		assertEquals(1, ((ListView) shown.findViewById(R.id.trackers_list)).getCount());
		shown.findViewById(R.id.trackers_switch).performClick();
		assertTrue(SettingsStore.isTrackersEnabled(shown));
		String id = ((Tracker2) SyncDatabase.getInstance(create).getAllTrackers().get(0)).id;
		TrackerDetailsActivity details = AppDriver.start(new Intent(create, TrackerDetailsActivity.class).putExtra("id", id));
		((EditText) details.findViewById(R.id.tracker_details_name)).setText("Rex");
		details.findViewById(R.id.save_tracker_button).performClick();
		ShadowJobIntentService.idle();
		assertEquals("Rex", SyncDatabase.getInstance(create).getTracker(id).name);

		details.findViewById(R.id.delete_tracker_button).performClick();
		Screens.press(details, "dialog_delete_tracker_confirm", AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertTrue(SyncDatabase.getInstance(create).getAllTrackers().isEmpty());
	}

	/** The camera screen reads a tracker's QR code, which fills in the code the tracker is added with. */
	@Test
	public void addsATrackerByScanningItsCode() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(trackers()).clickMenuItem(R.id.action_add_tracker);
		TrackerCreateActivity create = AppDriver.next();
		create.findViewById(R.id.scan_code_button).performClick();
		BarcodeCaptureActivity scan = AppDriver.next();
		// The preview's surface comes up, as the display makes it on a device.
		SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		CameraSource.show("123456789012345");
		ShadowLooper.idleMainLooper();
		assertTrue(scan.isFinishing());
		EditText code = create.findViewById(R.id.tracker_code_input);
		assertEquals("123456789012345", code.getText().toString());
		assertFalse(code.isEnabled());

		create.findViewById(R.id.create_tracker_button).performClick();
		ShadowJobIntentService.idle();
		String id = ((Tracker2) SyncDatabase.getInstance(create).getAllTrackers().get(0)).id;
		assertEquals("123456789012345", BackendState.syncRows(SettingsStore.getUserId(create), "trackers").get(id).get("device_id").getAsString());
	}

	/** Signs up behind the gates with a tracker added by its code, as the create screen adds it. */
	private static Tracker2 signUpWithATracker(String code) throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		CreateTrackerRequest create = new CreateTrackerRequest("Dog", code, null);
		create.perform(Screens.app());
		SyncDatabase.getInstance(Screens.app()).insertTracker(create.getTracker(), SettingsStore.getUserId(Screens.app()));
		return SyncDatabase.getInstance(Screens.app()).getTracker(create.getTracker().id);
	}

	/**
	 * A tracker added with an IMEI is a teltonika one, whose sheet starts and stops its live
	 * tracking and switches power saving on; the main screen stores the results.
	 */
	@Test
	public void startsAndStopsLiveTrackingAndSavesPower() throws Exception {
		Intent mainScreen = Screens.firstStart();
		String id = signUpWithATracker("123456789012345").id;
		MainActivity main = openTheSheet(mainScreen, id);
		View sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();

		chooseLiveTracking(sheet, 5);
		assertEquals(Long.MAX_VALUE, (long) SyncDatabase.getInstance(main).getTracker(id).liveTrackingActiveUntil);
		chooseLiveTracking(sheet, 0);
		assertNull(SyncDatabase.getInstance(main).getTracker(id).liveTrackingActiveUntil);

		AppDriver.withText(sheet, main.getString(R.string.tracker_power_save_mode)).performClick();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowJobIntentService.idle();
		assertTrue(SyncDatabase.getInstance(main).getTracker(id).isPowerSaving());
	}

	/**
	 * Once the tracker has reported where it is, starts the main screen, where tapping the tracker
	 * in the list opens its sheet on the map.
	 */
	private static MainActivity openTheSheet(Intent mainScreen, String id) throws Exception {
		TrackerRoutes.report(id, 60.17, 24.94);
		SyncIntentService.enqueueSync(Screens.app(), false, false);
		ShadowJobIntentService.idle();
		MainActivity main = AppDriver.start(mainScreen);
		TrackersActivity trackers = trackers();
		trackers.findViewById(R.id.trackers_switch).performClick();
		((ListView) trackers.findViewById(R.id.trackers_list)).performItemClick(null, 0, 0);
		AppDriver.idle();
		return main;
	}

	/**
	 * Once the tracker has reported where it is, tapping it in the list opens its sheet on
	 * the map, which sets its tracking interval and records its route.
	 */
	@Test
	public void setsTheIntervalAndRecordsTheRouteFromTheTrackersSheet() throws Exception {
		Intent mainScreen = Screens.firstStart();
		String id = signUpWithATracker("K1234567").id;
		SyncDatabase db = SyncDatabase.getInstance(Screens.app());
		MainActivity main = openTheSheet(mainScreen, id);
		View sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
		AppDriver.withText(sheet, main.getString(R.string.tracker_tracking_interval)).performClick();
		FragmentActivity dialog = AppDriver.next();
		ShadowLooper.idleMainLooper();
		EditText interval = ((DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("dialog_set_tracking_interval"))
				.getDialog().findViewById(R.id.dialog_edit_text);
		// A cleared field is ignored and the dialog stays for a number.
		interval.setText("");
		Screens.press(dialog, "dialog_set_tracking_interval", AlertDialog.BUTTON_POSITIVE);
		interval.setText("120");
		Screens.press(dialog, "dialog_set_tracking_interval", AlertDialog.BUTTON_POSITIVE);
		AppDriver.idle();
		assertEquals(120, (int) db.getTracker(id).reportingInterval);
		assertEquals("120", BackendState.syncRows(SettingsStore.getUserId(main), "trackers").get(id).get("setting_reporting_interval").getAsString());

		AppDriver.withText(sheet, main.getString(R.string.track_record)).performClick();
		AppDriver.idle();
		String route = db.getTracker(id).recordingRouteId;
		assertEquals(60.17, db.getAnnotation(route, false).location.getLatitude(), 1e-6);
		AppDriver.withText(sheet, main.getString(R.string.track_stop)).performClick();
		AppDriver.idle();
		assertNull(db.getTracker(id).recordingRouteId);
	}

	/** Opens the live tracking dialog from the sheet and taps its row: 0 stops, 5 runs until stopped. */
	private static void chooseLiveTracking(View sheet, int row) throws Exception {
		AppDriver.withText(sheet, sheet.getContext().getString(R.string.live_tracking)).performClick();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, row, row);
		ShadowJobIntentService.idle();
	}

	/** Without a subscription, and with one but an unconfirmed e-mail, neither a tracker nor a group is added. */
	@Test
	public void theGatesStayInForce() throws Exception {
		LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), "owner@example.com", "secret123", true);
		for (int attempt = 0; attempt < 2; attempt++) {
			TrackersActivity trackers = trackers();
			shadowOf(trackers).clickMenuItem(R.id.action_add_tracker);
			GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
			shadowOf(groups).clickMenuItem(R.id.action_add_group);
			ShadowLooper.idleMainLooper();
			assertNotNull(trackers.getSupportFragmentManager().findFragmentByTag("Trackers"));
			assertNotNull(groups.getSupportFragmentManager().findFragmentByTag("Groups"));
			assertNull(Screens.nextStarted());

			Screens.signUpBehindTheGates(null);
			SettingsStore.setEmailConfirmed(trackers, false);
		}
	}
}
