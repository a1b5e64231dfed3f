/*
 * Shows a bottom sheet for the annotation or recorded route that is currently selected on the map.
 * From it the user can open a full details screen, center the map on the item, hide it, get
 * driving directions, or delete it (or stop recording it). createContent reads the selected
 * annotation id from SettingsStore, builds the rows and buttons, and keeps the rows and buttons
 * that change later. While the fragment is resumed, a local broadcast receiver reacts to sync
 * results and route-recording progress by calling refreshViews or updateRouteStats. Keyword edits
 * are held in pendingTitle and written to SyncDatabase after two seconds without further typing,
 * or immediately on detach.
 */
package app.annotations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.annotations.AnnotationDetailsActivity
import com.melletor.karttaselaincore.sync.SyncDataDownloader
import com.melletor.karttaselaincore.utils.MessageDialogFragment
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.sync.Annotation
import app.sync.SyncDatabase
import app.core.MapSelection
import app.core.SettingsStore
import routes.RouteRecorderBase

class AnnotationDetailsFragment : BottomSheetFragment(true) {
    /**
     * These views are assigned in createContent so that refreshViews and updateRouteStats can
     * change them later; each stays null until createContent builds it, and the stat rows are only
     * built for routes whose values are valid.
     */
    private var nameView: TextView? = null
    private var primaryButton: MaterialButton? = null
    private var secondaryButton: MaterialButton? = null
    private var speedView: View? = null
    private var lengthView: View? = null
    private var areaView: View? = null
    private var timeView: View? = null

    /**
     * This main-looper handler only debounces keyword saves, so clearing all of its callbacks with
     * null removes nothing else.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the latest keywords text. It is seeded from the stored annotation in createContent and
     * replaced on every edit; saveTitle compares it with the stored keywords so that unchanged
     * text causes no database write.
     */
    private var pendingTitle: String? = null

    private val dialogTag = "dialog_annotation_details_info"
    /**
     * Every database lookup in this fragment uses this id, which comes from the selected
     * annotation marker.
     */
    private var annotationId: String? = null
    /**
     * Set in refreshViews from isRoute() and used by confirmDelete to pick route or annotation
     * wording; it stays false until refreshViews has run.
     */
    private var isFinished = false

    /**
     * Opens AnnotationDetailsActivity with this sheet's id passed under the "id" extra.
     */
    private fun openDetailsActivity(v: View) {
        val intent = Intent(context, AnnotationDetailsActivity::class.java)
        intent.putExtra("id", this.annotationId)
        this.startActivity(intent)
    }

    /**
     * Dismisses the sheet first, then records the annotation as the navigated marker and hands its
     * location to setTargetLocation.
     */
    private fun showOnMap(annotation: Annotation, v: View) {
        this.dismiss()
        SettingsStore.setNavigatedMarker(
            this.context,
            MapSelection.SelectionType.Annotation,
            annotation.id,
            annotation.location
        )
        setTargetLocation(annotation.location)
    }

    /**
     * Marks the annotation as not visible in the database and clears the map selection.
     */
    private fun hideAnnotation(annotation: Annotation, v: View) {
        SyncDatabase.getInstance(context).setAnnotationVisible(annotation.id, false)
        SettingsStore.clearSelectedMarker(context)
    }

    /**
     * Shows a confirm dialog tagged "car_directions_confirm" and passes the location to it as a
     * "latitude,longitude" string, for example "60.17,24.94".
     */
    private fun showDirectionsConfirm(v: View) {
        val an = SyncDatabase.getInstance(context).getAnnotation(annotationId, true)
        val coordinates =
            "${an.location.latitude},${an.location.longitude}"
        MessageDialogFragment.showDialogWithOptions(
            activity?.supportFragmentManager,
            "car_directions_confirm",
            coordinates,
            null, null,
            "Avataan Google Maps -reititys sijaintiin.",
            "Jatka", "Peruuta", null, null,
            false,
            true
        )
    }

    /**
     * Returns without a dialog when canDelete refuses. If this annotation is the route currently
     * being recorded, it asks to stop recording instead. Otherwise it asks to delete, using route
     * or annotation strings depending on isFinished; both delete variants use the same dialog tag.
     */
    private fun confirmDelete(v: View) {
        val an = SyncDatabase.getInstance(context).getAnnotation(annotationId, true)
        if (!an.canDelete(context)) {
            return
        }
        val recordedRouteId = SettingsStore.getRecordedRouteLocalId(context)
        val isModifyable = annotationId == recordedRouteId
        if (isModifyable) {
            MessageDialogFragment.showTitledDialog(
                activity?.supportFragmentManager,
                "dialog_stop_recording_confirm",
                null,
                getString(R.string.stop_route_recording_confirm_title),
                getString(R.string.confirm),
                getString(R.string.dismiss)
            )
        } else {
            if (isFinished) {
                MessageDialogFragment.showTitledDialog(
                    activity?.supportFragmentManager,
                    "dialog_delete_annotation_confirm",
                    getString(R.string.delete_route_confirm_title),
                    getString(R.string.delete_route_confirm),
                    getString(R.string.confirm),
                    getString(R.string.dismiss)
                )
            } else {
                MessageDialogFragment.showTitledDialog(
                    activity?.supportFragmentManager,
                    "dialog_delete_annotation_confirm",
                    getString(R.string.delete_annotation_confirm_title),
                    getString(R.string.delete_annotation_confirm),
                    getString(R.string.confirm),
                    getString(R.string.dismiss)
                )
            }
        }
    }

    /**
     * Target of the delayed post in onKeywordsChanged.
     */
    private fun runSaveTitle() {
        saveTitle()
    }

    /**
     * Rebuilds the stats of the route being recorded from its stored data, and updates only the
     * rows whose new values are valid.
     */
    private fun updateRouteStats() {
        val route = RouteRecorderBase.loadRoute(this.context, annotationId)
        if (route != null) {
            val length = route.getLength(this.context)
            val startTime = route.getStartTime()
            val time = route.getDurationMillis()
            if (!length.isNaN()) {
                if (time > 0) {
                    // Converts the per-second rate and multiplies it by 3.6; for example, a length
                    // of 1500 over 600000 ms gives 1500 / 600 * 3.6 = 9.0.
                    val speed = (length / (time / 1000.0) * 3.6)
                    setInfoRowText(speedView, getString(R.string.average_speed_format, speed))
                }
                setInfoRowText(lengthView, formatLength(length))
            }
            // Hours are not wrapped, while minutes and seconds are taken mod 60; for example,
            // 3725000 ms gives 01:02:05.
            if (time > 0) {
                val timeStamp = String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(time) % 60
                )
                setInfoRowText(timeView, timeStamp)
            }
            // Area is recalculated only while the subscription is valid, and it is divided by
            // 10000 for the ha format; an area of 25000 shows as 2.5.
            if (SettingsStore.isSubscriptionValid(context)) {
                val area =
                    SyncDatabase.getInstance(context)
                        .calculateRouteArea(route.toGeometry(context, false))
                if (!area.isNaN()) {
                    setInfoRowText(areaView, String.format(getString(R.string.route_area_value_ha), area / 10000f))
                }
            }
        }
    }

    /**
     * Reloads the annotation and writes pendingTitle into its keywords only when the two differ;
     * it does nothing when the annotation no longer exists.
     */
    fun saveTitle() {
        val an = SyncDatabase.getInstance(context).getAnnotation(annotationId, true)
        if (an == null) {
            return
        }

        if (an.keywords != pendingTitle) {
            an.keywords = pendingTitle
            SyncDatabase.getInstance(context).updateAnnotation(an, true)
        }
    }

    /**
     * Does nothing when the fragment is not attached, and dismisses the sheet when the annotation
     * has been removed. It relies on createContent having assigned primaryButton.
     */
    fun refreshViews() {
        if (!isAdded) {
            return
        }

        val an = SyncDatabase.getInstance(context).getAnnotation(annotationId, true)
        if (an == null) {
            dismiss()
            return
        }

        setTextViewText(nameView, an.name)
        isFinished = an.isRoute()
        val recordedId = SettingsStore.getRecordedRouteLocalId(context)
        // While this route is being recorded, the Hide button is removed and the delete button
        // becomes a stop-recording button; otherwise both are restored.
        if (annotationId == recordedId) {
            secondaryButton?.visibility = View.GONE
            updateButtonWithDefaults(primaryButton!!, R.string.stop_route_recording, R.drawable.ic_stop)
        } else {
            secondaryButton?.visibility = View.VISIBLE
            updateButtonWithDefaults(primaryButton!!, R.string.delete, R.drawable.ic_delete)
        }
        // Rebuilds the keywords row from the stored value whenever that value differs from
        // pendingTitle.
        if (pendingTitle != an.keywords) {
            keywordsRowWithDefaults(an.keywords)
        }
    }

    override fun refreshContent() {
        SettingsStore.clearSelectedMarker(context)
    }

    /**
     * Each edit cancels the pending save and schedules a new one 2000 ms later, so a burst of
     * typing produces a single write once the user has been idle for two seconds.
     */
    override fun onKeywordsChanged(keywords: String?) {
        pendingTitle = keywords
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ runSaveTitle() }, 2000)
    }

    /**
     * Returns false after dismissing when the annotation is missing. It also returns false, after
     * refreshing, when the id matches the "id" argument. In every other case, including when the
     * fragment is not added, it returns true.
     */
    override fun canShowContent(): Boolean {
        if (isAdded) {
            val an = SyncDatabase.getInstance(requireContext()).getAnnotation(annotationId, true)
            if (an == null) {
                dismiss()
                return false
            } else if (an.id == arguments?.getString("id")) {
                refreshViews()
                return false
            }
        }
        return true
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels the pending debounced save and saves at once, so the last edit is written before
        // the fragment goes away.
        handler.removeCallbacksAndMessages(null)
        saveTitle()
    }

    override fun onPause() {
        super.onPause()
        if (isAdded) {
            // Pairs with the registration in onResume, so the receiver only runs while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver)
        }
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()
        filter.addAction("broadcast_sync_succeeded")
        filter.addAction("route_recording_progress")
        if (isAdded) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver, filter)
        }

        // Views can be refreshed only once createContent has produced a view.
        if (view != null) {
            refreshViews()
        }
    }

    private val syncReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("broadcast_sync_succeeded" == intent.action) {
                    val info = intent.getBundleExtra("broadcast_sync_info")
                    val type = intent.getStringExtra("broadcast_sync_type")
                    // A full database sync always refreshes; any other sync reports the changed
                    // annotation ids in the "annotations" list.
                    if (SyncDataDownloader.DB_TYPE == type) {
                        refreshViews()
                    } else if (info != null && info.containsKey("annotations")) {
                        val ids = info.getStringArrayList("annotations")
                        // Large batches always refresh; smaller ones only when this annotation is included
                        if (ids!!.size > 500 || ids.contains(annotationId!!)) {
                            refreshViews()
                        }
                    }
                } else if ("route_recording_progress" == intent.action) {
                    // Progress broadcasts matter only when a view exists and this sheet shows the
                    // route currently being recorded.
                    if (view != null && annotationId == SettingsStore.getRecordedRouteLocalId(
                            this@AnnotationDetailsFragment.context
                        )
                    ) {
                        updateRouteStats()
                    }
                }
            }
        }

    /**
     * Builds the sheet for the selected annotation. If the annotation cannot be found, it clears
     * the selection and returns without building any rows, leaving every view reference null.
     */
    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) {
        annotationId =
            SettingsStore.getSelectedMarkerId(
                requireContext(),
                MapSelection.SelectionType.Annotation
            )
        val annotation = SyncDatabase.getInstance(requireContext()).getAnnotation(annotationId, true)
        if (annotation == null) {
            SettingsStore.clearSelectedMarker(requireContext())
            return
        }

        // Seeding pendingTitle with the stored keywords keeps saveTitle from writing anything
        // until the user edits.
        pendingTitle = annotation.keywords

        // Content type header
        if (annotation.isRoute()) {
            setTitleWithDefaults(getString(R.string.content_type_route))
        } else {
            setTitleWithDefaults(getString(R.string.content_type_annotation))
        }

        // Name
        val name = annotation.name
        nameView = addTextRow(name = name, dense = true)

        showLocation(annotation.location)

        // Keywords
        createKeywordsRow(annotation.keywords, false)

        // Annotations that are not routes show their creation date, plus description, address and
        // phone rows when those fields are non-empty.
        if (!annotation.isRoute()) {
            val formatter = SimpleDateFormat("d.M.yy, HH:mm:ss", Locale.getDefault())
            val date = formatter.format(Date(annotation.createdTimestamp))
            addInfoRowWithDefaults(getString(R.string.created_date), date)

            if (!TextUtils.isEmpty(annotation.description)) {
                addInfoRowWithDefaults(getString(R.string.description), annotation.description)
            }
            if (!TextUtils.isEmpty(annotation.address)) {
                addInfoRowWithDefaults(getString(R.string.address), annotation.address)
            }
            if (!TextUtils.isEmpty(annotation.phoneNumber)) {
                addInfoRowWithDefaults(getString(R.string.phone_number), annotation.phoneNumber)
            }
        } else {
            // For routes, length and area come from the stored geometry when it exists, and
            // otherwise from the recorded route data.
            val route = RouteRecorderBase.loadRoute(this.context, annotation.id)
            val length =
                annotation.geometry?.let { SyncDatabase.getInstance(context).calculateRouteLength(it) }
                    ?: route.getLength(this.context).toDouble()
            val startTime = route.getStartTime()
            val time = route.getDurationMillis()

            if (!length.isNaN()) {
                if (time > 0) {
                    val speed = (length / (time / 1000.0) * 3.6)
                    speedView =
                        addInfoRowWithDefaults(
                            getString(com.melletor.karttaselaincore.R.string.route_speed),
                            getString(R.string.average_speed_format, speed)
                        )
                }
                lengthView = addInfoRowWithDefaults(getString(R.string.route_length), formatLength(length))
            }
            val area =
                annotation.geometry?.let { SyncDatabase.getInstance(context).calculateRouteArea(it) }
                    ?: SyncDatabase.getInstance(context)
                        .calculateRouteArea(route.toGeometry(context, false))
            val areaValue = if (!area.isNaN()) {
                String.format(getString(R.string.route_area_value_ha), area / 10000f)
            } else {
                null
            }
            // The area row is always added, with a null value when the area is NaN; the last
            // argument is true when the subscription is not valid.
            areaView = addInfoRow(
                getString(R.string.route_area), areaValue, R.string.area_subhead,
                !SettingsStore.isSubscriptionValid(context)
            )
            if (time > 0) {
                val timeStamp = String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(time) % 60
                )
                timeView = addInfoRowWithDefaults(getString(R.string.route_time_elapsed), timeStamp)
            }
            // The start time row appears only when the start timestamp is positive.
            if (startTime > 0) {
                val timeStamp = SimpleDateFormat("dd.MM.yy, HH:mm:ss", Locale.getDefault())
                    .format(Date(startTime))
                addInfoRowWithDefaults(getString(R.string.route_time_started), timeStamp)
            }
        }

        // Buttons
        addButton(R.string.show_details, R.drawable.ic_info) { v ->
            openDetailsActivity(v)
        }

        addButton(R.string.show_on_map, R.drawable.ic_directions) { v ->
            showOnMap(annotation, v)
        }

        // This button's reference is kept so refreshViews can hide it while the route is
        // recording.
        secondaryButton = addButton(
            R.string.hide, R.drawable.ic_visibility
        ) { v ->
            hideAnnotation(annotation, v)
        }

        addButton(R.string.show_car_directions, R.drawable.ic_navigate) { v ->
            showDirectionsConfirm(v)
        }

        // This button's reference is kept so refreshViews can switch it between delete and
        // stop-recording.
        primaryButton = addButton(
            R.string.delete, R.drawable.ic_delete
        ) { v ->
            confirmDelete(v)
        }

        // Runs the same check used when the sheet is shown; when the id matches the "id" argument,
        // this call triggers refreshViews, and its return value is ignored.
        canShowContent()
    }
}
