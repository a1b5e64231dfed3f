package com.melletor.karttaselain.migration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import annotation.ui.AnnotationAdapter;
import annotation.ui.AnnotationsFragmentTest;
import app.resources.ids.IdResources;
import legacydb.LegacyDatabase;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.ui.welcome.WelcomeActivity;
import com.melletor.karttaselain.ui.welcome.WhatsNewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An install that the legacy version left, started from the launcher, moves its
 * places and routes over on the welcome screen's migration page and then opens on the main screen
 * with them listed once, a route with its points' times; the next start opens the main
 * screen at once.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyInstallTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void legacyPlacesAndRoutesArriveOnceThenTheMainScreenOpensAtOnce() throws Exception {
		Context app = Screens.app();
		app.getSharedPreferences("KarttaselainPrefsFile", 0).edit()
				.putString("mapMarkers", "m1")
				.putString("marker_title_m1", "Kotilaavu")
				.putInt("marker_lat_m1", 60170000)
				.putInt("marker_lon_m1", 24940000)
				.putString("mapRoutes", "r1")
				.putString("route_title_r1", "Rantareitti")
				.putString("route_points_r1", "60170000;24940000;1600000000,60180000;24950000;1600000060")
				.commit();
		LegacyDatabase.getInstance(app).getDatabase().execSQL("INSERT INTO markers (title, lat, lon, visible) VALUES (?, ?, ?, ?)",
				new Object[] {"Nuotiopaikka", 60200000, 24900000, 1});

		assertTrue(AppDriver.start(new Intent(Intent.ACTION_MAIN)).isFinishing());
		Activity welcome = AppDriver.next();
		assertTrue(String.valueOf(welcome), welcome instanceof WelcomeActivity);
		welcome.findViewById(R.id.button).performClick();
		AppDriver.idle();
		// The migration page's button exports to GPX, then imports that file.
		welcome.findViewById(R.id.go_button).performClick();
		AppDriver.idle();
		welcome.findViewById(R.id.go_button).performClick();
		AppDriver.idle();
		welcome.findViewById(R.id.button).performClick();
		AppDriver.idle();

		assertTrue(AppDriver.next().isFinishing());
		Activity whatsNew = AppDriver.next();
		assertTrue(String.valueOf(whatsNew), whatsNew instanceof WhatsNewActivity);
		while (!whatsNew.isFinishing()) {
			whatsNew.findViewById(R.id.whatsnew_button).performClick();
			AppDriver.idle();
		}
		MainActivity main = AppDriver.next();
		assertFalse(main.isFinishing());
		assertEquals(Arrays.asList("Kotilaavu", "Nuotiopaikka"), listed(main, 1));
		assertEquals(Collections.singletonList("Rantareitti"), listed(main, 2));
		// The route's details start at its first point's time, which the legacy one kept in seconds.
		ListView routes = AnnotationsFragmentTest.openPage(main, 2, "route");
		routes.getAdapter().getView(0, null, routes).findViewById(IdResources.ANNOTATION_ROW).performClick();
		TextView started = AppDriver.next().findViewById(IdResources.start_time_label);
		assertEquals(new SimpleDateFormat("d.M.yy, HH:mm:ss").format(new Date(1600000000000L)), started.getText().toString());

		assertFalse(AppDriver.start(new Intent(Intent.ACTION_MAIN)).isFinishing());
	}

	/** The names that the places tab lists on the page of that tab (1 places, 2 routes), sorted. */
	private static List<String> listed(MainActivity main, int tab) throws Exception {
		AnnotationAdapter list = (AnnotationAdapter) AnnotationsFragmentTest.openPage(main, tab, tab == 1 ? "place" : "route").getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getAnnotation(i).name);
		}
		Collections.sort(names);
		return names;
	}
}
