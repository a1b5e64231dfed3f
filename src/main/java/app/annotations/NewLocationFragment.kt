/*
 * Builds the bottom sheet that creates a new map annotation, or starts a route recording, at the
 * current map center. createContent reads route mode from SettingsStore and builds the fields and
 * buttons to match. The create and record buttons fill one shared draft Annotation and pass it to
 * saveMarker, which stores it in SyncDatabase and then broadcasts "marker_added". A local
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView. While it is
 * registered, it follows map moves, picks up icon and colour choices, and on delayed moves starts
 * a reverse-geocoding lookup that runs in a coroutine scope replaced on each lookup.
 */
package app.annotations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.SettingsStore
import routes.RouteRecorder
import app.sync.Annotation
import app.sync.SyncDatabase
import app.ui.dialog.DialogUtils
import app.ui.dialog.LocationPermissions
import annotation.ui.CreateAnnotationFragment
import com.melletor.karttaselain.R
import com.melletor.karttaselain.ui.mapfeedback.CreateHarvestMapFeedbackActivity
import com.melletor.karttaselain.ui.mapfeedback.CreateMapFeedbackActivity
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService
import com.melletor.karttaselaincore.backend.ShareLocationRequest
import com.melletor.karttaselaincore.map.MapInfoDialogFragment
import com.melletor.karttaselaincore.map.MapSessionManager
import com.melletor.karttaselaincore.token.KeywordCompletitionView
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity
import com.melletor.karttaselaincore.utils.MessageDialogFragment
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ui.themed.ThemedActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class NewLocationFragment : BottomSheetFragment(true) {

    /**
     * Created in createContent; its pending text is committed with simulateEnterKey before either
     * the create or the record button reads the form.
     */
    private var keywordView: KeywordCompletitionView? = null
    /**
     * Read once in createContent. It decides the title, the buttons, which field receives a
     * geocoded address, and whether delayed map moves trigger a lookup.
     */
    private var isRoute: Boolean = false
    private var nameField: EditText? = null
    private var noteField: EditText? = null
    /**
     * The note, street and extra fields are only created under the custom-name setting, so
     * elsewhere they stay null and every access goes through ?. or a null check.
     */
    private var streetField: EditText? = null
    private var extraField: EditText? = null

    /**
     * Zero means no icon or colour was chosen, and in that case the create button leaves the
     * draft's existing value untouched.
     */
    private var annotationIcon: Int = 0
    private var annotationColor: Int = 0

    /**
     * One instance is reused across button presses, so fields set by an earlier press stay on the
     * draft.
     */
    private val draft = Annotation()
    /**
     * True when the last geocoding produced a non-empty address. The create button then falls back
     * to the street field's hint when no address was typed.
     */
    private var addressFromMap: Boolean = false
    /**
     * Holds the scope of the latest address lookup so that a newer lookup, or onDestroyView, can
     * cancel it.
     */
    private var lookupScope: CoroutineScope? = null

    /**
     * Rounds to six decimal places: 60.1234567 becomes 60123456.7, rounds to 60123457, and divides
     * back to 60.123457.
     */
    fun roundCoordinate(value: Double): Double {
        return Math.round(value * 1000000.0) / 1000000.0
    }

    fun setAddressFromMap(value: Boolean) {
        addressFromMap = value
    }

    /**
     * The group id is only overwritten when a group is selected; otherwise the draft keeps
     * whatever groupId it already had.
     */
    private fun saveMarker(draft: Annotation, zoom: Boolean) {
        val group = selectedGroup
        if (group != null) {
            draft.groupId = group.id
        }

        // The insert happens before the broadcast, so receivers of "marker_added" can look the
        // annotation up by the id sent with it.
        SyncDatabase.getInstance(context).insertAnnotation(draft)

        val broadCast = Intent("marker_added")
        broadCast.putExtra("id", draft.id)
        // The create button passes true here and the record button passes false.
        broadCast.putExtra("query_snooze", zoom)
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(broadCast)
    }

    // Reverse-geocodes the location and offers the result as the address of the new item
    private fun lookUpAddress(location: LatLng?) {
        // Lookups only run under this custom-name setting; with any other name the method returns
        // without touching a field.
        if ("kymppiremontit" != SettingsStore.getCustomName(context)) {
            return
        }
        if (location == null) {
            return
        }
        // In route mode the result goes into the name field; otherwise it goes into the street
        // field.
        val editText: EditText? = if (isRoute) {
            nameField!!
        } else {
            streetField
        }
        // The hint acts as a placeholder until the lookup finishes and either replaces it or
        // clears it.
        editText?.setHint(getString(R.string.street_pos))

        // Cancelling the previous scope keeps a slower, older lookup from overwriting the result
        // of a newer map position.
        lookupScope?.cancel()
        val scope = CoroutineScope(Dispatchers.Main)
        lookupScope = scope
        // The blocking Geocoder call runs on Dispatchers.Default with up to five results
        // requested. An IOException leaves the list null, which is then handled like an empty
        // result.
        val addressData = scope.async(Dispatchers.Default) {
            val geocoder = Geocoder(requireContext())
            var addresses: List<Address>? = null
            try {
                addresses = geocoder.getFromLocation(location.latitude, location.longitude, 5)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            addresses
        }
        scope.launch {
            try {
                val addresses: List<Address>? = addressData.await()
                // With no results, the placeholder hint is cleared and addressFromMap is reset, so
                // the create button will not use a stale hint as the address.
                if (addresses == null || addresses.size < 1) {
                    editText?.setHint("")
                    setAddressFromMap(false)
                    return@launch
                }
                // The loop ends with an unconditional break, so only the first returned address is
                // ever used.
                for (address in addresses) {
                    // listName[0] is the primary name: thoroughfare plus sub-thoroughfare (for
                    // example "Main St 5"), the bare thoroughfare, or the feature name. It may
                    // also stay empty.
                    val listName = ArrayList<String?>()
                    var streetName: String? = ""
                    if (address.thoroughfare != null) {
                        if (address.subThoroughfare != null) {
                            listName.add(address.thoroughfare + " " + address.subThoroughfare)
                        } else {
                            listName.add(address.thoroughfare)
                        }
                    } else if (address.featureName != null) {
                        listName.add(address.featureName)
                    }

                    if (address.maxAddressLineIndex == 2 && listName.getOrNull(0) != address.getAddressLine(1)) {
                        streetName = address.getAddressLine(1)
                    } else if (address.maxAddressLineIndex == 1 && listName.getOrNull(0) != address.getAddressLine(0)) {
                        streetName = address.getAddressLine(0)
                    } else if (address.postalCode != null) {
                        streetName = address.postalCode
                    }

                    // The sub-admin area is appended when it is neither the primary name nor
                    // already contained in the secondary part. The locality is tried only when the
                    // sub-admin area was not appended, under the same duplicate checks.
                    var subAdminAreaFound = false
                    if (address.subAdminArea != null
                        && listName.getOrNull(0) != address.subAdminArea
                        && !streetName!!.contains(address.subAdminArea!!)) {
                        subAdminAreaFound = true
                        if (streetName!!.isNotEmpty()) {
                            streetName += " "
                        }
                        streetName += address.subAdminArea
                    }
                    if (!subAdminAreaFound) {
                        if (address.locality != null
                            && listName.getOrNull(0) != address.locality
                            && !streetName!!.contains(address.locality!!)) {
                            if (!streetName!!.isEmpty()) {
                                streetName += " "
                            }
                            streetName += address.locality
                        }
                    }
                    // Only a non-empty secondary part becomes listName[1].
                    if (streetName!!.isNotEmpty()) {
                        listName.add(streetName)
                    }

                    // The field is only updated when both the latitude and the longitude of the
                    // result are positive.
                    if (address.latitude > 0 && address.longitude > 0) {
                        val resultName = StringBuilder()
                        if (listName.size > 0) {
                            // A primary name that parses as an integer is skipped, as is "unnamed
                            // road" in any letter case. So ["12", "Town"] yields "Town", and
                            // ["Main St 5", "Town"] yields "Main St 5, Town".
                            try {
                                listName[0]!!.toInt()
                            } catch (e: NumberFormatException) {
                                if (!"unnamed road".equals(listName[0], ignoreCase = true)) {
                                    resultName.append(listName[0])
                                }
                            }
                            if (listName.size > 1) {
                                if (resultName.toString().isNotEmpty()) {
                                    resultName.append(", ")
                                }
                                resultName.append(listName[1])
                            }
                        }
                        // addressFromMap becomes true only when the built text is non-empty.
                        setAddressFromMap(resultName.toString().isNotEmpty())
                        setEditTextValue(editText!!, resultName.toString(), true)
                    }
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * In route mode map moves are ignored here; otherwise the new center is shown.
     */
    private fun updateCenter(location: LatLng) {
        if (!isRoute) {
            showLocation(location)
        }
    }

    /**
     * Refreshing clears the creating-annotation flag.
     */
    override fun refreshContent() {
        SettingsStore.setCreatingAnnotation(context, false)
    }

    override fun onKeywordsChanged(keywords: String?) {
        draft.keywords = keywords
    }

    override fun canShowContent(): Boolean {
        return false
    }

    /**
     * Picks one of four titles, depending on whether a group is selected and whether a route is
     * being created.
     */
    private fun updateToolbarTitle() {
        if (selectedGroup != null) {
            setTitleWithDefaults(getString(if (isRoute) R.string.create_route_for_group_dialog else R.string.create_annotation_icon_for_group_dialog))
        } else {
            setTitleWithDefaults(getString(if (isRoute) R.string.create_route_dialog else R.string.create_annotation_icon_dialog))
        }
    }

    /**
     * Handles three actions. "map_position_changed" must carry a location extra, because the !!
     * throws without one. The delayed variant triggers address lookup only outside route mode.
     * Icon and colour default to 0, meaning no choice.
     */
    private val mapChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "map_position_changed") {
                val location = intent.getParcelableExtra<LatLng>("location")!!
                onMapPositionChanged(this@NewLocationFragment, location)
            } else if (intent.action == "map_position_changed_delayed") {
                if (!isRouteMode(this@NewLocationFragment)) {
                    val location = intent.getParcelableExtra<LatLng>("location")
                    onMapPositionDelayed(this@NewLocationFragment, location)
                }
            } else if (intent.action == "annotation_icon_and_color_selected") {
                setAnnotationIcon(this@NewLocationFragment, intent.getIntExtra("annotation_icon", 0))
                setAnnotationColor(this@NewLocationFragment, intent.getIntExtra("annotation_color", 0))
            }

        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        // When a location argument is present, the map is moved there before the form is built.
        if(requireArguments().getParcelable<LatLng>("location") != null) {
            val location: LatLng? = requireArguments().getParcelable("location")
            MapSessionManager.getCurrentMap().tryMoveTo(location, null)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("map_position_changed")
        intentFilter.addAction("map_position_changed_delayed")
        intentFilter.addAction("annotation_icon_and_color_selected")
        // Registration here is paired with unregistration in onDestroyView, so the receiver only
        // acts while the view exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mapChangeReceiver, intentFilter)
        return super.onCreateView(layoutInflater, viewGroup, bundle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mapChangeReceiver)
        // Cancelling stops a pending lookup from writing into fields of a destroyed view.
        lookupScope?.cancel()
        lookupScope = null
    }

    override fun onDetach() {
        // The keyboard is hidden while the fragment is still attached.
        hideKeyboard()
        super.onDetach()
    }

    override fun createContent(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?) {
        // Must be read before the title and buttons are built, because both depend on it.
        isRoute = SettingsStore.isCreatingRoute(context)

        // The current time, in day.month.two-digit-year, hour:minute form, fills the default
        // annotation or route name.
        val pattern = "dd.MM.yy, HH:mm"
        val simpleDateFormat = SimpleDateFormat(pattern)
        val date = Date()
        val time = simpleDateFormat.format(date)

        updateToolbarTitle()

        if (MapSessionManager.getCurrentMap()?.target != null) {
            updateCenter(MapSessionManager.getCurrentMap().target)
        }
        this.keywordView = createKeywordsRow(null, false)

        // A "default_name" argument replaces the generated timestamp name.
        var nameDefault: String? = getArguments()?.getString("default_name")
        if(nameDefault == null){
            nameDefault = String.format(getString(if (isRoute) R.string.name_route_default else R.string.name_default), time)
        }

        nameField = addInputEditText(R.string.name, nameDefault)

        // Under this custom name, extra fields and group selection are added. If no default share
        // group is stored, the first active group of type "company" becomes the default.
        if ("kymppiremontit" == SettingsStore.getCustomName(context)) {
            noteField = addInputEditText(R.string.note, null)
            streetField = addInputEditText(R.string.street, null)
            extraField = addInputEditText(R.string.extra, null)

            val groups = SyncDatabase.getInstance(context).getGroups(true)
            if (SettingsStore.getDefaultShareGroupId(context) == null) {
                for (group in groups) {
                    if (group.isActive && group.type == "company") {
                        SettingsStore.setDefaultShareGroupId(context, group.id)
                        break
                    }
                }
            }

            setGroups(groups)
        }

        if (!isRoute) {
            addButton(R.string.create_annotation, R.drawable.ic_add_white) {
                DialogUtils.simulateEnterKey(keywordView)

                // An empty name field falls back to its hint; a name that fails isNameValid shows
                // an error dialog and nothing is saved.
                val name = if (TextUtils.isEmpty(nameField?.text.toString())) nameField?.hint.toString() else nameField?.text.toString()
                if (!CreateAnnotationFragment.isNameValid(name)) {
                    MessageDialogFragment.showTextDialog(childFragmentManager, "dialog_info", getString(R.string.error), getString(R.string.ok), null)
                    return@addButton
                }

                draft.name = name

                draft.userId = SettingsStore.getUserId(context)

                // Icon and colour are stored on the draft as decimal strings of the broadcast
                // integers.
                if (annotationIcon != 0) {
                    draft.icon = annotationIcon.toString()
                }
                if (annotationColor != 0) {
                    draft.color = annotationColor.toString()
                }

                if (!TextUtils.isEmpty(noteField?.text)) {
                    draft.description = noteField?.text.toString()
                }
                // A typed street wins. Without one, the street hint is used only when geocoding
                // filled it.
                if (!TextUtils.isEmpty(streetField?.text) || addressFromMap) {
                    if (!TextUtils.isEmpty(streetField?.text)) {
                        draft.address = streetField?.text.toString()
                    } else {
                        draft.address = streetField?.hint.toString()
                    }

                }
                if (!TextUtils.isEmpty(extraField?.text)) {
                    draft.phoneNumber = extraField?.text.toString()
                }

                if (draft.name.length != 0) {
                    // The location is taken from the map target at the moment of the press,
                    // rounded to six decimals, not from the location argument.
                    val latLng = MapSessionManager.getCurrentMap().target
                    draft.location = LatLng(roundCoordinate(latLng.latitude), roundCoordinate(latLng.longitude))
                    saveMarker(draft, true)
                    // Visibility is set after saveMarker, because the row must already be
                    // inserted.
                    SyncDatabase.getInstance(context).setAnnotationVisible(draft.id, true)
                    SettingsStore.setCreatingAnnotation(context, false)
                }
            }
        } else {
            addButton(R.string.start_recording, R.drawable.ic_route_white) {
                DialogUtils.simulateEnterKey(keywordView)

                // An empty route name is replaced with the default route name, using the time the
                // form was built.
                var name = nameField!!.text.toString()
                if (TextUtils.isEmpty(name)) {
                    val nameFormat = getString(R.string.name_route_default)
                    name = String.format(nameFormat, time)
                }
                if (!CreateAnnotationFragment.isNameValid(name)) {
                    MessageDialogFragment.showTextDialog(requireActivity().supportFragmentManager, "dialog_info",
                            getString(R.string.error), getString(R.string.ok), null)
                    return@addButton
                }
                // When requestLocationPermission returns true, this press starts nothing and saves
                // nothing.
                if (LocationPermissions.requestLocationPermission(activity as ThemedActivity)) {
                    return@addButton
                }
                draft.type = "route"
                draft.name = name
                draft.userId = SettingsStore.getUserId(context)

                if (draft.name.length == 0) {
                    return@addButton
                }
                // The recorder receives the draft before it is saved; location tracking is then
                // enabled and the creating-route flag cleared.
                RouteRecorder.getInstance(context).startRecording(draft)
                SettingsStore.setTrackLocationEnabled(activity, true)
                SettingsStore.setCreatingRoute(context, false)
                saveMarker(draft, false)
            }
        }
        // The feedback button is only added when the map had a target while the form was built.
        // The activity opened depends on the current map type id.
        if (MapSessionManager.getCurrentMap()?.target != null) {
            addButton(R.string.send_feedback, R.drawable.ic_feedback_white) {
                val type = SettingsStore.getMapType(context)
                val intent: Intent = if(type.id.contains("mustikka")){
                    Intent(context, CreateHarvestMapFeedbackActivity::class.java)
                }else{
                    Intent(context, CreateMapFeedbackActivity::class.java)
                }
                intent.putExtra("location", MapSessionManager.getCurrentMap()?.target as Parcelable)
                startActivity(intent)
            }
        }
        if (!isRoute) {
            // The share level is the rounded zoom minus 5 for retina tiles, or minus 3 otherwise,
            // clamped at 0. For zoom 12.6 that gives 13, so 8 or 10; zoom 2 gives 0. A map id is
            // sent only for basemaps.
            addButton(R.string.maps_share, R.drawable.ic_share_white) {
                val location = MapSessionManager.getCurrentMap().target
                val mapId = if (SettingsStore.getMapType(context).isBasemap) SettingsStore.getMapType(context).id else null
                val zoom = Math.round(MapSessionManager.getCurrentMap().zoom.toFloat())
                var level = Math.max(if (SettingsStore.getMapType(context).retinaTiles) zoom - 5 else zoom - 3, 0)
                val request = ShareLocationRequest(location, mapId, level, SettingsStore.getMapType(context).freeUse)

                KarttaselainCoreDialogActivity.startProgressDialog(activity, "dialog_share_location_progress", getString(R.string.share_location_progress),
                        null, null)
                KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_share_location", request)
            }
            // With no keywords and an empty name, a long press is simulated at the map center and
            // that point becomes the target. With any input, a cancel-creation confirmation dialog
            // is shown instead.
            addButton(R.string.make_location, R.drawable.ic_location_yellow) {
                val keywords = keywordView?.text
                if (TextUtils.isEmpty(keywords)) {
                    if (TextUtils.isEmpty(nameField?.text)) {
                        MapSessionManager.onLongPress(context)
                        val location = MapSessionManager.getCurrentMap().target

                        setTargetLocation(location)
                    } else {
                        MessageDialogFragment.showTextDialog(childFragmentManager, "dialog_cancel_creation_confirm",
                                getString(R.string.cancel_creating_annotation), getString(R.string.yes), getString(R.string.no))
                    }
                } else {
                    MessageDialogFragment.showTextDialog(childFragmentManager, "dialog_cancel_creation_confirm",
                            getString(R.string.cancel_creating_annotation), getString(R.string.yes), getString(R.string.no))
                }
            }
            addButton(R.string.info, R.drawable.ic_info) {
                MapInfoDialogFragment.show(childFragmentManager)
            }
        }
        if (!isRoute) {
            // After the buttons are built, the preview is shown again, this time at the map center
            // stored in settings.
            showLocation(SettingsStore.getMapCenter(context))
        }
    }

    /**
     * The broadcast receiver goes through these helpers, passing the fragment instance, to reach
     * its private state and methods.
     */
    companion object {

        private fun setAnnotationIcon(fragment: NewLocationFragment, annotationIcon: Int) {
            fragment.annotationIcon = annotationIcon
        }

        private fun setAnnotationColor(fragment: NewLocationFragment, annotationColor: Int) {
            fragment.annotationColor = annotationColor
        }

        private fun onMapPositionChanged(fragment: NewLocationFragment, location: LatLng) {
            fragment.updateCenter(location)
        }

        private fun isRouteMode(fragment: NewLocationFragment): Boolean {
            return fragment.isRoute
        }

        /**
         * The location may be null here, and lookUpAddress then returns without doing anything.
         */
        private fun onMapPositionDelayed(fragment: NewLocationFragment, location: LatLng?) {
            fragment.lookUpAddress(location)
        }
    }
}
