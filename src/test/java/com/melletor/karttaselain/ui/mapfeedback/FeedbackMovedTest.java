/*
 * Drives the way from the menu's feedback row to the map feedback screens. A pending report is
 * stored first, the drawer row whose text matches the send-feedback label is clicked, and the
 * moved dialog shown by the menu fragment is confirmed. The list activity that follows must show
 * that report's target as its first row title and have no send button, and its contact-details
 * menu item must start the contact-details activity. Each step needs the screen the previous one
 * opened, so the calls run in this order.
 */
package com.melletor.karttaselain.ui.mapfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackContactDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The menu tab's feedback row says that feedback has moved, and its button opens
 * the map feedback list, with its rows, and from there the contact details.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMovedTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void feedbackRowsButtonOpensTheFeedbackList() throws Exception {
		// Stores one report with target "Path", so the list has a row whose title can be checked
		// below.
		MapFeedbackJobsTest.storeReport(RuntimeEnvironment.getApplication());
		MainActivity main = Screens.openMenu();
		ListView rows = main.findViewById(R.id.drawerList);
		// Finds the row by its text rather than by position, comparing each item's toString with
		// the localised label.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i).toString().equals(main.getString(R.string.send_feedback))) {
				rows.performItemClick(null, i, i);
			}
		}
		// Runs the main looper for 250 ms so the click's dialog is shown before it is looked up.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		Fragment menu = main.getSupportFragmentManager().findFragmentByTag("menufragment");
		// The moved dialog lives in the menu fragment's child fragment manager, not the
		// activity's, so it is reached through the fragment tagged "menufragment".
		DialogFragment moved = (DialogFragment) menu.getChildFragmentManager().findFragmentByTag("dialog_feedback_moved");
		((AlertDialog) moved.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MapFeedbackActivity list = AppDriver.next();
		ListView feedbacks = list.findViewById(R.id.feedback_list);
		// getChildAt(0) is the first laid-out row; the assertion after it checks that this row is
		// on screen.
		View row = feedbacks.getChildAt(0);
		assertTrue(Screens.onScreen(row));
		assertEquals("Path", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		// The list screen carries no feedback form: its Send sends nothing there.
		assertNull(list.findViewById(R.id.sendButton));
		shadowOf(list).clickMenuItem(R.id.action_contact_details);
		Activity contact = AppDriver.next();
		// The activity's string form is the failure message, so a wrong screen is named in the
		// report.
		assertTrue(String.valueOf(contact), contact instanceof MapFeedbackContactDetailsActivity);
	}
}
