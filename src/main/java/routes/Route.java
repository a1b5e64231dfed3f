package routes;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.core.geometry.ogc.OGCMultiLineString;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded, planned or stored route: its points in order, or until they are first read, the
 * stored GeoJSON MultiLineString with its point properties ([[[altitude, time, speed], ...]], one
 * array per line). Once read, the points are what the route holds, and edits go to them.
 */
public class Route {
    private static final String TAG = Route.class.getSimpleName();

    private final String id;
    private final String style;
    private List<RoutePoint> points;
    private String geometry;
    private String pointProperties;
    private long timestamp;
    private LatLng endPoint;
    private double speed;

    public Route(String id, String style) {
        this.id = id;
        this.style = style;
        this.points = new ArrayList<>();
    }

    /**
     * The copy gets its own list, so later edits of either route don't reach the other.
     */
    public Route(Route route) {
        this.id = route.id;
        this.style = route.style;
        this.points = route.points != null ? new ArrayList<>(route.points) : null;
        this.geometry = route.geometry;
        this.pointProperties = route.pointProperties;
        this.timestamp = route.timestamp;
        this.endPoint = route.endPoint;
        this.speed = route.speed;
    }

    /**
     * A route shown from a stored line geometry. Its points carry no time.
     */
    public Route(String id, String style, OGCMultiLineString geometry) {
        this.id = id;
        this.style = style;
        this.geometry = geometry.asGeoJson();
    }

    public String getId() {
        return this.id;
    }

    public String getStyle() {
        return this.style;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setPoints(List list, long timestamp) {
        this.points = new ArrayList<RoutePoint>(list);
        this.timestamp = timestamp;
    }

    /**
     * The points are read from these on first use.
     */
    public void setGeometry(String geometry, String pointProperties, long timestamp) {
        this.points = null;
        this.geometry = geometry;
        this.pointProperties = pointProperties;
        this.timestamp = timestamp;
    }

    public List<RoutePoint> getPoints(Context context) {
        if (this.points == null) {
            this.points = readPoints(this.geometry, this.pointProperties);
        }
        return this.points;
    }

    /**
     * Lines of the geometry follow each other in one list. A point without properties gets
     * altitude, time and speed 0. A malformed geometry gives the points read before the fault.
     */
    private static List<RoutePoint> readPoints(String geometry, String pointProperties) {
        List<RoutePoint> list = new ArrayList<>();
        if (geometry == null) {
            return list;
        }
        try {
            JSONArray lines = new JSONObject(geometry).getJSONArray("coordinates");
            JSONArray properties = pointProperties != null ? new JSONArray(pointProperties) : new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                JSONArray line = lines.getJSONArray(i);
                JSONArray lineProperties = properties.optJSONArray(i);
                for (int j = 0; j < line.length(); j++) {
                    // GeoJSON positions are [longitude, latitude]
                    JSONArray position = line.getJSONArray(j);
                    JSONArray pointProperty = lineProperties != null ? lineProperties.optJSONArray(j) : null;
                    double altitude = pointProperty != null ? pointProperty.optDouble(0, 0) : 0;
                    long time = pointProperty != null ? pointProperty.optLong(1, 0) : 0;
                    double speed = pointProperty != null ? pointProperty.optDouble(2, 0) : 0;
                    LatLng latLng = new LatLng(position.getDouble(1), position.getDouble(0), altitude);
                    list.add(new RoutePoint(latLng, time, speed));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to read route geometry: " + e.toString());
        }
        return list;
    }

    public List<LatLng> getCoordinates(Context context) {
        List<LatLng> coordinates = new ArrayList<>();
        for (RoutePoint point : getPoints(context)) {
            coordinates.add(point.getLatLng());
        }
        return coordinates;
    }

    /**
     * The route as a GeoJSON MultiLineString of one line, the end point last when it is set and
     * asked for. A route whose points were never read gives its stored geometry as it is, and a
     * route without points gives null.
     */
    public String toGeometry(Context context, boolean withEndPoint) {
        if (this.points == null) {
            return this.geometry;
        }
        List<LatLng> coordinates = getCoordinates(context);
        if (withEndPoint && this.endPoint != null) {
            coordinates.add(this.endPoint);
        }
        if (coordinates.isEmpty()) {
            return null;
        }
        try {
            JSONArray line = new JSONArray();
            for (LatLng latLng : coordinates) {
                line.put(new JSONArray().put(latLng.getLongitude()).put(latLng.getLatitude()));
            }
            JSONObject json = new JSONObject();
            json.put("type", "MultiLineString");
            json.put("coordinates", new JSONArray().put(line));
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to write route geometry: " + e.toString());
            return null;
        }
    }

    /**
     * The line as drawn on the map, end point included; null for a route without points.
     */
    public OGCMultiLineString loadGeometry(Context context) {
        String geoJson = toGeometry(context, true);
        return geoJson != null ? (OGCMultiLineString) OGCGeometry.fromGeoJson(geoJson) : null;
    }

    /**
     * Metres along the points, and on to the end point when one is set. No points give 0.
     */
    public double getLength(Context context) {
        List<LatLng> coordinates = getCoordinates(context);
        if (this.endPoint != null) {
            coordinates.add(this.endPoint);
        }
        double length = 0;
        float[] results = new float[1];
        for (int i = 1; i < coordinates.size(); i++) {
            LatLng a = coordinates.get(i - 1);
            LatLng b = coordinates.get(i);
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
            length += results[0];
        }
        return length;
    }

    /**
     * The first point's time, or 0 without points.
     */
    public long getStartTime() {
        List<RoutePoint> list = getPoints(null);
        return list.isEmpty() ? 0 : list.get(0).getTime();
    }

    /**
     * From the first point's time to the last one's; 0 with fewer than two points.
     */
    public long getDurationMillis() {
        List<RoutePoint> list = getPoints(null);
        return list.size() < 2 ? 0 : list.get(list.size() - 1).getTime() - list.get(0).getTime();
    }

    public void addPoint(RoutePoint point) {
        getPoints(null).add(point);
    }

    /**
     * False when there is no point at that position.
     */
    public boolean removePoint(int pos) {
        List<RoutePoint> list = getPoints(null);
        if (pos < 0 || pos >= list.size()) {
            return false;
        }
        list.remove(pos);
        return true;
    }

    /**
     * Takes back the last point; false when there is none.
     */
    public boolean undo() {
        return removePoint(getPoints(null).size() - 1);
    }

    /**
     * A route is complete once an end point closes it.
     */
    public boolean isComplete() {
        return this.endPoint != null;
    }

    void setEndPoint(LatLng endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * The latest speed in metres per second while the route is recorded.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
