/*
 * Checks that the create-feedback screen, opened with a location and sent with nothing chosen,
 * shows a dialog whose message is the missing-what-to-fix text, and that the offline store then
 * holds no feedback.
 */
package com.melletor.karttaselain.ui.mapfeedback;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.offlinemap.OfflineMapStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Map feedback: a feedback sent without saying what to fix is refused with the
 * screen's message, and nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreateMapFeedbackTest {

	@Test
	public void feedbackWithoutReasonIsRefused() {
		Application app = RuntimeEnvironment.getApplication();
		// The screen reads its map position from the "location" extra; the cast selects the
		// Parcelable overload of putExtra for the LatLng.
		Intent intent = new Intent(app, CreateMapFeedbackActivity.class).putExtra("location", (android.os.Parcelable) new LatLng(60.17, 24.94));
		CreateMapFeedbackActivity activity = Robolectric.buildActivity(CreateMapFeedbackActivity.class, intent).setup().get();

		activity.findViewById(R.id.sendButton).performClick();
		// Idling the main looper lets the refusal dialog fragment be committed and its dialog
		// created before the search below.
		ShadowLooper.idleMainLooper();

		String shown = null;
		// Scans every fragment for a shown dialog with a standard message view; the last one found
		// wins, and shown stays null if none has one, which fails the equality check.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				TextView message = ((DialogFragment) f).getDialog().findViewById(android.R.id.message);
				shown = message != null ? message.getText().toString() : shown;
			}
		}
		assertEquals(activity.getString(R.string.feedback_missing_what_fix), shown);
		// getFeedbacks(null, null) is read here as all stored feedback, so an empty list means the
		// refused send stored nothing.
		assertTrue(OfflineMapStore.getInstance(activity).getFeedbacks(null, null).isEmpty());
	}
}
