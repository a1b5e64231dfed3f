package annotation.ui;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.resources.ids.IdResources;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The places tab (issue 9): the saved places are listed on its places page, and the two chosen
 * there are deleted once the confirmation is accepted.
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
		main.findViewById(R.id.main_activity_annotations).performClick();
		AppDriver.idle();
		AnnotationsFragment places = (AnnotationsFragment) main.getSupportFragmentManager().findFragmentByTag("annotationsfragment");
		places.tabLayout.getTabAt(1).select();
		AppDriver.idle();
		for (Fragment page : places.getChildFragmentManager().getFragments()) {
			if (page instanceof AnnotationsListFragment && page.getArguments() != null
					&& "place".equals(page.getArguments().getString("annotation_type"))) {
				return (ListView) page.getView().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError("No places page");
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
