/*
 * Builds AboutActivity through its full setup and checks that the version line reads the version
 * label followed by the version name and, in parentheses, the code.
 */
package com.melletor.karttaselain.ui.about;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.melletor.karttaselain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheManifestVersionWithoutTheOffset() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = activity.findViewById(R.id.version);
		// The expected suffix is exactly 1.0.0 (100), so any other number added to the code fails
		// this check.
		assertEquals(activity.getString(R.string.version) + " 1.0.0 (100)", version.getText().toString());
	}
}
