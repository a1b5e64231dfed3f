package com.melletor.karttaselaincore.annotations;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import annotation.ui.AnnotationsFragmentTest;
import app.annotations.NewLocationFragmentTest;
import app.resources.ids.IdResources;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A place's details, opened from its row on the places tab: an empty name is refused
 * with the screen's message; a new name, a snooze week (a feature that the settings sync turns on),
 * an icon with its first colour and a keyword typed without Enter are saved on leaving; the
 * coordinates are copied to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationDetailsActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void placeIsRenamedSnoozedGivenAnIconAndItsCoordinatesCopied() throws Exception {
		// The settings sync brings a customisation with annotation icons and colours.
		BackendState.customName = "examplepartner";
		Annotation place = AnnotationsFragmentTest.savePlace("Laavu", 60.2, 24.9);
		ListView list = AnnotationsFragmentTest.openPlacesPage(AppDriver.startMain());
		list.getAdapter().getView(0, null, list).findViewById(IdResources.ANNOTATION_ROW).performClick();
		AnnotationDetailsActivity details = AppDriver.next();
		EditText title = details.findViewById(IdResources.title_input);

		title.setText("");
		details.onBackPressed();
		AppDriver.idle();
		assertEquals(details.getString(R.string.invalid_name_message), AppDriver.dialogMessage(details));
		assertEquals("Laavu", SyncDatabase.getInstance(details).getAnnotation(place.id, false).name);
		AppDriver.clickInDialog(details, android.R.id.button1);

		details.findViewById(IdResources.copy_coordinates_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("60.200000, 24.900000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		title.setText("Kota");
		shadowOf(details).clickMenuItem(IdResources.set_snooze);
		AppDriver.idle();
		AppDriver.clickInDialog(details, android.R.id.button1);
		details.findViewById(IdResources.annotation_icon_button).performClick();
		AppDriver.idle();
		NewLocationFragmentTest.pickIconAndColour(details, 1, 0);
		// A keyword typed without Enter is kept too.
		((KeywordCompletitionView) details.findViewById(IdResources.description_input)).setText("sauna");
		details.onBackPressed();
		AppDriver.idle();

		Annotation saved = SyncDatabase.getInstance(details).getAnnotation(place.id, false);
		assertEquals("Kota", saved.name);
		assertNotNull(saved.snoozeUntilTimestamp);
		assertEquals("1", saved.icon);
		assertEquals("1", saved.color);
		assertTrue(saved.keywords, saved.keywords.contains("sauna"));
	}
}
