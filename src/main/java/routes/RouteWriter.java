/*
 * Keeps the route being recorded both in memory and in its text file, one
 * "longitude,latitude,0,time,speed" line per point. New locations are appended to the file and
 * added to the in-memory Route. Undo, point removal and replacing the route change the Route first
 * and then rewrite the whole file from it, so the file keeps matching memory.
 */
package routes;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class RouteWriter {
    private static final String TAG = RouteWriter.class.getSimpleName();
    private File file;
    private String routeId;
    private Route route;
    private float lastSpeed;

    /**
     * The route starts with the points already read from the file and a modified timestamp of 0.
     */
    protected RouteWriter(File file, String str, List list) {
        this.file = file;
        this.routeId = str;
        Route route = new Route(str, "route");
        this.route = route;
        route.setPoints(list, 0L);
    }

    private void appendLine(Context context, String line) {
        try {
            // Opened in append mode and closed after each line, so no stream stays open between
            // points; write errors are only printed.
            FileOutputStream out = new FileOutputStream(this.file, true);
            String str = line + System.lineSeparator();
            out.write(str.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Route getRoute() {
        return this.route;
    }

    protected String getRouteId() {
        return this.route.getId();
    }

    public boolean isComplete() {
        return this.route.isComplete();
    }

    protected void rewriteFile(Context context) {
        // The file is rebuilt line by line; an empty route leaves no file, which readRouteFile
        // reads as an empty list.
        if (this.file.exists()) {
            this.file.delete();
        }
        // Each line: longitude,latitude,0,time,speed
        for (RoutePoint routePoint : (List<RoutePoint>) this.route.getPoints(context)) {
            String str = routePoint.getLongitude() + "," + routePoint.getLatitude() + "," + 0 + "," + routePoint.getTime() + "," + routePoint.getSpeed();
            appendLine(context, str);
        }
    }

    protected boolean tryRewrite(Context context) {
        // Nothing is rewritten when the route reports nothing to undo; removePoint below works the
        // same way.
        if (!this.route.undo()) {
            return false;
        }
        rewriteFile(context);
        return true;
    }

    protected boolean tryRemoveAt(Context context, int pos) {
        if (!this.route.removePoint(pos)) {
            return false;
        }
        rewriteFile(context);
        return true;
    }

    public void setRoute(Context context, Route route) {
        // A route with another id is refused, so the file never holds another route's points.
        if (this.routeId.equals(route.getId())) {
            this.route = route;
            rewriteFile(context);
        } else {
            Log.e(RouteWriter.TAG, "Can't set route when ID doesn't match.");
        }
    }

    protected void addLocation(Context context, Location location, double speed) {
        String str = location.getLongitude() + "," + location.getLatitude() + "," + 0 + "," + location.getTime() + "," + location.getSpeed();
        appendLine(context, str);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The first point of the route becomes the annotation's location
        if (this.route.getPoints(context).isEmpty()) {
            Annotation annotation = SyncDatabase.getInstance(context).getAnnotation(this.route.getId(), false);
            annotation.location = latLng;
            SyncDatabase.getInstance(context).updateAnnotation(annotation, true);
            SyncDatabase.getInstance(context).setAnnotationVisible(annotation.id, true);
        }
        this.route.addPoint(new RoutePoint(latLng, location.getTime()));
        // The speed argument goes to the Route, while the file line above stores the location's
        // own speed.
        this.route.setSpeed(speed);
        this.lastSpeed = location.getSpeed();
    }
}
