package annotation.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.ui.main.MapTabTest;
import com.melletor.karttaselaincore.routes.RouteRecordingServiceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.resources.ids.IdResources;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import routes.RouteRecorder;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The places tab: the saved places are listed on its places page, and the two chosen
 * there are deleted once the confirmation is accepted; a place and a route are deleted on their
 * sheets.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsFragmentTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** Saves a place as the new-place sheet does and returns it. */
	public static Annotation savePlace(String name, double lat, double lon) {
		Annotation place = new Annotation();
		place.name = name;
		place.location = new LatLng(lat, lon);
		SyncDatabase.getInstance(RuntimeEnvironment.getApplication()).insertAnnotation(place);
		return place;
	}

	/** Opens the places tab of the main screen on its places page and returns that page's list. */
	public static ListView openPlacesPage(MainActivity main) throws Exception {
		return openPage(main, 1, "place");
	}

	/** Opens the places tab of the main screen on the page of that tab and type, and returns its list. */
	public static ListView openPage(MainActivity main, int tab, String type) throws Exception {
		main.findViewById(R.id.main_activity_annotations).performClick();
		AppDriver.idle();
		AnnotationsFragment places = (AnnotationsFragment) main.getSupportFragmentManager().findFragmentByTag("annotationsfragment");
		places.tabLayout.getTabAt(tab).select();
		AppDriver.idle();
		for (Fragment page : places.getChildFragmentManager().getFragments()) {
			if (page instanceof AnnotationsListFragment && page.getArguments() != null
					&& type.equals(page.getArguments().getString("annotation_type"))) {
				return (ListView) page.getView().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError("No " + type + " page");
	}

	/** The title and the date shown on that row of the list. */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(IdResources.ANNOTATION_TITLE)).getText() + " "
				+ ((TextView) row.findViewById(IdResources.ANNOTATION_DATE)).getText();
	}

	/** A place made with a long press on the map and a recorded route are dated today, newest first. */
	@Test
	public void newPlaceAndRecordedRouteAreDatedTodayNewestFirst() throws Exception {
		savePlace("Laavu", 60.2, 24.9);
		MainActivity main = AppDriver.startMain();
		Fragment sheet = MapTabTest.longPressOnMap(main);
		AppDriver.withText(sheet.getView(), main.getString(R.string.create_annotation)).performClick();
		AppDriver.idle();
		RouteRecordingServiceTest.recordThreeFixes(main);
		RouteRecorder.getInstance(main).stopRecording();
		AppDriver.idle();

		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		ListView places = openPlacesPage(main);
		assertEquals(2, places.getAdapter().getCount());
		assertTrue(row(places, 0), row(places, 0).contains(today) && !row(places, 0).startsWith("Laavu "));
		assertTrue(row(places, 1), row(places, 1).startsWith("Laavu " + today));
		ListView routes = openPage(main, 2, "route");
		assertTrue(row(routes, 0), row(routes, 0).contains(today));

		// Delete on the sheet that a row's tap opens on the map removes the route, then
		// the place.
		deleteOnSheet(main, routes);
		assertEquals(0, openPage(main, 2, "route").getAdapter().getCount());
		deleteOnSheet(main, openPlacesPage(main));
		assertEquals(1, openPlacesPage(main).getAdapter().getCount());
	}

	/** Taps the list's first row, which opens its sheet on the map, and confirms the sheet's Delete. */
	private static void deleteOnSheet(MainActivity main, ListView list) throws Exception {
		list.performItemClick(null, 0, 0);
		AppDriver.idle();
		Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment");
		AppDriver.withText(sheet.getView(), main.getString(R.string.delete)).performClick();
		Screens.press(main, "dialog_delete_annotation_confirm", DialogInterface.BUTTON_POSITIVE);
	}

	/** Places made by a user who is not subscribed are listed under the notice that they are not synced. */
	@Test
	public void unsyncedPlacesAreListedUnderTheSyncNotice() throws Exception {
		savePlace("Laavu", 60.2, 24.9);
		MainActivity main = AppDriver.startMain();
		ListView list = openPlacesPage(main);

		assertTrue(Screens.onScreen(main.findViewById(IdResources.syncRestrictedNotice)));
		// The list lays out the rows that fit in its height.
		TextView title = list.getChildAt(0).findViewById(IdResources.ANNOTATION_TITLE);
		assertEquals("Laavu", title.getText().toString());
		assertTrue(title.isShown() && title.getHeight() > 0);
	}

	@Test
	public void chosenPlacesAreListedAndDeleted() throws Exception {
		savePlace("Laavu", 60.2, 24.9);
		savePlace("Kota", 60.3, 24.8);
		MainActivity main = AppDriver.startMain();
		ListView list = openPlacesPage(main);
		assertEquals(2, list.getAdapter().getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.performItemClick(null, 1, 1);
		shadowOf(main).clickMenuItem(IdResources.actionDelete);
		AppDriver.idle();
		AppDriver.clickInDialog(AppDriver.next(), android.R.id.button1);

		assertEquals(0, SyncDatabase.getInstance(main).getAnnotations("place", null, null, null, false, null).size());
	}
}
