/*
 * Loads, records and finalizes routes that are kept as per-route text files beside their
 * sync-database annotations. While a route records, a RouteWriter appends each location, and
 * readers rebuild the route from that file because the annotation has no geometry yet. Saving
 * encodes the points as geometry and point properties in the annotation and then deletes the
 * file's folder. The protected writer is shared with RouteRecorder, which creates and clears it
 * around the recording service, and the subclass decides how progress is broadcast.
 */
package routes;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.ui.dialog.AppFolders;
import app.core.SettingsStore;
import app.util.Checks;

import com.melletor.karttaselaincore.sync.SyncHelper;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class RouteRecorderBase {

    private static final String TAG = RouteRecorder.class.getSimpleName();

    private static LruCache cache = new LruCache(1000);

    protected RouteWriter writer;
    protected Context context;

    protected RouteRecorderBase(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty route of type "route" when no annotation exists, a rebuilt route when the
     * annotation is a route, and null for any other annotation type.
     */
    public static Route loadRoute(Context context, String id) {
        Annotation annotation = SyncDatabase.getInstance(context).getAnnotation(id, true);
        if (annotation == null) {
            return new Route(id, "route");
        }
        if (annotation.isRoute()) {
            Route route = routeFromRecord(context, annotation);
            return route;
        }
        return null;
    }

    public static Route routeFromRecord(Context context, Annotation annotation) {
        if (annotation == null) {
            return null;
        }
        Route result = new Route(annotation.id, annotation.type);
        // A route still being recorded has no geometry yet; read it from the route file
        if (annotation.geometry == null && annotation.id.equals(SettingsStore.getRecordedRouteLocalId(context))) {
            List list = readRouteFile(routeFile(context, annotation.id));
            result.setPoints(list, annotation.modifiedTimestamp);
        } else {
            result.setGeometry(annotation.geometry, annotation.geometryPointProperties, annotation.modifiedTimestamp);
        }
        return result;
    }

    protected static File routeFile(Context context, String str) {
        // The file sits in the annotation's own folder as "<id>.route", so deleting that folder
        // after saving removes it.
        return new File(AppFolders.getAnnotationsDir(context, str), str + ".route");
    }

    protected static List readRouteFile(File file) {
        List<RoutePoint> list = new ArrayList();
        // A missing file gives an empty list, as for a route that has recorded no point yet.
        if (!file.exists()) {
            return list;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // Each line: longitude,latitude,0,time,speed
                String[] split = line.split(",");
                // Lines with fewer than four fields are skipped and the speed field is not read.
                // Example: "24.9,60.1,0,1000,2.5" gives a point at latitude 60.1, longitude 24.9,
                // time 1000.
                if (split.length >= 4) {
                    RoutePoint routePoint = new RoutePoint(new LatLng(Double.valueOf(split[1]).doubleValue(), Double.valueOf(split[0]).doubleValue()), Long.valueOf(split[3]).longValue());
                    list.add(routePoint);
                }
            }
        } catch (FileNotFoundException e) {
            // On a read error the points read so far are returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void discardSet(Set set) {
    }

    public Route getRoute() {
        return this.writer != null ? this.writer.getRoute() : null;
    }

    /**
     * Reuses an existing writer whatever its id; otherwise seeds a new one with the points already
     * in the file, so a resumed recording continues. Always returns true.
     */
    protected boolean ensureWriter(String id) {
        if (this.writer == null) {
            File file = routeFile(this.context, id);
            writer = new RouteWriter(file, id, readRouteFile(file));
        }
        return true;
    }

    public void recordLocation(String id, Location location, float speed) {
        if (this.writer == null) {
            if (!ensureWriter(id)) {
                return;
            }
        }
        // The writer may have been created for another route, so its id is compared with the id
        // this location belongs to.
        Checks.checkEqual(this.writer.getRouteId(), id);
        this.writer.addLocation(context, location, speed);
        // Each location sends a progress broadcast with a map update request and the new position.
        sendProgressBroadcast(this.context, this.writer.getRouteId(), true, new LatLng(location));
    }

    abstract void sendProgressBroadcast(Context context, String str, boolean mapUpdateNeeded, LatLng latLng);

    protected boolean saveRouteToDb(String id) {
        if (id != null) {
            // When called from stopRecording the id is still the stored recorded id, so loadRoute
            // rebuilds the points from the route file.
            Route route = loadRoute(this.context, id);
            List<RoutePoint> points = route.getPoints(this.context);
            if (points != null) {
                try {
                    // The point properties become one array holding an [altitude, time, speed]
                    // array per point; two points give [[[a1,t1,s1],[a2,t2,s2]]].
                    JSONArray geometryArray = new JSONArray();
                    JSONArray positions = new JSONArray();
                    for (RoutePoint rp : points) {
                        JSONArray lonLat = new JSONArray()
                                .put(rp.getLongitude())
                                .put(rp.getLatitude());
                        // Per-point properties: altitude, time, speed
                        JSONArray timestamps = new JSONArray();
                        timestamps.put(rp.getAltitude())
                                .put(rp.getTime())
                                .put(rp.getSpeed());
                        positions.put(timestamps);
                    }
                    geometryArray.put(positions);
                    Annotation annotation = SyncDatabase.getInstance(this.context).getAnnotation(id, true);
                    if (annotation != null) {
                        annotation.geometryPointProperties = geometryArray.toString();
                        annotation.geometry = route.toGeometry(this.context, false);
                        if (SyncDatabase.getInstance(this.context).updateAnnotation(annotation, false)) {
                            // After a successful update, routes reported as missing geometry since
                            // this route's creation time get the same geometry, point properties
                            // and location.
                            List<String> missingGeometryIds = SyncDatabase.getInstance(this.context).getRouteIdsMissingGeometry(annotation.createdTimestamp);
                            for (String routeId : missingGeometryIds) {
                                Annotation wantedAnnotation = SyncDatabase.getInstance(this.context).getAnnotation(routeId, false);
                                wantedAnnotation.geometryPointProperties = annotation.geometryPointProperties;
                                wantedAnnotation.geometry = annotation.geometry;
                                wantedAnnotation.location = annotation.location;
                                SyncDatabase.getInstance(this.context).updateAnnotation(wantedAnnotation, false);
                            }
                            Log.d(TAG, "Finished shared routes: " + TextUtils.join(", ", missingGeometryIds));
                            SyncHelper.requestFullSync(this.context);
                            // The route file is deleted only once the database holds the geometry;
                            // a failed update leaves it in place.
                            File annotationsDir = AppFolders.getAnnotationsDir(this.context, id);
                            if (annotationsDir.exists()) {
                                AppFolders.deleteRecursively(annotationsDir);
                            }
                            SyncHelper.requestFullSync(this.context);
                            return true;
                        }
                        Log.e(TAG, "Failed to write finished route to DB.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null id, null points, a missing annotation, a failed update or a JSON
        // error.
        Log.e(TAG, "Route write to DB failed.");
        return false;
    }

}
