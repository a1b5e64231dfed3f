/*
 * Exports two saved places from the places tab's import/export screen to one cache file, imports
 * that file back and checks that the place count doubles with both copies of one name present.
 * Each file choice is answered by handing the activity a result for the document picker it
 * started. A last export is answered and the state saved before the looper runs, and the buttons
 * must still be visible afterwards.
 */
package com.melletor.karttaselaincore.annotations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melletor.karttaselain.AppDriver;
import org.robolectric.RobolectricTestRunner;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import annotation.ui.AnnotationsFragmentTest;
import app.resources.ids.IdResources;
import app.sync.SyncDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * GPX export and import, from the places tab's menu: the places are written to the file
 * the user creates, and that file read back adds them again as new items.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/** Clicks the button, then answers the document picker it opens with the file. */
	private static void pick(ImportExportActivity screen, int button, File file) throws Exception {
		screen.findViewById(button).performClick();
		// The picker is the last activity started for result; answering it with RESULT_OK and the
		// file's Uri plays the user's choice of file.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Idles so the export or import that the result starts finishes and its dialog is shown.
		AppDriver.idle();
	}

	@Test
	public void exportedPlacesAreImportedBackAsNewItems() throws Exception {
		AnnotationsFragmentTest.savePlace("Laavu", 60.2, 24.9);
		AnnotationsFragmentTest.savePlace("Kota", 60.3, 24.8);
		MainActivity main = AppDriver.startMain();
		AnnotationsFragmentTest.openPlacesPage(main);
		shadowOf(main).clickMenuItem(IdResources.actionImportExport);
		AppDriver.idle();
		ImportExportActivity screen = AppDriver.next();
		// The same cache file is written by the export and then read by the import.
		File file = new File(main.getCacheDir(), "places.gpx");

		pick(screen, R.id.export_all_annotations_and_routes_button_id, file);
		assertEquals(screen.getString(R.string.export_succeeded), AppDriver.dialogMessage(screen));
		AppDriver.clickInDialog(screen, android.R.id.button1);

		pick(screen, R.id.import_annotations_button, file);
		assertEquals(screen.getString(R.string.import_succeeded), AppDriver.dialogMessage(screen));
		// Two saved places plus two imported ones give 4; finding 2 named Kota shows the import
		// added new items instead of replacing the old ones.
		assertEquals(4, SyncDatabase.getInstance(main).getAnnotations("place", null, null, null, false, null).size());
		assertEquals(2, SyncDatabase.getInstance(main).getAnnotations("place", null, "Kota", null, false, null).size());
		AppDriver.clickInDialog(screen, android.R.id.button1);

		// An export that ends while the app is in the background brings the buttons back.
		screen.findViewById(R.id.export_all_annotations_and_routes_button_id).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Saving instance state before idling puts the activity in the state it has when
		// backgrounded while the export completes.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, new Bundle());
		AppDriver.idle();
		assertEquals(View.VISIBLE, screen.findViewById(IdResources.export_import_buttons).getVisibility());
	}
}
