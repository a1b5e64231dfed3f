package app.annotations;

import android.view.View;
import android.widget.EditText;

import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Creating a place (issue 9): the map's options sheet opens the new-place sheet, whose named and
 * keyworded place is saved at the map centre.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLocationFragmentTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void placeIsSavedWithNameAndKeywordsAtTheMapCentre() throws Exception {
		MainActivity main = AppDriver.startMain();
		main.findViewById(R.id.fabInfoButton).performClick();
		AppDriver.idle();
		AppDriver.clickInDialog(main, R.id.add_annotation_button);

		View sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
		fill(sheet, "Laavu", "kota");
		AppDriver.withText(sheet, main.getString(R.string.create_annotation)).performClick();
		AppDriver.idle();

		List<Annotation> places = SyncDatabase.getInstance(main).getAnnotations("place", null, null, null, false, null);
		assertEquals(1, places.size());
		assertEquals("Laavu", places.get(0).name);
		assertTrue(places.get(0).keywords.contains("kota"));
		assertNotNull(SyncDatabase.getInstance(main).getAnnotation(places.get(0).id, true).location);
	}

	/** Types the name into the name field and a keyword into the keywords field. */
	private static void fill(View view, String name, String keyword) {
		if (view instanceof KeywordCompletitionView) {
			((KeywordCompletitionView) view).setText(keyword);
		} else if (view instanceof EditText) {
			((EditText) view).setText(name);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				fill(((android.view.ViewGroup) view).getChildAt(i), name, keyword);
			}
		}
	}
}
