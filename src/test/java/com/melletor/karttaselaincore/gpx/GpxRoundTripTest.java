/*
 * Two Robolectric tests run GpxFileImporter on real files in the app's cache dir. The first writes
 * a place and a two-point route with GpxWriter, imports the file and reads both items back from
 * SyncDatabase by the ids the listener reported. The first id is taken as the place and the second
 * as the route, so the test relies on the importer reporting items in file order. The second
 * writes two bare waypoints by hand, cancels from the progress callback and checks that the file
 * is still on disk.
 */
package com.melletor.karttaselaincore.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import gpxformat.GpxWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A place and a route written by GpxWriter come back from GpxFileImporter as annotations in the
 * sync database.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxRoundTripTest {

    @Test
    public void placeAndRouteSurviveExportAndImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "trip.gpx");
        GpxWriter gpx = new GpxWriter(file);
        // The writer calls follow the file's nesting: start, the place, a route opened by
        // writeRoute with its points and closed by endRoute, then finish.
        gpx.start();
        gpx.writePlace("Hut", 61.5, 23.75, true, Arrays.asList("huts"), 1600000000000L);
        gpx.writeRoute("Loop", true, null, 1600000000000L);
        gpx.writeRoutePoint(61.5, 23.75, null, null);
        gpx.writeRoutePoint(61.51, 23.77, null, null);
        gpx.endRoute();
        gpx.finish();

        final List<String> ids = new ArrayList<>();
        // The assertions that follow rely on importGpx having finished, and having called the
        // listener, by the time it returns.
        GpxFileImporter.importGpx(context, new FileInputStream(file), file, null, new GpxFileImporter.ImportListener() {
            @Override
            public void onProgress(String filePath, int placesImported, int routesImported) {
            }

            @Override
            public void onItemImported(String annotationId) {
                ids.add(annotationId);
            }
        });

        // One place and one route: the route's two points do not count as items of their own.
        assertEquals(2, ids.size());
        SyncDatabase db = SyncDatabase.getInstance(context);
        Annotation place = db.getAnnotation(ids.get(0), true);
        assertEquals("Hut", place.name);
        assertTrue(place.isPlace());
        assertEquals(61.5, place.location.getLatitude(), 1e-6);
        assertEquals(Arrays.asList("huts"), place.getKeywords());
        assertEquals(1600000000000L, place.createdTimestamp);
        Annotation route = db.getAnnotation(ids.get(1), true);
        assertEquals("Loop", route.name);
        assertTrue(route.isRoute());
        // The route's geometry is looked up apart from its annotation, by the annotation's id.
        assertNotNull(db.getRouteWkb(route.id));
    }

    @Test
    public void cancelledImportLeavesTheFileToImportAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "places.gpx");
        // A minimal file of two waypoints with no header attributes, so progress is reported at
        // least once before the end.
        Files.write(file.toPath(), ("<gpx><wpt lat=\"61.5\" lon=\"23.75\"><name>Hut</name></wpt>"
                + "<wpt lat=\"61.6\" lon=\"23.8\"><name>Lean-to</name></wpt></gpx>").getBytes(StandardCharsets.UTF_8));

        GpxFileImporter.importGpx(context, new FileInputStream(file), file, null, new GpxFileImporter.ImportListener() {
            @Override
            public void onProgress(String filePath, int placesImported, int routesImported) {
                // Cancelling from inside the callback stops the import that is still running.
                GpxFileImporter.cancel();
            }

            @Override
            public void onItemImported(String annotationId) {
            }
        });

        // The cancel comes after the first place, so the second is still to import.
        assertTrue(file.exists());
    }
}
