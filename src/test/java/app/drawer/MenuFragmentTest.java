/*
 * These tests open the menu tab of the main screen that AppDriver.startMain reaches and read its
 * list through the adapter, matching rows by their DrawTarget rather than by position. The licence
 * subtitle is read by reopening the tab each time, so settings written after start are seen. One
 * test clicks every row in turn and records the activity that each tap started, keyed by the row's
 * text in list order. The other tests check that the tab's background is opaque and that the
 * licence subtitle follows the subscription settings set in the test.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.SettingsStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;


/**
 * The menu tab: from the main screen that the start reaches, each row opens its screen,
 * and the licence row tells that there is no subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** Opens the menu tab afresh and reads the subtitle of its licence row. */
	private static String licenceStatus(MainActivity main) {
		BottomNavigationView tabs = main.findViewById(R.id.main_bottom_navigation);
		// Going to the map tab first makes the menu selection below a real change, so the tab is
		// opened again rather than kept as it was.
		tabs.setSelectedItemId(R.id.main_activity_show_map);
		tabs.setSelectedItemId(R.id.main_activity_menu);
		// Runs the posted work so the list is filled before it is read.
		ShadowLooper.idleMainLooper();
		ListView list = main.findViewById(R.id.drawerList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The licence row is found by its string resource id, so a change in row order does
			// not break the lookup.
			if (((DrawTarget) list.getAdapter().getItem(i)).getId() == R.string.license) {
				return ((TextView) list.getAdapter().getView(i, null, list)
						.findViewById(R.id.drawerListItemSubTitleTextView)).getText().toString();
			}
		}
		// With no licence row the caller's assertEquals fails on null.
		return null;
	}

	@Test
	public void eachRowOpensItsScreen() throws Exception {
		MainActivity main = AppDriver.startMain();
		String licenceStatus = licenceStatus(main);

		ListView list = main.findViewById(R.id.drawerList);
		// A LinkedHashMap keeps the rows in adapter order, which the expected string below depends
		// on.
		Map<String, String> opened = new LinkedHashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			DrawTarget row = (DrawTarget) list.getAdapter().getItem(i);
			// Drains earlier starts, so the intent read after the tap is the one that tap caused.
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
				// Screens started before the tap are not its doing.
			}
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			// Also advances the clock 300 ms, so starts posted with a delay run too.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// A row that starts no activity is stored as null, as "Send feedback" is in the
			// expected text.
			opened.put(row.toString(), started == null ? null : started.getComponent().getShortClassName());
		}
		assertEquals(main.getString(R.string.no_license), licenceStatus);
		// Short class names begin with "." for activities in the app's own package and are fully
		// qualified for the others.
		assertEquals("{Account=.ui.main.LoginActivity, License=.ui.license.LicenseActivity, "
				+ "Offline maps=com.melletor.karttaselaincore.offline.OfflineActivity, "
				+ "Trail tracking=com.melletor.karttaselaincore.trackers.TrackersActivity, Groups=com.melletor.karttaselaincore.groups.GroupsActivity, "
				+ "Settings=.ui.settings.SettingsActivity, Contact us=.ui.account.WelcomeToAccountActivity, "
				+ "Send feedback=null, About=.ui.about.AboutActivity}", opened.toString());
	}

	/** The tab covers the map under it, so its rows read on a plain background. */
	@Test
	public void tabCoversTheMap() throws Exception {
		MainActivity main = Screens.openMenu();
		View tab = (View) main.findViewById(R.id.drawerList).getParent();
		// An alpha of 0xFF is fully opaque.
		assertEquals(0xFF, Color.alpha(((ColorDrawable) tab.getBackground()).getColor()));
	}

	/** The subscription is set here: the backend stand-in never grants one. */
	@Test
	public void licenceRowTellsTheSubscription() throws Exception {
		MainActivity main = AppDriver.startMain();
		// The expiry is in epoch seconds, 36 hours ahead, and the row shows this as "2 days left".
		long expiry = System.currentTimeMillis() / 1000 + 36 * 3600;
		SettingsStore.updateCoreSettings(main, "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_type\",\"stringValue\":\"trial\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expiry + "\"}]");
		assertEquals("Trial, 2 days left", licenceStatus(main));

		// With only the status sent, the row shows the expired text.
		SettingsStore.updateCoreSettings(main, "[{\"key\":\"subscription_status\",\"stringValue\":\"expired\"}]");
		assertEquals(main.getString(R.string.subscription_has_expired), licenceStatus(main));
	}
}
