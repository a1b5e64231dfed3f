package app.annotations;

import android.app.Dialog;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.sync.Annotation;
import backend.BackendState;
import app.sync.SyncDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Creating a place: the map's options sheet opens the new-place sheet, whose named and
 * keyworded place, with the icon and colour picked from the customisation's, is saved at the map
 * centre.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLocationFragmentTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void placeIsSavedWithNameKeywordsIconAndColourAtTheMapCentre() throws Exception {
		// The settings sync brings a customisation with annotation icons and colours.
		BackendState.customName = "examplepartner";
		MainActivity main = AppDriver.startMain();
		main.findViewById(R.id.fabInfoButton).performClick();
		AppDriver.idle();
		AppDriver.clickInDialog(main, R.id.add_annotation_button);

		View sheet = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
		fill(sheet, "Laavu", "kota");
		// The map's icon button picks the icon and then the second colour it allows.
		main.findViewById(R.id.fab_customInput).performClick();
		AppDriver.idle();
		pickIconAndColour(main, 1, 1);
		AppDriver.withText(sheet, main.getString(R.string.create_annotation)).performClick();
		AppDriver.idle();

		List<Annotation> places = SyncDatabase.getInstance(main).getAnnotations("place", null, null, null, false, null);
		assertEquals(1, places.size());
		assertEquals("Laavu", places.get(0).name);
		assertTrue(places.get(0).keywords.contains("kota"));
		assertNotNull(SyncDatabase.getInstance(main).getAnnotation(places.get(0).id, true).location);
		assertEquals("1", places.get(0).icon);
		assertEquals("2", places.get(0).color);
	}

	/** In the shown icon and colour picker, clicks the icon row and then the colour row, then OK. */
	public static void pickIconAndColour(FragmentActivity activity, int iconRow, int colourRow) throws Exception {
		Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AnnotationIconAndColorPickerDialogFragment")).getDialog();
		((RecyclerView) picker.findViewById(R.id.icon_recycler)).findViewHolderForAdapterPosition(iconRow).itemView.performClick();
		AppDriver.idle();
		((RecyclerView) picker.findViewById(R.id.color_recycler)).findViewHolderForAdapterPosition(colourRow).itemView.performClick();
		picker.findViewById(android.R.id.button1).performClick();
		AppDriver.idle();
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
