package app.annotations

/**
 * The kind of bottom sheet that BottomSheetController shows for the current selection or mode.
 * Its name is stored in the sheet's arguments under "type" and read back with valueOf.
 */
enum class BottomSheetType {
    None,
    AnnotationCreate,
    AnnotationInfo,
    SearchFeatureInfo,
    OutdoorFeatureInfo,
    TrackerInfo,
    MapLongPress,
}
