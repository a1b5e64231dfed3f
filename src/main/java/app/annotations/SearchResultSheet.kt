/*
 * Bottom sheet for the search result held by MapOverlayController. createContent reads that
 * result, shows its title, location and optional subtitle, and adds five buttons that all act on
 * the result's position. Centering sets the annotation-creation flag. Closing clears the overlay
 * result and the selection, then removes the sheet. Navigating records the position as the
 * navigated marker and as the target. The last two buttons show a directions confirmation dialog
 * or copy the coordinates. canShowContent is always false.
 */
package app.annotations

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.core.MapSelection
import app.core.SettingsStore
import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.search.SearchResult
import com.melletor.karttaselaincore.utils.MessageDialogFragment
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import app.map.overlay.MapOverlayController
import java.util.Locale

class SearchResultSheet : BottomSheetFragment(true) {

    /**
     * The dialog argument is the position as "latitude,longitude" using Double's default toString,
     * not the fixed six-decimal format used for copying.
     */
    private fun onDirectionsConfirmClick(activity: FragmentActivity?, location: LatLng, view: android.view.View) {
        MessageDialogFragment.showDialogWithOptions(
            activity?.supportFragmentManager,
            "car_directions_confirm",
            "${location.latitude},${location.longitude}",
            null,
            null,
            "Avataan Google Maps -reititys sijaintiin.",
            "Jatka",
            "Peruuta",
            null,
            null,
            false,
            true,
        )
    }

    private fun onCopyCoordinatesClick(context: Context, location: LatLng, view: android.view.View) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
        // 60.1699 and 24.9384 become "60.169900,24.938400".
        val clip = ClipData.newPlainText(context.getString(R.string.share_coordinates_title), "${"%.6f".format(Locale.US, location.latitude)},${"%.6f".format(Locale.US, location.longitude)}")
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, context.getString(R.string.toast_coordinates_copied), Toast.LENGTH_SHORT).show()
    }

    private fun onCenterClick(context: Context, view: android.view.View) {
        SettingsStore.setCreatingAnnotation(context, true)
    }

    /**
     * Clears the overlay's search result before the selection, then removes this sheet with a
     * fragment transaction on the activity rather than through dismiss.
     */
    private fun onCloseClick(
        context: Context,
        activity: FragmentActivity,
        sheet: SearchResultSheet,
        view: android.view.View,
    ) {
        MapOverlayController.setSearchResult(context, null)
        SettingsStore.clearSelectedMarker(context)
        activity.supportFragmentManager.beginTransaction()
            .remove(sheet)
            .commit()
    }

    private fun onRouteToResultClick(
        sheet: SearchResultSheet,
        context: Context,
        location: LatLng,
        result: SearchResult,
        view: android.view.View,
    ) {
        // Dismisses first. The marker is stored from location and the target from result.position,
        // and createContent sets both to the same value.
        sheet.dismiss()
        SettingsStore.setNavigatedMarker(
            context,
            MapSelection.SelectionType.SearchResult,
            "long_press_navigation_id",
            location,
        )
        sheet.setTargetLocation(result.position)
    }

    override fun refreshContent() {
        SettingsStore.clearSelectedMarker(context)
    }

    override fun onKeywordsChanged(keywords: String) { TODO("Not yet implemented") }

    override fun canShowContent() = false

    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        val activity = activity
        val context = requireContext()
        if (activity == null) return

        // With no search result nothing is built, and the sheet is not dismissed.
        val result = MapOverlayController.getSearchResult()
        if (result == null) {
            return
        }

        val location = result.position

                    // An enabled result gets the point title. Otherwise it gets the coordinates
                    // title plus the result name as a text row.
                    if (result.isEnabled())
                        setTitleResource(R.string.bottom_sheet_title_point)
                    else {
                        setTitleResource(R.string.bottom_sheet_title_coordinates)
                        addTextRow(result.name, true)
                    }
                    showLocation(location)
                    // The subtitle row appears only when the subtitle is non-null.
                    result.subtitle?.let { addPlainTextRow(it) }

        addButton(R.string.action_center_on_map, R.drawable.ic_crosshair) { onCenterClick(context, it) }
                addButton(R.string.action_close, R.drawable.ic_close_gray) {
            onCloseClick(context, activity, this, it)
                }
                addButton(R.string.action_navigate_to, R.drawable.baseline_navigation_24) {
            onRouteToResultClick(this, context, location, result, it)
                }
        addButton(R.string.action_open_in_gmaps, R.drawable.baseline_directions_car_24) {
            onDirectionsConfirmClick(activity, location, it)
        }
                    addButton(R.string.action_copy_coordinates, R.drawable.copy_clipboard) {
            onCopyCoordinatesClick(context, location, it)
                    }
    }
}
