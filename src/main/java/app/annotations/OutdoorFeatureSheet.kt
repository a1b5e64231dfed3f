/*
 * Bottom sheet for a selected outdoor feature. createContent takes the feature id from
 * SettingsStore and loads the feature from FeatureDatabase. It then builds the title, name,
 * location, an optional route length and extra text, followed by three action buttons. The id is
 * kept in selectedFeatureId, and canShowContent compares it with the currently stored id to tell
 * whether the selection has moved to another feature.
 */
package app.annotations

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.core.MapSelection
import app.core.SettingsStore
import app.features.Feature2
import app.features.FeatureDatabase
import app.sync.SyncDatabase
import geometry.GeometryUtils
import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.utils.MessageDialogFragment

class OutdoorFeatureSheet : BottomSheetFragment(true) {
    /**
     * Assigned in createContent; as a lateinit property it throws if read before that assignment.
     */
    lateinit var selectedFeatureId: String

    private fun onShowOnMapClick(context: Context, view: android.view.View) {
                SettingsStore.setCreatingAnnotation(context, true)
    }

    /**
     * Dismisses first, then records the feature under its own id with the OutdoorFeature type and
     * sets the sheet's target to the feature's coordinates.
     */
    private fun onNavigateClick(sheet: OutdoorFeatureSheet, context: Context, feature: Feature2, view: android.view.View) {
        sheet.dismiss()
        SettingsStore.setNavigatedMarker(
            context,
            MapSelection.SelectionType.OutdoorFeature,
            feature.id,
            feature.latLng,
        )
        sheet.setTargetLocation(feature.latLng)
    }

    /**
     * Shows a confirmation dialog tagged car_directions_confirm, whose argument is the feature
     * position as "latitude,longitude" in Double's default string form.
     */
    private fun onDirectionsClick(activity: FragmentActivity?, feature: Feature2, view: android.view.View) {
        MessageDialogFragment.showDialogWithOptions(
            activity?.supportFragmentManager,
            "car_directions_confirm",
            "${feature.latLng.latitude},${feature.latLng.longitude}",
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

    override fun refreshContent() {
        SettingsStore.clearSelectedMarker(context)
    }

    override fun onKeywordsChanged(keywords: String) { TODO("Not yet implemented") }

    /**
     * True only when the stored OutdoorFeature id differs from the id this sheet was built for.
     */
    override fun canShowContent() = selectedFeatureId != SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature)

    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        val activity = activity
        val context = requireContext()
        if (activity == null) return

        selectedFeatureId = SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.OutdoorFeature)
        selectedFeatureId?.let {
        val foundFeature = FeatureDatabase.getInstance(context).findById(selectedFeatureId)

            // A feature with geometry is titled as a route, and one without geometry as a
            // waypoint.
            if (foundFeature.hasGeometry())
                setTitle(getString(R.string.bottom_sheet_title_route))
            else
                setTitle(getString(R.string.bottom_sheet_title_waypoint))
            addTextRow(foundFeature.name, true)
            showLocation(foundFeature.latLng)

                    if (foundFeature.hasGeometry()) {
                        // Normalization runs on the feature's geometry before it is serialized and
                        // measured.
                        GeometryUtils.normalize(foundFeature.geometry)
                        // The serialized geometry carries a null "crs" member, which is dropped before measuring
                        val geojson : String = foundFeature.geometry.asGeoJson().replace(",\"crs\":null", "")
                        // SyncDatabase measures the GeoJSON string, and formatLength turns the
                        // result into the displayed value.
                        val length = SyncDatabase.getInstance(context).calculateRouteLength(geojson)
                        addInfoRow(getString(R.string.route_length), formatLength(length))
                    }

            // Extra info is shown only when it is present and non-empty, as its toString text.
            foundFeature.additionalInfo?.takeIf { it.isNotEmpty() }?.let { addPlainTextRow(it.toString()) }

            addButton(R.string.action_center_on_map, R.drawable.ic_crosshair) { onShowOnMapClick(context, it) }
            addButton(R.string.action_navigate_to, R.drawable.baseline_navigation_24) { onNavigateClick(this, context, foundFeature, it) }
            addButton(R.string.action_open_in_gmaps, R.drawable.baseline_directions_car_24) { onDirectionsClick(activity, foundFeature, it) }
        }
    }
}
