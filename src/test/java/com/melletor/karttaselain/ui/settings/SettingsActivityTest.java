/*
 * Checks that clicking the lighten-map row in the settings screen turns the flag that
 * SettingsStore reads from off to on, using a recursive helper that finds the row by its title
 * text.
 */
package com.melletor.karttaselain.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.SettingsStore;

import com.melletor.karttaselain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Settings: a switch turned on in the settings screen is what the map then reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** The row of the preference list that shows the given title. */
	private static View row(View view, String title) {
		// contentEquals compares the title with the view's CharSequence, which may be a spanned
		// text rather than a String.
		if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
			View row = view;
			// Climbs from the matching TextView to the RecyclerView's direct child, which is the
			// whole row that takes the click.
			while (!(row.getParent() instanceof RecyclerView)) {
				row = (View) row.getParent();
			}
			return row;
		}
		if (view instanceof ViewGroup) {
			// Depth-first over the children; the first match in child order is returned, and null
			// means no view in this subtree shows the title.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = row(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void lighterMapSwitchIsReadByTheMap() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(SettingsStore.isLightenMapEnabled(activity));

		row(activity.getWindow().getDecorView(), activity.getString(R.string.settings_lighten_map)).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(SettingsStore.isLightenMapEnabled(activity));
	}
}
