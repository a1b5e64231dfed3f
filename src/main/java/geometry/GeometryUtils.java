package geometry;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.ogc.OGCGeometry;

public abstract class GeometryUtils {

    /**
     * exportFlags are those of WktExportFlags; 0 writes the geometry as it is.
     */
    public static String toWkt(Geometry geometry, int exportFlags) {
        try {
            return GeometryEngine.geometryToWkt(geometry, exportFlags);
        } catch (RuntimeException e) {
            throw new WktException(e);
        }
    }

    /**
     * Planar distance in the units of the coordinates; the spatial reference may be null.
     */
    public static double distance(Geometry a, Geometry b, SpatialReference spatialReference) {
        return GeometryEngine.distance(a, b, spatialReference);
    }

    /**
     * Puts the lines of a line geometry in one orientation, in place: each line is turned to start
     * at its end with the smaller x, or the smaller y when the x are equal. Other geometries are
     * left as they are.
     */
    public static void normalize(OGCGeometry geometry) {
        if (!(geometry.getEsriGeometry() instanceof Polyline)) {
            return;
        }
        MultiPath lines = (MultiPath) geometry.getEsriGeometry();
        for (int i = 0; i < lines.getPathCount(); i++) {
            Point first = lines.getPoint(lines.getPathStart(i));
            Point last = lines.getPoint(lines.getPathEnd(i) - 1);
            if (first.getX() > last.getX() || (first.getX() == last.getX() && first.getY() > last.getY())) {
                lines.reversePath(i);
            }
        }
    }
}
