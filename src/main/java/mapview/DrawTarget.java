package mapview;

/**
 * What the scale bar reads from and drives on the map. The scale is the map's zoom level.
 */
public interface DrawTarget {
	/**
	 * False until the map has a size and a visible area to measure.
	 */
	boolean isReady();

	float getScale();

	void setScale(float scale);

	void zoomIn();

	void zoomOut();

	/**
	 * Ground distance in metres covered by width pixels from screen point (x, y) to the right.
	 */
	float metersAcross(float x, float y, float width);
}
