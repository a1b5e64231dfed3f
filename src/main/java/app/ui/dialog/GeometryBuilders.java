/*
 * Turns an ordered GeoPoint list into a single-path Polyline or Polygon: the first point starts
 * the path and each later point adds a segment from the previous one. An empty list gives an empty
 * geometry.
 */
package app.ui.dialog;

import geometry.GeoPoint;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;

public abstract class GeometryBuilders {

    public static Polyline buildLineString(ArrayList<GeoPoint> geopoints) {
        Polyline poly_line = new Polyline();
        int i = 0;
        for (GeoPoint p : geopoints) {
            if (i == 0)
                poly_line.startPath(p);
            else
            	poly_line.lineTo(p);
            i++;
        }
        return poly_line;
    }

    public static Polygon buildPolygon(ArrayList<GeoPoint> geopoints) {
        Polygon polygon = new Polygon();
        int i = 0;
        for (GeoPoint p : geopoints) {
            if (i == 0)
                polygon.startPath(p);
            else
                polygon.lineTo(p);
            i++;
        }
        return polygon;
    }

    public static SpatialReference getWgs84() {
        // 4326 is the EPSG code for WGS 84 latitude and longitude.
        return SpatialReference.create(4326);
    }

}
