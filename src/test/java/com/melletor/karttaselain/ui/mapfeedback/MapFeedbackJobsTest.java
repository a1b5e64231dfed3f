/*
 * Exercises the map feedback flows under Robolectric: create screens are built at a fixed
 * location, their fields are filled and sent, queued work is run with ShadowJobIntentService.idle,
 * and the outcome is read back from the offline feedback store by counting rows whose status is
 * "sent". The failed-upload test stops and restarts BackendServer and starts the retry service by
 * hand from the intent the app started. The @After hook deletes every stored feedback, so counts
 * in one test start from zero in the next.
 */
package com.melletor.karttaselain.ui.mapfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import com.melletor.karttaselain.AppDriver;
import app.offlinemap.MapFeedback;
import app.offlinemap.OfflineMapStore;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackContactDetailsActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackRetryJobService;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;

import backend.BackendServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Map feedback: a report made on the map and a harvest amount are stored, sent to the
 * backend stand-in and the screen closes on the thanks; one that failed to upload is sent by the
 * retry job; the list shows and deletes what was sent; the contact details are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFeedbackJobsTest {

	/**
	 * The Robolectric application, used as the context for the store, the settings and every
	 * intent built here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@After
	public void forgetFeedback() {
		// Deleting each leftover feedback by id keeps sent() and the emptiness checks of later
		// tests independent of earlier ones.
		for (MapFeedback left : OfflineMapStore.getInstance(app).getFeedbacks(null, null)) {
			OfflineMapStore.getInstance(app).deleteFeedback(left.id);
		}
	}

	/**
	 * Both create screens take their position from the "location" extra; the same coordinates
	 * serve every test.
	 */
	private Intent at(Class<?> screen) {
		return new Intent(app, screen).putExtra("location", (Parcelable) new LatLng(60.17, 24.94));
	}

	private static void confirm(FragmentActivity activity, String tag) throws Exception {
		// Looks up the dialog fragment by tag in the activity's own fragment manager; if no
		// fragment has the tag, getDialog is called on null and throws.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming can queue more job work, so the queue is drained before the caller checks the
		// result.
		ShadowJobIntentService.idle();
	}

	private static String message(FragmentActivity activity, String tag) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private int sent() {
		// Counts only feedback whose status is "sent"; pending rows are not counted.
		return OfflineMapStore.getInstance(app).getFeedbacks(new String[] {"sent"}, null).size();
	}

	/** Reports a wrong bridge on the create screen and sends it. */
	private CreateMapFeedbackActivity sendReport() throws Exception {
		CreateMapFeedbackActivity activity = Robolectric.buildActivity(CreateMapFeedbackActivity.class,
				at(CreateMapFeedbackActivity.class)).setup().get();
		// Fills the reason, the spinner's third target and a description before sending, so the
		// report goes out rather than being refused.
		activity.findViewById(R.id.feedbackReasonWrong).performClick();
		((Spinner) activity.findViewById(R.id.mapFeedbackTargetSpinner)).setSelection(2);
		((EditText) activity.findViewById(R.id.editTextDescription)).setText("Bridge is gone");
		activity.findViewById(R.id.sendButton).performClick();
		// Runs the upload work that sending queued, so the outcome dialog can be confirmed by the
		// caller.
		ShadowJobIntentService.idle();
		return activity;
	}

	@Test
	public void reportIsSentAndTheScreenClosesOnConfirm() throws Exception {
		AppDriver.startMain();
		CreateMapFeedbackActivity activity = sendReport();

		// Confirming the success dialog is what finishes the screen, as the next check expects.
		confirm(activity, "dialog_sending_feedback_succeeded");
		assertTrue(activity.isFinishing());
		assertEquals(1, sent());
		AppDriver.assertShownOnMadeChannels();
	}

	@Test
	public void aFailedUploadIsSentByTheRetryJob() throws Exception {
		AppDriver.startMain();
		// With the server stopped the upload fails, so the report stays stored but not sent, and
		// the count is zero.
		BackendServer.stop();
		sendReport();
		assertEquals(0, sent());

		BackendServer.start();
		// Advancing the main looper by 30 seconds lets the app start its retry service; the next
		// started service intent must name MapFeedbackRetryJobService.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(MapFeedbackRetryJobService.class.getName(), retry.getComponent().getClassName());
		// The service is built and started by hand from that intent, and its job queue is drained
		// so the stored report reaches the restarted server.
		Robolectric.buildService(MapFeedbackRetryJobService.class, retry).create().startCommand(0, 1);
		ShadowJobIntentService.idle();
		assertEquals(1, sent());
	}

	@Test
	public void harvestAmountIsSentAndTheScreenClosesOnConfirm() throws Exception {
		AppDriver.startMain();
		CreateHarvestMapFeedbackActivity activity = Robolectric.buildActivity(CreateHarvestMapFeedbackActivity.class,
				at(CreateHarvestMapFeedbackActivity.class)).setup().get();
		// Picks an amount before sending; without one the harvest send is refused, as
		// incompleteReportsAreRefused shows.
		activity.findViewById(R.id.color4).performClick();
		activity.findViewById(R.id.send_feedback_button).performClick();
		ShadowJobIntentService.idle();

		confirm(activity, "dialog_sending_feedback_succeeded");
		assertTrue(activity.isFinishing());
		assertEquals(1, sent());
	}

	@Test
	public void incompleteReportsAreRefused() {
		CreateMapFeedbackActivity report = Robolectric.buildActivity(CreateMapFeedbackActivity.class,
				at(CreateMapFeedbackActivity.class)).setup().get();
		report.findViewById(R.id.feedbackReasonMissing).performClick();
		report.findViewById(R.id.sendButton).performClick();
		ShadowLooper.idleMainLooper();
		// A reason with no target selected gives the select-target message in the dialog tagged
		// "dialog_missing_field".
		assertEquals(report.getString(R.string.feedback_missing_select_target), message(report, "dialog_missing_field"));

		// "Other" asks for a description, on the field itself.
		((Spinner) report.findViewById(R.id.mapFeedbackTargetSpinner)).setSelection(5);
		// Idles after the spinner change so its selection listener runs before the next send is
		// tried.
		ShadowLooper.idleMainLooper();
		report.findViewById(R.id.sendButton).performClick();
		assertEquals(report.getString(R.string.feedback_missing_description),
				((EditText) report.findViewById(R.id.editTextFeedbackTargetDescription)).getError().toString());

		CreateHarvestMapFeedbackActivity harvest = Robolectric.buildActivity(CreateHarvestMapFeedbackActivity.class,
				at(CreateHarvestMapFeedbackActivity.class)).setup().get();
		harvest.findViewById(R.id.send_feedback_button).performClick();
		ShadowLooper.idleMainLooper();
		// The harvest screen with no amount chosen gives the general missing-field message.
		assertEquals(harvest.getString(R.string.missing_field), message(harvest, "dialog_missing_field"));
		// None of the three refused sends stored anything.
		assertTrue(OfflineMapStore.getInstance(app).getFeedbacks(null, null).isEmpty());
	}

	/** Stores a pending report of a missing path, as the create screen does. */
	static void storeReport(Application app) {
		MapFeedback feedback = new MapFeedback(MapFeedback.FeedbackType.MML);
		feedback.id = "f1";
		// The "pending" status is what lets opening the feedback list send it, as
		// sentFeedbackIsListedAndDeleted checks.
		feedback.status = "pending";
		feedback.target = "Path";
		feedback.reason = "Missing";
		feedback.description = "";
		feedback.lat = 60.2;
		feedback.lon = 24.9;
		OfflineMapStore.getInstance(app).insertFeedback(feedback);
	}

	@Test
	public void sentFeedbackIsListedAndDeleted() throws Exception {
		storeReport(app);

		// Building the list screen and draining the jobs sends the pending report, so exactly one
		// row counts as sent.
		MapFeedbackActivity activity = Robolectric.buildActivity(MapFeedbackActivity.class).setup().get();
		ShadowJobIntentService.idle();
		assertEquals(1, sent());
		shadowOf(activity).clickMenuItem(R.id.action_delete_sent);
		// Delete-sent asks through a separate dialog activity; it is built from the started
		// intent, and its "delete_confirm_dialog" is accepted.
		Intent confirmation = shadowOf(app).getNextStartedActivity();
		KarttaselainCoreDialogActivity dialog = Robolectric.buildActivity(KarttaselainCoreDialogActivity.class, confirmation).setup().get();
		confirm(dialog, "delete_confirm_dialog");

		// Both the list adapter and the store end empty after the confirmation.
		assertEquals(0, ((ListView) activity.findViewById(R.id.feedback_list)).getAdapter().getCount());
		assertEquals(0, sent());
	}

	@Test
	public void contactDetailsAreKept() {
		MapFeedbackActivity list = Robolectric.buildActivity(MapFeedbackActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_contact_details);
		// The contact screen is built from the intent that the menu click started.
		MapFeedbackContactDetailsActivity activity = Robolectric.buildActivity(MapFeedbackContactDetailsActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.contact_email).requestFocus();
		((EditText) activity.findViewById(R.id.contact_email)).setText("maija@example.com");
		activity.findViewById(R.id.save_button).performClick();
		// Idling after save lets it finish before the stored email is read back.
		ShadowLooper.idleMainLooper();

		assertEquals("maija@example.com", SettingsStore.getMapFeedbackContactEmail(app));
	}
}
