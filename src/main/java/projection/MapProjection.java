package projection;

import android.content.Context;
import android.graphics.PointF;

import app.core.MapSource;
import app.core.SettingsStore;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

/**
 * Map pixels of a map in a projected coordinate system such as EPSG:3067. The projection's extent
 * (in projected units, kept in ProjectionExtent's lon/lat slots) is the one tile of zoom 0; each
 * zoom level doubles the pixels across it, as the map view's mapSize does.
 */
public class MapProjection implements IProjectionMath {

    private final SettingsStore.ProjectionExtent extent;
    private final Projection proj4Projection;

    private double minLatitude = Double.MAX_VALUE;
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;
    private double maxLongitude = -Double.MAX_VALUE;

    public MapProjection(SettingsStore.ProjectionInfo projectionInfo, Context context, MapSource mapSource) {
        extent = projectionInfo.extent;
        proj4Projection = new CRSFactory().createFromParameters(projectionInfo.name, projectionInfo.proj4String).getProjection();

        // The geographic bounds are those of the extent's four corners.
        double[][] corners = {
                {extent.minLon, extent.minLat}, {extent.minLon, extent.maxLat},
                {extent.maxLon, extent.minLat}, {extent.maxLon, extent.maxLat}};
        for (double[] corner : corners) {
            ProjCoordinate geographic = proj4Projection.inverseProject(new ProjCoordinate(corner[0], corner[1]), new ProjCoordinate());
            minLatitude = Math.min(minLatitude, geographic.y);
            maxLatitude = Math.max(maxLatitude, geographic.y);
            minLongitude = Math.min(minLongitude, geographic.x);
            maxLongitude = Math.max(maxLongitude, geographic.x);
        }
    }

    public Projection getProj4Projection() {
        return proj4Projection;
    }

    @Override
    public PointF latLongToPixelXY(double latitude, double longitude, float zoom, PointF reuse) {
        PointF point = reuse != null ? reuse : new PointF();
        ProjCoordinate projected = proj4Projection.project(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
        float mapSize = com.mapboxlegacy.mapboxsdk.views.util.Projection.mapSize(zoom);
        // Pixel 0,0 is the extent's north-west corner; y grows southwards.
        point.x = (float) ((projected.x - extent.minLon) / (extent.maxLon - extent.minLon) * mapSize);
        point.y = (float) ((extent.maxLat - projected.y) / (extent.maxLat - extent.minLat) * mapSize);
        return point;
    }

    @Override
    public LatLng pixelXYToLatLong(double x, double y, float zoom) {
        float mapSize = com.mapboxlegacy.mapboxsdk.views.util.Projection.mapSize(zoom);
        double projectedX = extent.minLon + x / mapSize * (extent.maxLon - extent.minLon);
        double projectedY = extent.maxLat - y / mapSize * (extent.maxLat - extent.minLat);
        ProjCoordinate geographic = proj4Projection.inverseProject(new ProjCoordinate(projectedX, projectedY), new ProjCoordinate());
        return new LatLng(geographic.y, geographic.x);
    }

    @Override
    public double getMinLatitude() {
        return minLatitude;
    }

    @Override
    public double getMaxLatitude() {
        return maxLatitude;
    }

    @Override
    public double getMinLongitude() {
        return minLongitude;
    }

    @Override
    public double getMaxLongitude() {
        return maxLongitude;
    }
}
