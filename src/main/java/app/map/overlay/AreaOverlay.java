/*
 * Turns a route's multi-line geometry into lists of points and hands them to the inherited
 * addRoute, together with a color chosen by style, a width and a fill flag. Each line part becomes
 * its own point list, so disjoint parts stay separate. updateColors later walks every route the
 * overlay already holds and recolors it: the selected annotation and the recorded route get the
 * selected color, and all others get the color for the style stored in labels. A route must be
 * added through addArea before updateColors can recolor it.
 */
package app.map.overlay;

import com.esri.core.geometry.ogc.OGCLineString;

import com.esri.core.geometry.ogc.OGCMultiLineString;
import com.esri.core.geometry.ogc.OGCPoint;

import routes.Route;

import app.core.MapSelection;
import app.core.SettingsStore;
import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;

import android.content.Context;
import android.graphics.PointF;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AreaOverlay extends RouteOverlay {
    public AreaOverlay(boolean simplify) {
        super(simplify);
        setOverlayIndex(3);
    }

    /**
     * Returns the number of points across all parts; for example, parts of 4 and 6 points return
     * 10. When the route has no geometry, nothing is added and 0 is returned.
     */
    public int addArea(Context context, Route route) {
        ArrayList<List<PointF>> areaPoints = new ArrayList<>();

        int nodes = 0;

        OGCMultiLineString geo = route.loadGeometry(context);
        if (geo != null) {
            for (int i = 0; i < geo.numGeometries(); i ++) {
                // The cast requires every member of the multi-line string to be a line string.
                OGCLineString part = (OGCLineString) geo.geometryN(i);

                nodes += part.numPoints();

                ArrayList<PointF> points = new ArrayList<>();
                for (int j = 0; j < part.numPoints(); j ++) {
                    OGCPoint value = part.pointN(j);
                    points.add(new PointF((float) value.X(), (float) value.Y()));
                }
                areaPoints.add(points);
            }

            int color = ContextCompat.getColor(context, AppColors.defaultAreaColor);
            // Only the "paaura" style sets isFill; the other styles and the default are passed
            // with isFill false.
            boolean isFill = false;
            if ("kuvio".equals(route.getStyle())) {
                color = ContextCompat.getColor(context, AppColors.kuvioColor);
            } else if ("paaura".equals(route.getStyle())) {
                color = ContextCompat.getColor(context, AppColors.paauraColor);
                isFill = true;
            } else if ("sahkolinja".equals(route.getStyle())) {
                color = ContextCompat.getColor(context, AppColors.sahkolinjaColor);
            }

            // The width is the routeWidth dimension in pixels, truncated to an int.
            super.addRoute(route.getId(), route.getStyle(),areaPoints, color, (int) (context.getResources().getDimension(AppDimens.routeWidth)), isFill, route.getTimestamp());
        }

        return nodes;
    }

    public void updateColors(Context context)
    {
        // The selected color takes precedence over the style color for the selected annotation and
        // the recorded route.
        for(String id : (Set<String>) routes.keySet()) {
            if(id.equals(SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation)) || id.equals(SettingsStore.getRecordedRouteLocalId(context)))
                setRouteColor(id, ContextCompat.getColor(context, AppColors.selectedAreaColor));
            else {
                int color = ContextCompat.getColor(context, AppColors.defaultAreaColor);

                // The style comes from labels for the same id; an unknown or missing style keeps
                // the default area color.
                String style = (String) labels.get(id);
                if ("kuvio".equals(style)) {
                    color = ContextCompat.getColor(context, AppColors.kuvioColor);
                } else if ("paaura".equals(style)) {
                    color = ContextCompat.getColor(context, AppColors.paauraColor);
                } else if ("sahkolinja".equals(style)) {
                    color = ContextCompat.getColor(context, AppColors.sahkolinjaColor);
                }

                setRouteColor(id, color);
            }
        }
    }
}
