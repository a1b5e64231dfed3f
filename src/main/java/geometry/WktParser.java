package geometry;

import com.esri.core.geometry.ogc.OGCGeometry;

public abstract class WktParser {

    /**
     * Text that is not WKT throws IllegalArgumentException.
     */
    public static OGCGeometry parse(String wkt) {
        return OGCGeometry.fromText(wkt);
    }
}
