/*
 * The same database is reached through both SyncDatabase and SyncHelper after the application
 * starts. Two places are inserted through SyncDatabase and both are made visible. A nearby query
 * around one point must then return both, nearest first.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.KarttaselainApplication;
import com.melletor.karttaselaincore.sync.SyncHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The application's onCreate makes it SyncHelper's data provider, whose database is SyncDatabase's,
 * opened from the template asset; places written there come back nearest first.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDatabaseTest {

    private static Annotation place(String name, double lat, double lon) {
        Annotation a = new Annotation();
        a.name = name;
        a.type = "place";
        a.location = new LatLng(lat, lon);
        return a;
    }

    @Test
    public void nearbyPlacesComeBackNearestFirst() {
        KarttaselainApplication app = (KarttaselainApplication) RuntimeEnvironment.getApplication();
        SyncDatabase db = SyncDatabase.getInstance(app);
        // The same object shows that SyncHelper reads what SyncDatabase writes.
        assertSame(db.getDatabase(), SyncHelper.getDatabase());

        Annotation far = place("Far", 65.0, 25.5);
        Annotation near = place("Near", 60.2, 24.9);
        db.insertAnnotation(far);
        db.insertAnnotation(near);
        db.setAnnotationsVisible(Arrays.asList(far.id, near.id), true);

        // From 60.17, 24.94, Near lies about 0.04 degrees away and Far about 4.8, so Near must
        // come first.
        List<Annotation> found = db.getNearbyAnnotations(null, null, null, null, null, new LatLng(60.17, 24.94), null, 10L);
        assertEquals(2, found.size());
        assertEquals("Near", found.get(0).name);
        assertEquals(60.2, found.get(0).location.getLatitude(), 1e-6);
        // Far can still be read by its id.
        assertNotNull(db.getAnnotation(far.id, true));
    }
}
