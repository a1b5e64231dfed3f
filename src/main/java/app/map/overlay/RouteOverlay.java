/*
 * Draws polylines for routes kept by string id, where each route is a list of point lists. Paint,
 * flags and caches for each route sit in parallel maps that addRoute fills and removeRoute clears.
 * On draw, each polyline's points are projected once in place. After any zoom change they are
 * turned into map-pixel line pairs, optionally thinned, and cached with their bounds; draws at the
 * same zoom reuse the cache. Only polylines whose bounds meet the screen are drawn, and the
 * selected route is drawn last.
 */
package app.map.overlay;

import geometry.GeoPoint;
import geometry.GeometryUtils;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.mapboxlegacy.mapboxsdk.overlay.Overlay;
import com.mapboxlegacy.mapboxsdk.views.MapView;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RouteOverlay extends Overlay {

    protected Map timeouts = new HashMap();

    protected Map paints = new HashMap();
    protected Map labels = new HashMap();
    protected Map smoothFlags = new HashMap();
    /**
     * Each value is an ArrayList of polylines, each an ArrayList of PointF whose values draw
     * replaces with projected ones.
     */
    protected Map routes = new HashMap();
    /**
     * For each route, a SparseIntArray counting how many points of each polyline are already
     * projected.
     */
    protected Map pointIndexes = new HashMap();
    /**
     * Per route and polyline index, the cached float array of line endpoints; bounds holds the
     * matching RectF in map pixels.
     */
    protected Map drawnLines = new HashMap();
    /**
     * Zoom level at the last draw of each route; any other zoom rebuilds that route's cached
     * lines.
     */
    protected Map lastZoom = new HashMap();
    protected Map bounds = new HashMap();
    private String selectedRouteId;

    /**
     * Reused output buffers for translated endpoints, so draw allocates no PointF per point.
     */
    private final PointF tmpPointA = new PointF();
    private final PointF tmpPointB = new PointF();
    private boolean simplify;


    public RouteOverlay(boolean simplify) {
        super();
        this.simplify = simplify;
        setOverlayIndex(3);
    }

    public void addRoute(String id, String label, ArrayList route, int color, float width, boolean smooth, Long timeout) {
        // Re-adding an id drops all its caches and clears the selection if it was this route, so
        // select must be called again afterwards.
        removeRoute(id);
        // init paint
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(paint.getStrokeWidth() / 2));

        paints.put(id, paint);
        smoothFlags.put(id, smooth);
        labels.put(id, label);
        routes.put(id, route);
        pointIndexes.put(id, new SparseIntArray());
        drawnLines.put(id, new SparseArray());
        bounds.put(id, new SparseArray());
        timeouts.put(id, timeout);

    }

    public void select(String id) {
        // Ids not yet added are ignored, so call this after addRoute.
        if(routes.containsKey(id)) {
            selectedRouteId = id;
        }
    }

    public void clearSelection(){
        selectedRouteId=null;
    }

    public void removeRoute(String route) {
        routes.remove(route);
        pointIndexes.remove(route);
        drawnLines.remove(route);
        lastZoom.remove(route);
        bounds.remove(route);
        paints.remove(route);
        timeouts.remove(route);
        smoothFlags.remove(route);
        labels.remove(route);
        // route must not be null, since equals is called on it.
        if(route.equals(selectedRouteId)){
            selectedRouteId = null;
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        float zoomLevel = mapView.getZoomLevel(false);

        // Visible screen area of the map
        Projection pj = mapView.getProjection();
        final Rect rect = pj.getScreenRect();
        final RectF visibleViewArea = new RectF(rect.left, rect.top, rect.right, rect.bottom);

        // A copy of the keys, so the selected id can be moved to the end without changing the map.
        ArrayList<String> drawableKeys = new ArrayList<>(routes.keySet());
        // the selected route is drawn last, on top of the others
        if (!TextUtils.isEmpty(selectedRouteId)) {
            drawableKeys.remove(selectedRouteId);
            drawableKeys.add(selectedRouteId);
        }
        for (String key : drawableKeys) {
            Paint paint = (Paint) paints.get(key);
            boolean smooth = (boolean) smoothFlags.get(key);

            RectF bbox = null;

            // get corresponding drawn lines list
            SparseArray keyedInLines = null;

            Float keyedInZoomLevel = null;
            if (lastZoom.containsKey(key)) {
                keyedInZoomLevel = (Float) lastZoom.get(key);
            }
            // lines are rebuilt when the zoom level has changed
            boolean drawFromZero = keyedInZoomLevel == null || keyedInZoomLevel != zoomLevel;

            for (int j = 0; j < ((ArrayList) routes.get(key)).size(); j++) {
                ArrayList route = (ArrayList) ((ArrayList) routes.get(key)).get(j);
                int count = route.size();
                // Fewer than two points give no line to draw.
                if (count < 2) {
                    continue;
                }

                float[] data = null;

                // At an unchanged zoom the cached array is used as is; it is null when the last
                // build produced no lines, and the polyline is then skipped below.
                if (!drawFromZero) {
                    keyedInLines = (SparseArray) drawnLines.get(key);
                    data = (float[]) keyedInLines.get(j);
                } else {
                    // remove cached lines
                    ((SparseArray) drawnLines.get(key)).remove(j);
                    lastZoom.remove(key);

                    // project the points that are not projected yet
                    while (((SparseIntArray) pointIndexes.get(key)).get(j) < count) {
                        // Each point is passed as its own output, so it is overwritten by its
                        // projection; the counter keeps every point projected only once, even
                        // across zoom changes, and starts at 0 because SparseIntArray returns 0
                        // for unseen indexes.
                        PointF tmpPointF = ((PointF) route.get(((SparseIntArray) pointIndexes.get(key)).get(j)));
                        pj.toMapPixelsProjected(tmpPointF.x, tmpPointF.y, tmpPointF);
                        int keyedInPointIndex = ((SparseIntArray) pointIndexes.get(key)).get(j);
                        ((SparseIntArray) pointIndexes.get(key)).put(j, keyedInPointIndex + 1);
                    }

                    ArrayList<ArrayList> segments = new ArrayList<ArrayList>();

                    Float minX = null;
                    Float minY = null;
                    Float maxX = null;
                    Float maxY = null;

                    ArrayList<Float> tmp = new ArrayList<>();
                    // The walk runs from the last point back to the first, with a as the anchor of
                    // the next line pair.
                    PointF a = ((ArrayList<PointF>) ((ArrayList) routes.get(key)).get(j)).get(count - 1);
                    PointF b = null;
                    PointF aPixels = null;

                    for (int i = count - 2; i >= 0; --i) {

                        b = ((ArrayList<PointF>) ((ArrayList) routes.get(key)).get(j)).get(i);

                        // convert to map pixels
                        if (aPixels == null) {
                            // aPixels is set once and then updated by copying, because both
                            // buffers are rewritten by each translation call.
                            aPixels = pj.toMapPixelsTranslated(a, tmpPointA);
                        }
                        PointF bPixels = pj.toMapPixelsTranslated(b, tmpPointB);

                        GeoPoint a_p = new GeoPoint(aPixels.x, aPixels.y);
                        GeoPoint b_p = new GeoPoint(bPixels.x, bPixels.y);

                        double distance = 0;
                        if (simplify || smooth) {
                            distance = GeometryUtils.distance(a_p, b_p, null);
                        }
                        // when simplifying, points closer than half the stroke width are skipped
                        if (!simplify || !(distance < paint.getStrokeWidth() / 2)) {

                            // With stroke width 8, a point 3 px from the anchor is skipped and the
                            // anchor kept, while one 5 px away adds a pair and becomes the anchor.
                            minX = Math.min(aPixels.x, minX != null ? minX : aPixels.x);
                            minX = Math.min(bPixels.x, minX);

                            minY = Math.min(aPixels.y, minY != null ? minY : aPixels.y);
                            minY = Math.min(bPixels.y, minY);

                            maxX = Math.max(aPixels.x, maxX != null ? maxX : aPixels.x);
                            maxX = Math.max(bPixels.x, maxX);

                            maxY = Math.max(aPixels.y, maxY != null ? maxY : aPixels.y);
                            maxY = Math.max(bPixels.y, maxY);

                            // Each kept pair adds x1, y1, x2, y2, the layout Canvas.drawLines
                            // reads as one separate line per four floats.
                            tmp.add(aPixels.x);
                            tmp.add(aPixels.y);
                            tmp.add(bPixels.x);
                            tmp.add(bPixels.y);

                            // Values are copied rather than the object, since bPixels is the
                            // buffer the next translation overwrites.
                            aPixels.x = bPixels.x;
                            aPixels.y = bPixels.y;
                            a = b;
                        }
                    }

                    // At least one pair is needed; with none, data stays null and no cache or
                    // bounds are stored.
                    if (tmp.size() >= 4) {
                        segments.add(tmp);
                    }

                    ArrayList<Float> points = new ArrayList<>();
                    if (segments.size() > 0) {
                        for (ArrayList segment : segments) {
                            if (segment.size() >= 4) {
                                points.addAll(segment);
                            }
                        }

                        data = new float[points.size()];
                        int idx = 0;
                        for (Float f : points) {
                            data[idx] = f;
                            ++idx;
                        }

                        ((SparseArray) drawnLines.get(key)).put(j, data);

                        ((SparseArray) bounds.get(key)).put(j, new RectF(minX, minY, maxX, maxY));
                    }
                }

                // current bounds
                if (!bounds.containsKey(key)) {
                    bbox = null;
                } else {
                    bbox = (RectF) ((SparseArray) bounds.get(key)).get(j);
                }

                if ((data == null) || data.length < 4) {
                    continue;
                }
                // A polyline with no stored bounds skips the screen test and is drawn.
                if ((bbox == null) || RectF.intersects(visibleViewArea, bbox)) {
                    // get current stroke
                    float memory = paint.getStrokeWidth();
                    // update stroke

                    float coef = memory / mapView.getScale();
                    paint.setStrokeWidth(coef);

                    if (canvas != null) {
                        canvas.drawLines(data, 0, data.length, paint);
                    }

                    // restore stroke
                    paint.setStrokeWidth(memory);
                }
            }
            // Stored after all polylines, so the next draw at this zoom reuses the cache.
            lastZoom.put(key, zoomLevel);
        }
    }

    public void setRouteColor(String routeKey, int color) {

        // Unknown ids are ignored, and the new colour applies from the next draw.
        Paint paint = (Paint) paints.get(routeKey);
        if (paint != null) {
            paint.setColor(color);
            paints.put(routeKey, paint);
        }

    }
}
