package com.melletor.karttaselain.migration;

import android.app.Application;
import android.content.Context;

import com.melletor.karttaselain.ShadowJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.ui.dialog.AppFolders;

import static org.junit.Assert.assertTrue;

/**
 * The legacy export (issue 6): places kept in the legacy preferences file end up in the GPX file
 * that the migration hands to the GPX import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MigrationExportTest {

	@Test
	public void legacyPlacesAreExportedToGpx() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("KarttaselainPrefsFile", 0).edit()
				.putString("mapMarkers", "m1")
				.putString("marker_title_m1", "Kotilaavu")
				.putInt("marker_lat_m1", 60170000)
				.putInt("marker_lon_m1", 24940000)
				.commit();

		MigrationIntentService.enqueue(context);
		ShadowJobIntentService.idle();

		File gpx = AppFolders.getMigrationBackupFile(context);
		String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		assertTrue(text, text.contains("Kotilaavu") && text.contains("60.17"));
	}
}
