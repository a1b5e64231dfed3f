/*
 * Adapts the legacy MapView to the map panel interface. Scale reads and writes the view's zoom
 * level, and a horizontal screen span is turned into ground distance through the view's
 * projection.
 */
package app.mappanel;

import com.mapboxlegacy.mapboxsdk.api.ILatLng;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.views.MapView;

/**
 * MapPanelAdapter over the legacy map view: the scale is its zoom level, and distances come from
 * its projection.
 */
public class DefaultMapPanelAdapter implements MapPanelAdapter {
	private final MapView mapView;

	public DefaultMapPanelAdapter(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean isReady() {
		return mapView.getBoundingBox() != null;
	}

	@Override
	public float getScale() {
		return mapView.getZoomLevel();
	}

	@Override
	public void setScale(float scale) {
		mapView.setZoom(scale);
	}

	@Override
	public void zoomIn() {
		mapView.zoomIn();
	}

	@Override
	public void zoomOut() {
		mapView.zoomOut();
	}

	@Override
	public float metersAcross(float x, float y, float width) {
		// Both ends sit on row y, so for x=10 and width=100 it measures from pixel 10 to pixel
		// 110. The ILatLng results are copied into LatLng to reach distanceTo, whose double is
		// narrowed to float.
		ILatLng start = mapView.getProjection().fromPixels(x, y);
		ILatLng end = mapView.getProjection().fromPixels(x + width, y);
		return (float) new LatLng(start.getLatitude(), start.getLongitude())
				.distanceTo(new LatLng(end.getLatitude(), end.getLongitude()));
	}
}
