package app.features;

import android.graphics.PointF;
import android.text.TextUtils;

import app.map2.MapIconRegistry;

import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.core.geometry.ogc.OGCLineString;
import com.esri.core.geometry.ogc.OGCMultiLineString;
import com.esri.core.geometry.ogc.OGCPoint;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Map;

/**
 * A row of the features database: an outdoor place or route from a map data provider.
 * providerTypeCode is the provider's code for its kind; geometry is the route line in degrees, or
 * null for a point.
 */
public class Feature2 implements CoordinateUtils.Clusterable {
    public String id;
    public String type;
    public String name;
    public String typeName;
    public String additionalInfo;
    public int providerTypeCode;
    public double latitude;
    public double longitude;
    /**
     * Distance from the search point, filled by FeatureDatabase.searchByName.
     */
    public double distance;
    public OGCGeometry geometry;

    /**
     * The leading digit of the provider type code; 0 when the row has no code.
     */
    public int getFeatureClass() {
        int code = Math.abs(providerTypeCode);
        while (code >= 10) {
            code /= 10;
        }
        return code;
    }

    /**
     * Search results rank by feature class.
     */
    public int getPriority() {
        return getFeatureClass();
    }

    public boolean isRoutable() {
        return "route".equals(type);
    }

    public boolean hasGeometry() {
        return geometry != null;
    }

    /**
     * Two features are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Feature2 && TextUtils.equals(id, ((Feature2) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * The kind's name, which the feature list (DialogUtils.showOutdoorFeatureList) shows above the
     * feature's own name.
     */
    @Override
    public String toString() {
        return typeName;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * The map icon of the provider type, or the plain location icon for a code without one.
     */
    public int getIconResId() {
        Map<String, Integer> icons = MapIconRegistry.INSTANCE.getIconImages();
        Integer resId = icons.get(String.valueOf(providerTypeCode));
        return resId != null ? resId : icons.get("location_icon");
    }

    /**
     * Each line of the route geometry as a list of points, x the longitude and y the latitude, the
     * form RouteOverlay.addRoute draws. Empty when there is no line geometry.
     */
    public ArrayList getRoute() {
        ArrayList<ArrayList<PointF>> parts = new ArrayList<>();
        if (geometry instanceof OGCMultiLineString) {
            OGCMultiLineString lines = (OGCMultiLineString) geometry;
            for (int i = 0; i < lines.numGeometries(); i++) {
                OGCLineString line = (OGCLineString) lines.geometryN(i);
                ArrayList<PointF> points = new ArrayList<>();
                for (int j = 0; j < line.numPoints(); j++) {
                    OGCPoint point = line.pointN(j);
                    points.add(new PointF((float) point.X(), (float) point.Y()));
                }
                parts.add(points);
            }
        }
        return parts;
    }
}
