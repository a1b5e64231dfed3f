/*
 * Bottom sheet for a point picked by long-pressing the map. createContent reads the selected
 * marker from SettingsStore, shows its location and adds three buttons, and each button handler
 * captures that location. Centering moves the map to the point. Navigating records the point as
 * the navigated marker and as the sheet's target, then dismisses the sheet. The info button opens
 * a dialog in the sheet's child fragment manager.
 */
package app.annotations

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.core.MapSelection
import app.core.SettingsStore
import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.map.MapInfoDialogFragment
import com.melletor.karttaselaincore.map.MapSessionManager
import com.mapboxlegacy.mapboxsdk.geometry.LatLng

class LongPressSheet : BottomSheetFragment(true) {

    /**
     * Clears the selection first, then moves the current map with a null second argument and sets
     * the annotation-creation flag.
     */
    private fun onCenterMapClick(context: Context, location: LatLng, view: android.view.View) {
                    SettingsStore.clearSelectedMarker(context)
        MapSessionManager.getCurrentMap().tryMoveTo(location, null)
                    SettingsStore.setCreatingAnnotation(context, true)
    }

    /**
     * Records the point under the fixed id long_press_navigation_id with the LongPress type, then
     * sets the target and closes the sheet.
     */
    private fun onNavigateClick(context: Context, location: LatLng, sheet: LongPressSheet, view: android.view.View) {
        SettingsStore.setNavigatedMarker(
            context,
            MapSelection.SelectionType.LongPress,
            "long_press_navigation_id",
            location,
        )
        sheet.setTargetLocation(location)
        sheet.dismiss()
    }

    private fun onShowInfoClick(sheet: LongPressSheet, view: android.view.View) {
        MapInfoDialogFragment.show(sheet.childFragmentManager)
    }

    override fun refreshContent() {
        SettingsStore.clearSelectedMarker(context)
    }

    override fun onKeywordsChanged(keywords: String) {}

    override fun canShowContent(): Boolean = true

    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        val activity = activity
        val context = requireContext()
        if (activity == null) return

        // With no selected marker there is nothing to show, so the sheet dismisses itself instead
        // of building rows.
        val marker = SettingsStore.getSelectedMarker(context)
        if (marker == null) {
            dismiss()
            return
        }

        val location = marker.location

        setTitle(getString(R.string.bottom_sheet_title_map_point), hasIcon = false)
        showLocation(location)

        addButton(R.string.action_center_on_map, R.drawable.ic_crosshair) { onCenterMapClick(context, location, it) }
        addButton(R.string.action_navigate_to, R.drawable.baseline_navigation_24) { onNavigateClick(context, location, this, it) }
        addButton(R.string.action_show_info, R.drawable.ic_info) { onShowInfoClick(this, it) }
    }
}
