/*
 * Gathers dimension resource ids from the generated R class under the names the rest of the code
 * uses. Each value is only an id. The size in pixels comes from resolving it through Resources,
 * for example with getDimensionPixelSize, which applies the device's screen density.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Dimension resource ids that the code reads, each mirroring its R entry.
 */
public abstract class AppDimens {
	public static final int annotation_icon_size = R.dimen.annotation_icon_size;
	/**
	 * The three cluster entries are distinct ids, so the marker, the cluster and its label text
	 * can each be resized alone.
	 */
	public static final int clusterMarkerSize = R.dimen.cluster_marker_size;
	public static final int clusterSize = R.dimen.cluster_size;
	public static final int clusterTextSize = R.dimen.cluster_text_size;
	public static final int customMarkerIconSize = R.dimen.custom_marker_icon_size;
	public static final int directionTextSize = R.dimen.direction_text_size;
	public static final int featureMarkerSize = R.dimen.feature_marker_size;
	public static final int ICON_SIZE = R.dimen.icon_size;
	public static final int itemMarkerDimension = R.dimen.item_marker_dimension;
	public static final int markerIconHeight = R.dimen.marker_icon_height;
	public static final int markerIconSize = R.dimen.marker_icon_size;
	public static final int markerSize = R.dimen.marker_size;
	public static final int markerTouchSize = R.dimen.marker_touch_size;
	public static final int numberedIconSize = R.dimen.numbered_icon_size;
	public static final int routeWidth = R.dimen.route_width;
	public static final int selectedCustomMarkerIconSize = R.dimen.selected_custom_marker_icon_size;
	public static final int selectedMarkerIconSize = R.dimen.selected_marker_icon_size;
	public static final int storageMarkerIconSize = R.dimen.storage_marker_icon_size;
}
