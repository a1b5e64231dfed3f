/*
 * Holds the ids of the layout resources as static int constants, so code can name a layout through
 * this class instead of R.layout. Each value is copied from its R.layout entry, and each Java name
 * is a spelling of its resource name in snake case, camel case or upper case. Renaming or deleting
 * a layout file removes its R entry, so the matching line here stops compiling until it is changed
 * too. The class is abstract and has only static fields, so it is used without an instance.
 */
package app.resources.ids;

import com.melletor.karttaselain.R;

/**
 * Layout resource ids that the code reads, each mirroring its R entry.
 */
public abstract class LayoutResources {
	/**
	 * Fields are sorted by Java name with case ignored, and an underscore comes before letters.
	 * For example activity_groups_listitem comes before activityLayers because '_' sorts before
	 * 'l', and DIALOG_TITLE_LAYOUT comes before dialogEditText for the same reason.
	 */
	public static final int activity_annotation_details = R.layout.activity_annotation_details;
	public static final int activity_group_edit = R.layout.activity_group_edit;
	public static final int activity_groups = R.layout.activity_groups;
	public static final int activity_groups_header = R.layout.activity_groups_header;
	public static final int activity_groups_listitem = R.layout.activity_groups_listitem;
	public static final int activity_import_export = R.layout.activity_import_export;
	/**
	 * Camel-case names map to their resource by putting an underscore before each capital and
	 * lowering it, so activityLayers reads R.layout.activity_layers.
	 */
	public static final int activityLayers = R.layout.activity_layers;
	public static final int activityOffline = R.layout.activity_offline;
	public static final int activitySearch = R.layout.activity_search;
	public static final int activityTrackers = R.layout.activity_trackers;
	public static final int activityUserMapDataCreate = R.layout.activity_user_map_data_create;
	/**
	 * Upper-case names also map to lower-case resources, so ANNOTATION_ITEM_LAYOUT reads
	 * annotation_item_layout. Only the Java spelling differs from the other fields.
	 */
	public static final int ANNOTATION_ITEM_LAYOUT = R.layout.annotation_item_layout;
	public static final int ANNOTATION_LIST_LAYOUT = R.layout.annotation_list_layout;
	public static final int annotationsToolbar = R.layout.annotations_toolbar;
	/**
	 * DIALOG_TITLE_LAYOUT (dialog_title_layout) and dialogTitle (dialog_title) are two separate
	 * layouts with different ids, so one cannot stand in for the other.
	 */
	public static final int DIALOG_TITLE_LAYOUT = R.layout.dialog_title_layout;
	public static final int dialogEditText = R.layout.dialog_edit_text;
	public static final int dialogHeader = R.layout.dialog_header;
	public static final int dialogProgress = R.layout.dialog_progress;
	public static final int dialogTitle = R.layout.dialog_title;
	public static final int featureCategoryItem = R.layout.feature_category_item;
	public static final int featureDialog = R.layout.feature_dialog;
	public static final int featuresHeader = R.layout.features_header;
	public static final int fragment_create_annotation = R.layout.fragment_create_annotation;
	public static final int fragment_group_edit = R.layout.fragment_group_edit;
	public static final int fragmentAnnotations = R.layout.fragment_annotations;
	public static final int fragmentUserMapDataCreate = R.layout.fragment_user_map_data_create;
	public static final int groupDescriptionItem = R.layout.group_description_item;
	public static final int ICON_COLOR_DIALOG_LAYOUT = R.layout.icon_color_dialog_layout;
	public static final int ICON_COLOR_ITEM_LAYOUT = R.layout.icon_color_item_layout;
	public static final int item_group_member = R.layout.item_group_member;
	public static final int itemListFragment = R.layout.item_list_fragment;
	public static final int itemListRow = R.layout.item_list_row;
	/**
	 * layoutAnnotationItem (layout_annotation_item) and ANNOTATION_ITEM_LAYOUT
	 * (annotation_item_layout) are likewise distinct resources.
	 */
	public static final int layoutAnnotationItem = R.layout.layout_annotation_item;
	public static final int layoutCustomTitle = R.layout.layout_custom_title;
	public static final int layoutInputDialog = R.layout.layout_input_dialog;
	public static final int layoutListDialog = R.layout.layout_list_dialog;
	public static final int layoutListItem = R.layout.layout_list_item;
	public static final int layoutSimpleItem = R.layout.layout_simple_item;
	public static final int layoutTwoFieldInput = R.layout.layout_two_field_input;
	public static final int LIST_FOOTER_LAYOUT = R.layout.list_footer_layout;
	public static final int mapDataItem = R.layout.map_data_item;
	public static final int mapInfoDialog = R.layout.map_info_dialog;
	public static final int mapListItem = R.layout.map_list_item;
	public static final int markerTooltip = R.layout.marker_tooltip;
	public static final int messageOverlay = R.layout.message_overlay;
	/**
	 * These two keep the resource's snake-case name, while offlineMapListItem just below uses
	 * camel case for a layout with the same prefix.
	 */
	public static final int offline_map_transfer_dialog = R.layout.offline_map_transfer_dialog;
	public static final int offline_map_transfer_row = R.layout.offline_map_transfer_row;
	public static final int offlineMapListItem = R.layout.offline_map_list_item;
	public static final int searchResultGroup = R.layout.search_result_group;
	public static final int searchResultItem = R.layout.search_result_item;
	public static final int searchResultSeparator = R.layout.search_result_separator;
	public static final int sectionTitleItem = R.layout.section_title_item;
	public static final int titleBarLayout = R.layout.title_bar_layout;
	public static final int trackerCreateFragment = R.layout.tracker_create_fragment;
	public static final int trackerDetailsActivity = R.layout.tracker_details_activity;
	public static final int trackerListItem = R.layout.tracker_list_item;
	public static final int yearPickerLayout = R.layout.year_picker_layout;
}
