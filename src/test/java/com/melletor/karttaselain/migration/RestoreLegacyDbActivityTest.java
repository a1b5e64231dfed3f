/*
 * Seeds the old app's preferences with one place, opens the restore screen through AppDriver and
 * taps its button, checking the status text and the button's label before and after the export.
 * The checks after the tap come only once AppDriver.idle has returned.
 */
package com.melletor.karttaselain.migration;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;

import app.ui.dialog.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The restore screen shows the migration page, whose button exports the old app's places
 * and then offers to import them.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreLegacyDbActivityTest {

	@Test
	public void theMigrationPageExportsTheLegacyPlaces() throws Exception {
		// The keys follow the legacy layout that LegacyInstallTest also seeds: the marker ids in
		// mapMarkers, then a title and integer coordinates for each id.
		Screens.app().getSharedPreferences("KarttaselainPrefsFile", 0).edit()
				.putString("mapMarkers", "m1")
				.putString("marker_title_m1", "Kotilaavu")
				.putInt("marker_lat_m1", 60170000)
				.putInt("marker_lon_m1", 24940000)
				.commit();
		RestoreLegacyDbActivity restore = AppDriver.start(new Intent(Screens.app(), RestoreLegacyDbActivity.class));
		TextView status = restore.findViewById(R.id.status_text);
		TextView button = restore.findViewById(R.id.go_button);
		assertEquals(restore.getString(R.string.export_hint), status.getText().toString());

		// Screens.tap first asserts that the button is wholly on screen, so a layout that hides it
		// fails here.
		Screens.tap(button);
		AppDriver.idle();
		// The completed hint is a format string that takes the backup file's path from AppFolders,
		// so the expected text is built the same way.
		assertEquals(String.format(restore.getString(R.string.exporting_completed_hint), AppFolders.getMigrationBackupFile(restore).getPath()), status.getText().toString());
		assertEquals(restore.getString(R.string.import_button), button.getText().toString());
	}
}
