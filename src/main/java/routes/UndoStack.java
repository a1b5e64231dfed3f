/*
 * Holds undo snapshots: each push stores a route with a point, pop returns the latest entry or
 * null when empty, and clear drops all entries.
 */
package routes;

import android.util.Log;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class UndoStack {
    class UndoEntry {
        Route route;
        LatLng point;

        UndoEntry(Route route, LatLng latLng) {
            this.route = route;
            this.point = latLng;
        }
    }

    List entries = new ArrayList();

    void clear() {
        this.entries = new ArrayList();
    }

    void push(Route route, LatLng latLng) {
        // A new Route built from the given one is stored, not the given object itself.
        this.entries.add(new UndoEntry(new Route(route), latLng));
        Log.d("TEST", "Undo size " + this.entries.size());
    }

    UndoEntry pop() {
        if (this.entries.isEmpty()) {
            return null;
        }
        List list = this.entries;
        return (UndoEntry) list.remove(list.size() - 1);
    }
}
