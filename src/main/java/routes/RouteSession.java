package routes;

import android.content.Context;
import android.content.Intent;

import broadcast.LocalBroadcast;
import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import com.melletor.karttaselain.R;
import com.mapboxlegacy.mapboxsdk.api.ILatLng;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Singleton for route planning on the map. The planned route is held here under the id that
 * SettingsStore keeps as the planned route id, and finishing saves it as a route annotation. Each
 * edit first pushes the route on the undo stack and is then announced with a local
 * "route_planning_progress" broadcast.
 */
public class RouteSession {

    private static RouteSession instance;

    private final Context context;
    private final UndoStack undoStack = new UndoStack();
    private Route route;
    private LatLng selectedPoint;

    /**
     * Stores the application context, so the singleton never holds on to an Activity.
     */
    public static RouteSession getInstance(Context context) {
        if (RouteSession.instance == null) {
            RouteSession.instance = new RouteSession(context.getApplicationContext());
        }
        return RouteSession.instance;
    }

    /**
     * The planned route's length, for the status strip.
     */
    public static String getStatusText(Context context) {
        Route route = getInstance(context).getRoute();
        return Annotation.formatLength(context, route != null ? route.getLength(context) : 0);
    }

    private RouteSession(Context context) {
        this.context = context;
    }

    /**
     * Follows the stored planned route id: none drops the route, and another id loads that route.
     * The points of a planning left open when the app stopped were kept only here, so such a
     * route starts again empty.
     */
    public void init() {
        String id = SettingsStore.getPlannedRouteId(this.context);
        if (id == null) {
            this.route = null;
        } else if (this.route == null || !id.equals(this.route.getId())) {
            this.route = RouteRecorderBase.loadRoute(this.context, id);
            this.undoStack.clear();
        }
    }

    /**
     * Null while no route is planned.
     */
    public Route getRoute() {
        init();
        return this.route;
    }

    /**
     * Starts planning a new, empty route. Setting the planned route id is what shows the edit
     * controls.
     */
    public void start() {
        clear();
        this.route = new Route(UUID.randomUUID().toString(), "route");
        SettingsStore.setPlannedRouteId(this.context, this.route.getId());
    }

    /**
     * Drops the planned route unsaved and ends planning.
     */
    public void clear() {
        this.route = null;
        this.selectedPoint = null;
        this.undoStack.clear();
        SettingsStore.setPlannedRouteId(this.context, null);
    }

    /**
     * Like clear, and tells the map that planning is over. Without an id no details are opened.
     */
    public void cancel() {
        clear();
        LocalBroadcast.getInstance(this.context).sendBroadcast(new Intent("route_planning_finished"));
    }

    /**
     * Saves a planned route that has points as a new route annotation, then ends planning.
     */
    public void finishPlanning() {
        Route planned = getRoute();
        if (planned != null && !planned.getPoints(this.context).isEmpty()) {
            Annotation annotation = newRouteAnnotation(this.context, planned.getId());
            annotation.location = planned.getPoints(this.context).get(0).getLatLng();
            annotation.geometry = planned.toGeometry(this.context, true);
            SyncDatabase.getInstance(this.context).insertAnnotation(annotation);
        }
        clear();
    }

    /**
     * Saves the planned route, shows it on the map and starts recording the user's own route, so
     * the plan is followed on the way.
     */
    public void startRoute(Context context) {
        String plannedId = getRoute().getId();
        finishPlanning();
        SyncDatabase.getInstance(context).setAnnotationVisible(plannedId, true);
        RouteRecorder.getInstance(context).startRecording(newRouteAnnotation(context, UUID.randomUUID().toString()));
    }

    /**
     * A route annotation named with the default route name and the current time.
     */
    private static Annotation newRouteAnnotation(Context context, String id) {
        long now = System.currentTimeMillis();
        Annotation annotation = new Annotation(id);
        annotation.type = "route";
        annotation.userId = SettingsStore.getUserId(context);
        // Two-digit day, month and year, then 24-hour time, as in the other default names.
        String time = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date(now));
        annotation.name = String.format(context.getString(R.string.name_route_default), time);
        annotation.createdTimestamp = now;
        annotation.modifiedTimestamp = now;
        return annotation;
    }

    public void addPoint(ILatLng latLng) {
        Route planned = getRoute();
        if (planned != null) {
            LatLng point = new LatLng(latLng.getLatitude(), latLng.getLongitude());
            this.undoStack.push(planned, point);
            planned.addPoint(new RoutePoint(point, 0));
            sendProgressBroadcast();
        }
    }

    /**
     * The point that the next move or delete relates to; undo selects it again.
     */
    public void setSelectedPoint(LatLng point) {
        this.selectedPoint = point;
    }

    /**
     * The index is the point's position in the route, from 0.
     */
    public void deleteRoutePoint(Context context, int index) {
        Route planned = getRoute();
        if (planned != null) {
            this.undoStack.push(planned, this.selectedPoint);
            planned.removePoint(index);
            this.selectedPoint = null;
            sendProgressBroadcast();
        }
    }

    /**
     * The moved point keeps its time. An index outside the route changes nothing.
     */
    public void moveRoutePoint(Context context, int index, LatLng latLng) {
        Route planned = getRoute();
        if (planned != null) {
            List<RoutePoint> points = planned.getPoints(context);
            if (index >= 0 && index < points.size()) {
                this.undoStack.push(planned, this.selectedPoint);
                points.set(index, new RoutePoint(latLng, points.get(index).getTime()));
                this.selectedPoint = latLng;
                sendProgressBroadcast();
            }
        }
    }

    /**
     * Removes every point and the end point, but planning goes on.
     */
    public void clearRoute(Context context) {
        Route planned = getRoute();
        if (planned != null) {
            this.undoStack.push(planned, null);
            planned.getPoints(context).clear();
            planned.setEndPoint(null);
            this.selectedPoint = null;
            sendProgressBroadcast();
        }
    }

    /**
     * The end point closes the route, as the start point does for a loop; null opens it again.
     */
    public void setEndPoint(LatLng endPoint) {
        Route planned = getRoute();
        if (planned != null) {
            this.undoStack.push(planned, endPoint);
            planned.setEndPoint(endPoint);
            sendProgressBroadcast();
        }
    }

    /**
     * Puts back the route as it was before the last edit; false when there is nothing to undo.
     */
    public boolean undo() {
        UndoStack.UndoEntry entry = this.undoStack.pop();
        if (entry == null || this.route == null) {
            return false;
        }
        this.route = entry.route;
        this.selectedPoint = entry.point;
        sendProgressBroadcast();
        return true;
    }

    private void sendProgressBroadcast() {
        LocalBroadcast.getInstance(this.context).sendBroadcast(new Intent("route_planning_progress"));
    }
}
