/*
 * Collects drawable resource ids from the generated R class under the names the rest of the code
 * uses, plus one plain number, defaultPriority, the only member here that is not a resource id.
 * The drawable entries are ids to be loaded as images, for example through
 * ContextCompat.getDrawable. Their int values are assigned by the resource build and carry no
 * meaning in arithmetic or comparison.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Drawable resource ids and default values that the code reads, each mirroring its R entry.
 */
public abstract class DefaultValues {
	public static final int actionBarIndicator = R.drawable.action_bar_indicator;
	public static final int background_rounded = R.drawable.background_rounded;
	/**
	 * CHECKED_ICON and UNCHECKED_ICON are separate entries, as are selectedIcon and
	 * unselectedIcon, so each state's image can be swapped without touching the other.
	 */
	public static final int CHECKED_ICON = R.drawable.checked_icon;
	public static final int collectionIcon = R.drawable.collection_icon;
	public static final int copy_icon = R.drawable.copy_icon;
	/**
	 * Search results without a priority of their own get this one.
	 */
	public static final int defaultPriority = 0;
	/**
	 * From here on every member is an R.drawable id again, so unlike defaultPriority none of them
	 * may be used as a number.
	 */
	public static final int defaultSmallIcon = R.drawable.default_small_icon;
	public static final int delete = R.drawable.delete;
	public static final int directionArrowIcon = R.drawable.direction_arrow_icon;
	public static final int driveIcon = R.drawable.drive_icon;
	public static final int empty_icon = R.drawable.empty_icon;
	public static final int groupFilter = R.drawable.group_filter;
	public static final int groupFilterClear = R.drawable.group_filter_clear;
	public static final int groupIcon = R.drawable.group_icon;
	public static final int ic_annotation_default = R.drawable.ic_annotation_default;
	public static final int ic_cancel = R.drawable.ic_cancel;
	public static final int ic_directions = R.drawable.ic_directions;
	public static final int ic_group_clear = R.drawable.ic_group_clear;
	public static final int ic_group_none = R.drawable.ic_group_none;
	public static final int ic_info = R.drawable.ic_info;
	public static final int ic_save = R.drawable.ic_save;
	public static final int ic_share = R.drawable.ic_share;
	public static final int ICON_DEFAULT = R.drawable.icon_default;
	public static final int ICON_EXTRA = R.drawable.icon_extra;
	public static final int ICON_ROUTE = R.drawable.icon_route;
	public static final int leftIconImage = R.drawable.left_icon_image;
	public static final int locationIcon = R.drawable.location_icon;
	public static final int longPressIconRes = R.drawable.long_press_icon_res;
	/**
	 * markerIcon, pendingMarkerIcon and storageMarkerIcon each point to their own drawable;
	 * AppDimens keeps storageMarkerIconSize apart as well.
	 */
	public static final int markerIcon = R.drawable.marker_icon;
	public static final int navigationIcon = R.drawable.navigation_icon;
	public static final int notificationIcon = R.drawable.notification_icon;
	public static final int numberedIconRes = R.drawable.numbered_icon_res;
	public static final int pendingMarkerIcon = R.drawable.pending_marker_icon;
	/**
	 * The five percent icons appear in alphabetical order (Full, High, Low, Medium, VeryLow), not
	 * in order of level, so their position here says nothing about which percentage each one
	 * shows.
	 */
	public static final int percentIconFull = R.drawable.percent_icon_full;
	public static final int percentIconHigh = R.drawable.percent_icon_high;
	public static final int percentIconLow = R.drawable.percent_icon_low;
	public static final int percentIconMedium = R.drawable.percent_icon_medium;
	public static final int percentIconVeryLow = R.drawable.percent_icon_very_low;
	public static final int PLACEHOLDER_ICON = R.drawable.placeholder_icon;
	public static final int recordingNotificationIcon = R.drawable.recording_notification_icon;
	public static final int rightIconImage = R.drawable.right_icon_image;
	public static final int selectedIcon = R.drawable.selected_icon;
	public static final int startIconRes = R.drawable.start_icon_res;
	public static final int statusIcon = R.drawable.status_icon;
	public static final int storageMarkerIcon = R.drawable.storage_marker_icon;
	/**
	 * Despite its name, tintColor is an R.drawable id, not a colour id from AppColors, so it has
	 * to be loaded as a drawable.
	 */
	public static final int tintColor = R.drawable.tint_color;
	public static final int trackerIcon = R.drawable.tracker_icon;
	public static final int trackerImage = R.drawable.tracker_image;
	public static final int unassignedIcon = R.drawable.unassigned_icon;
	public static final int UNCHECKED_ICON = R.drawable.unchecked_icon;
	public static final int unselectedIcon = R.drawable.unselected_icon;
	public static final int walkIcon = R.drawable.walk_icon;
}
