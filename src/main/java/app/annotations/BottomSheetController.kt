/*
 * Decides which bottom sheet to show from the current map session and the stored selection, then
 * places the matching fragment in the animated sheet container under the tag "bottom_fragment".
 * resolveSelectionType turns that state into a BottomSheetType, and showBottomSheet builds the
 * fragment for it with a "type" argument. Those arguments let a later call compare the new type
 * with the fragment already shown. In creation mode, a selected search result or outdoor feature
 * becomes the default name and location, and that selection is then cleared. The activity layout
 * must contain both containers when the controller is built.
 */
package app.annotations

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.core.MapSelection
import app.core.SettingsStore
import app.features.FeatureDatabase
import app.map.overlay.MapOverlayController
import com.melletor.karttaselain.R
import com.melletor.karttaselain.ui.bottomsheet.AnimatedSheetFragmentContainer
import com.melletor.karttaselaincore.map.MapSessionManager
import com.mapboxlegacy.mapboxsdk.geometry.LatLng

/**
 * Controlador encargado de gestionar y mostrar el [BottomSheetFragment] adecuado
 * según el estado actual de la aplicación o la selección activa en el mapa.
 *
 * Esta clase actúa como un selector que instancia y mantiene el fragmento correspondiente.
 */
class BottomSheetController(val activity: FragmentActivity, private val containerId: Int) {
    /**
     * The lookup is deferred to the first read of mapFragmentContainer, but init reads it, so it
     * resolves during construction.
     */
    private val mapFragmentContainerLazy = lazy {
        return@lazy activity.findViewById<FrameLayout>(R.id.map_fragment_container)
    }

    private val sheetContainer: AnimatedSheetFragmentContainer

    init {
        // The cast throws if the view is missing or is not an AnimatedSheetFragmentContainer.
        sheetContainer = activity.findViewById<View>(containerId) as AnimatedSheetFragmentContainer
        sheetContainer.setMapFragmentContainer(mapFragmentContainer)
    }

    /**
     * The checks run in priority order, so creation mode wins over any selection: while a route is
     * being created with a search result selected, the result is AnnotationCreate, not
     * SearchFeatureInfo.
     */
    private fun resolveSelectionType(activity: FragmentActivity): BottomSheetType {
        val map = MapSessionManager.getCurrentMap()
        if (map == null) {
            return BottomSheetType.None
        }

        if (SettingsStore.isCreatingAnnotation(activity) || SettingsStore.isCreatingRoute(activity)) {
            return BottomSheetType.AnnotationCreate
        }

        val selection = SettingsStore.getSelectedMarker(activity)
        selection?.let {
            val type = it.type
            // Selection types not listed here fall through to None, as does a null selection.
            when (type) {
                MapSelection.SelectionType.Annotation -> return BottomSheetType.AnnotationInfo
                MapSelection.SelectionType.SearchResult -> return BottomSheetType.SearchFeatureInfo
                MapSelection.SelectionType.OutdoorFeature -> return BottomSheetType.OutdoorFeatureInfo
                MapSelection.SelectionType.Tracker -> return BottomSheetType.TrackerInfo
                MapSelection.SelectionType.LongPress -> return BottomSheetType.MapLongPress
                else -> {
                }
            }
        }
        return BottomSheetType.None
    }

    /**
     * The !! makes any read throw when the layout has no map_fragment_container.
     */
    val mapFragmentContainer: FrameLayout
        get() = mapFragmentContainerLazy.value!!

    /**
     * Muestra el [BottomSheetFragment] correspondiente al tipo de selección actual.
     *
     * @param activity Referencia a la Activity para acceder a las preferencias y capas.
     * @return El fragmento instanciado para el tipo de selección actual,
     * o null si no corresponde ninguno.
     */
    fun showBottomSheet(activity: FragmentActivity): Fragment? {
        val fragmentManager = activity.supportFragmentManager
        val selectionType = resolveSelectionType(activity)
        var fragment: Fragment? = null
        val arguments = Bundle()
        // The enum name is stored so a later call can recover the previous fragment's type with
        // valueOf.
        arguments.putString("type", selectionType.name)
        when (selectionType) {
            BottomSheetType.MapLongPress -> {
                fragment = LongPressSheet()
            }

            BottomSheetType.AnnotationCreate -> {
                fragment = NewLocationFragment()
                var defaultAnnotation: String? = null
                var position: LatLng? = null
                // The search result is read from the overlay only when the stored selection
                // carries a SearchResult id.
                val selectedResultId =
                    SettingsStore.getSelectedMarkerId(activity, MapSelection.SelectionType.SearchResult)
                val result = if ((selectedResultId != null)) MapOverlayController.getSearchResult() else null
                if (result != null) {
                    defaultAnnotation = result.name
                    position = result.position
                    // Clearing the overlay result and the selection consumes the search result, so
                    // it seeds only one new annotation.
                    MapOverlayController.setSearchResult(activity, null)
                    SettingsStore.clearSelectedMarker(activity)
                }
                val infoId =
                    SettingsStore.getSelectedMarkerId(activity, MapSelection.SelectionType.OutdoorFeature)
                // When an outdoor feature id is found, its name and position override any values
                // taken from a search result.
                if (infoId != null) {
                    val info = FeatureDatabase.getInstance(activity)
                        .findById(infoId)

                    defaultAnnotation = info.name
                    position = info.latLng
                    SettingsStore.clearSelectedMarker(activity)
                }

                // Each argument is added only when a source supplied it, so without a selection
                // the new-location fragment gets just "type".
                defaultAnnotation?.let { arguments.putSerializable("default_name", it) }
                position?.let { arguments.putParcelable("location", it) }
            }

            BottomSheetType.AnnotationInfo -> {
                fragment = AnnotationDetailsFragment()
            }

            BottomSheetType.SearchFeatureInfo -> {
                fragment = SearchResultSheet()
            }

            BottomSheetType.OutdoorFeatureInfo -> {
                fragment = OutdoorFeatureSheet()
            }

            BottomSheetType.TrackerInfo -> {
                fragment = TrackerInfoFragment()
            }

            // No fragment is created here, so the method returns null. The sheet is only animated
            // out if a tagged fragment exists, and this transaction does not remove that fragment.
            BottomSheetType.None -> {
                if (fragmentManager.findFragmentByTag("bottom_fragment") != null) {
                    sheetContainer.animateOut()
                }
            }
        }

        if (fragment != null) {
            fragment.setArguments(arguments)
            val transaction = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag("bottom_fragment") as BottomSheetFragment?
            if (prev != null) {
                val prevArgs = prev.getArguments()
                val prevTypeStr = prevArgs?.getString("type")
                var prevType: BottomSheetType? = null
                if (prevTypeStr != null) {
                    // valueOf throws IllegalArgumentException if the stored string names no
                    // BottomSheetType.
                    prevType = BottomSheetType.valueOf(prevTypeStr)
                }

                // For the same type, the new fragment is used only when the previous one reports
                // canShowContent(); otherwise the previous fragment is kept and passed to show.
                if (prevType == selectionType) {
                    val shown = prev.canShowContent()

                    if (shown) {
                        transaction.replace(containerId, fragment, "bottom_fragment")
                    } else {
                        transaction.show(prev)
                    }
                } else {
                    // A different type always replaces the previous fragment under the same tag.
                    transaction.replace(containerId, fragment, "bottom_fragment")
                }
            } else {
                transaction.replace(containerId, fragment, "bottom_fragment")
            }

            // commitAllowingStateLoss does not throw after the activity has saved its state.
            // executePendingTransactions then runs the transaction at once, so the fragment is
            // attached before the method returns.
            transaction.commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }

        return fragment
    }
}
