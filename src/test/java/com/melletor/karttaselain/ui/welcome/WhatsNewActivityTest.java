/*
 * Starts the what's-new screen after a first start with a "mapMarkers" value written to
 * "KarttaselainPrefsFile", then taps its button twice. The first tap must turn the button's label
 * into get-started; the second must start the main activity with the opened-from-whats-new extra
 * set and finish the screen.
 */
package com.melletor.karttaselain.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An install that kept the old app's preferences is shown what is new, page by page, and
 * then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void theLastPageOpensTheMainScreen() throws Exception {
		Screens.firstStart();
		// commit, not apply, writes the preference synchronously, so it is stored before the
		// screen starts.
		Screens.app().getSharedPreferences("KarttaselainPrefsFile", 0).edit().putString("mapMarkers", "").commit();
		WhatsNewActivity whatsNew = AppDriver.start(new Intent(Screens.app(), WhatsNewActivity.class));
		assertTrue(Screens.onScreen(AppDriver.withText(whatsNew.getWindow().getDecorView(), whatsNew.getString(R.string.label_whatsnew_value_for_money_title))));

		Button button = whatsNew.findViewById(R.id.whatsnew_button);
		Screens.tap(button);
		assertEquals(whatsNew.getString(R.string.label_get_started), button.getText().toString());
		Screens.tap(button);
		Intent main = Screens.nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("extra_opened_from_whats_new", false));
		assertTrue(whatsNew.isFinishing());
	}
}
