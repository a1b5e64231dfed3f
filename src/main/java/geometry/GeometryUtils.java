package geometry;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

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
}
