package com.melletor.karttaselaincore.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melletor.karttaselain.FreshStart;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;

import app.sync.SyncDatabase;
import app.trackers.Tracker2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 11, jobs 3 to 5: trackers, behind the login, confirmed e-mail and subscription gates.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

	@Rule
	public final FreshStart fresh = new FreshStart();

	/** The trackers screen with the intent that the menu's trail tracking row sends. */
	private static TrackersActivity trackers() throws Exception {
		return Screens.start(new Intent(Screens.app(), TrackersActivity.class));
	}

	@Test
	public void addsATrackerByCodeRenamesAndDeletesIt() throws Exception {
		Screens.signUpBehindTheGates("owner@example.com");
		TrackersActivity trackers = trackers();
		shadowOf(trackers).clickMenuItem(R.id.action_add_tracker);
		TrackerCreateActivity create = Screens.start(Screens.nextStarted());
		((EditText) create.findViewById(R.id.tracker_name_input)).setText("Dog");
		((EditText) create.findViewById(R.id.tracker_code_input)).setText("123456789012345");
		create.findViewById(R.id.create_tracker_button).performClick();
		ShadowJobIntentService.idle();
		assertTrue(create.isFinishing());

		ListView list = trackers().findViewById(R.id.trackers_list);
		assertEquals(1, list.getCount());
		String id = ((Tracker2) SyncDatabase.getInstance(create).getAllTrackers().get(0)).id;
		TrackerDetailsActivity details = Screens.start(new Intent(create, TrackerDetailsActivity.class).putExtra("id", id));
		((EditText) details.findViewById(R.id.tracker_details_name)).setText("Rex");
		details.findViewById(R.id.save_tracker_button).performClick();
		ShadowJobIntentService.idle();
		assertEquals("Rex", SyncDatabase.getInstance(create).getTracker(id).name);

		details.findViewById(R.id.delete_tracker_button).performClick();
		Screens.press(details, "dialog_delete_tracker_confirm", AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertTrue(SyncDatabase.getInstance(create).getAllTrackers().isEmpty());
	}
}
