/*
 * Shows a bottom sheet with details and actions for the tracker currently selected on the map, and
 * keeps it current while the sheet is visible. createContent reads the stored selection, builds
 * rows and buttons, and saves the views in fields. refreshTrackerInfo then fills those views from
 * the database record. It runs when content is built, every five seconds from a main-thread
 * Handler, and when a local broadcast names the selected tracker. onResume starts the timer and
 * the receiver, and onPause stops both, so updates happen only while the fragment is resumed.
 */
package app.annotations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.broadcast.LocalBroadcast
import app.core.MapSelection
import app.core.SettingsStore
import routes.TrackerRouteRecorder
import app.sync.SyncDatabase
import com.melletor.karttaselaincore.R
import com.melletor.karttaselaincore.trackers.TrackerDetailsActivity
import com.melletor.karttaselaincore.utils.DialogUtils
import com.google.android.material.button.MaterialButton

public class TrackerInfoFragment : BottomSheetFragment(true) {

    /**
     * Set in createContent from the stored selection; the receiver, sync handler and refresh all
     * compare against or load by this id.
     */
    lateinit var selectedTrackerId: String
    lateinit var teltonikaActionButton: MaterialButton
    lateinit var routeRecordingButton: MaterialButton
    /**
     * Only assigned for trackers whose type matches the check in createContent; refreshTrackerInfo
     * touches it only under that same type check.
     */
    lateinit var powerSaveButton: MaterialButton
    lateinit var updateTimeInfoRow: View
    lateinit var trackingIntervalInfoRow: View
    lateinit var speedInfoRow: View
    lateinit var statusView: LinearLayout
    private var trackerNameView: TextView? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Refreshes, then reposts itself, so once started it repeats every 5000 ms until onPause
     * removes all of the handler's callbacks.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshTrackerInfo()
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Clears the stored marker selection rather than redrawing the current views.
     */
    override fun refreshContent() {
        SettingsStore.clearSelectedMarker(context)
    }

    /**
     * Returns true only when the stored tracker selection differs from the id this sheet was built
     * for.
     */
    override fun canShowContent(): Boolean {
        // The same tracker is still selected: refresh in place instead of showing new content
        val showContent = selectedTrackerId != SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Tracker)
        if (!showContent) {
            refreshTrackerInfo()
        }
        return showContent
    }

    override fun onKeywordsChanged(keywords: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Route-recording progress refreshes only when its "id" extra equals the selected tracker;
     * sync success is passed on to handleSyncBroadcast.
     */
    private val trackerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "route_recording_progress" -> {
                    val trackerId = intent.getStringExtra("id")
                    if (selectedTrackerId == trackerId) {
                        refreshTrackerInfo()
                    }
                }
                "broadcast_sync_succeeded" -> {
                    handleSyncBroadcast(intent.getBundleExtra("broadcast_sync_info"))
                }
            }
        }
    }

    /**
     * Does nothing for a missing bundle or a detached fragment; it refreshes only when the
     * "tracking_locations" id list contains the selected tracker.
     */
    fun handleSyncBroadcast(info: Bundle?) {
        if (info != null && isAdded) {
            if (info.containsKey("tracking_locations")) {
                val markerIds = info.getStringArrayList("tracking_locations")
                if (markerIds != null && markerIds.contains(selectedTrackerId)) {
                    refreshTrackerInfo()
                }
            }
        }
    }

    /**
     * Called from the timer and from broadcasts that may arrive after the fragment is detached, so
     * it returns early when not added.
     */
    fun refreshTrackerInfo() {
        if (!isAdded) {
            return
        }
        // A tracker missing from the database leaves every view as it was.
        val customTracker = SyncDatabase.getInstance(context).getTracker(selectedTrackerId)
        if (customTracker != null) {
            // The click listener is replaced on each refresh, so the button always starts or stops
            // recording to match the current recording state.
            if (customTracker.recordingRouteId != null) {
                updateButton(routeRecordingButton, R.string.track_stop, R.drawable.ic_stop_black_24dp)
                routeRecordingButton.setOnClickListener { _ ->
                    TrackerRouteRecorder.getInstance(context).stopTrackerRecording(context, customTracker.id)
                }
            } else {
                updateButton(routeRecordingButton, R.string.track_record, R.drawable.ic_videocam_black_24dp)
                routeRecordingButton.setOnClickListener { _ ->
                    TrackerRouteRecorder.getInstance(context).startTrackerRecording(context, customTracker)
                }
            }
            // Both modes open the same mode dialog; only the label changes, offering the mode the
            // tracker is not in.
            if ("teltonika" == customTracker.type) {
                if (customTracker.isPowerSaving()) {
                    updateButton(powerSaveButton, R.string.tracker_tracking_mode, R.drawable.marker_power_save) { v ->
                        DialogUtils.showTrackerModeDialog(context, customTracker)
                    }
                } else {
                    updateButton(powerSaveButton, R.string.tracker_power_save_mode, R.drawable.marker_power_save) { v ->
                        DialogUtils.showTrackerModeDialog(context, customTracker)
                    }
                }
            }
            setTextViewText(trackerNameView, customTracker.name)
            // Speed is stored in m/s and shown in km/h
            customTracker.speed?.let { setInfoRowText(speedInfoRow, String.format(getString(R.string.route_speed_value), it * 3.6)) }

            // The status strip is hidden first and is shown again only if the battery level is
            // known or location updates have stopped.
            statusView.visibility = View.GONE
            val batteryView = statusView.findViewById<ImageView>(R.id.batteryImage)
            customTracker.battery?.let {
                statusView.visibility = View.VISIBLE
                val batteryText = statusView.findViewById<TextView>(R.id.batteryText)
                var batteryTextValue = "$it%"
                if (customTracker.isPowerSaving()) {
                    batteryTextValue += "\n${getString(R.string.power_save_active)}"
                }
                batteryText.text = batteryTextValue
                // Picks the icon from the first upper bound the level falls below; for example 40
                // is not below 5 or 35 but is below 60, so the half icon is shown, and 90 or more
                // shows full.
                val batteryRes = when {
                    it < 5 -> R.drawable.ic_battery_empty
                    it < 35 -> R.drawable.ic_battery_low
                    it < 60 -> R.drawable.ic_battery_half
                    it < 90 -> R.drawable.ic_battery_mostly_full
                    else -> R.drawable.ic_battery_full
                }
                batteryView.setImageDrawable(ContextCompat.getDrawable(requireContext(), batteryRes))
                batteryView.visibility = View.VISIBLE
            } ?: run {
                batteryView.visibility = View.GONE
            }

            // This branch can show the status strip even when the battery is unknown, with only
            // the signal icon visible.
            val gsmView = statusView.findViewById<ImageView>(R.id.gsmImage)
            if (customTracker.isLocationUpdatesStopped(context)) {
                statusView.visibility = View.VISIBLE
                gsmView.visibility = View.VISIBLE
            } else {
                gsmView.visibility = View.GONE
            }
            showLocation(customTracker.location)
            setInfoRowText(updateTimeInfoRow, customTracker.getStatusText(context, false))
            // The interval row exists only if createContent saw a reporting interval, so the
            // isInitialized check skips it otherwise; stopped updates replace the seconds text.
            customTracker.reportingInterval?.takeIf { ::trackingIntervalInfoRow.isInitialized }?.let {
                if (customTracker.isLocationUpdatesStopped(context)) {
                    setInfoRowText(trackingIntervalInfoRow, getString(R.string.location_updates_stopped))
                } else {
                    setInfoRowText(trackingIntervalInfoRow, String.format(getString(R.string.tracker_update_time_seconds), it))
                }
            }
        }
    }

    /**
     * Stops the repeating refresh and the receiver so that no updates reach a paused sheet.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        if (isAdded) {
            LocalBroadcast.getInstance(requireContext()).unregisterReceiver(trackerReceiver)
        }
    }

    /**
     * Registers for both actions that the receiver handles, then refreshes at once if views exist.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("route_recording_progress")
        filter.addAction("broadcast_sync_succeeded")
        if (isAdded) {
            LocalBroadcast.getInstance(requireContext()).registerReceiver(trackerReceiver, filter)
        }
        if (view != null) {
            refreshTrackerInfo()
        }
        // Posting runs the first refresh right away, and each run schedules the next one five
        // seconds later.
        handler.post(refreshRunnable)
    }

    /**
     * Builds the layout only if a stored selection resolves to a tracker in the database;
     * otherwise the sheet gets no rows.
     */
    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        val appContext = requireContext()
        activity?.let { activity ->
            selectedTrackerId = SettingsStore.getSelectedMarkerId(appContext, MapSelection.SelectionType.Tracker)
            selectedTrackerId?.let { it ->
                val selectedTracker = SyncDatabase.getInstance(appContext).getTracker(it) ?: return@let
                setTitle(getString(R.string.tracker), false)

                trackerNameView = addTextRow(selectedTracker.name, true)
                // The status strip is inflated without a parent; refreshTrackerInfo later toggles
                // it and its battery and signal icons.
                statusView = inflater.inflate(R.layout.marker_info_status, null) as LinearLayout
                addTitleView(statusView)
                speedInfoRow = addInfoRow(getString(R.string.tracker_speed_title))
                // Starts hidden and is filled later by refreshTrackerInfo when a speed is known;
                // for example 10 m/s shows as 36 km/h.
                setViewVisible(speedInfoRow, false)
                showLocation(selectedTracker.location)

                updateTimeInfoRow = addInfoRow(getString(R.string.tracker_location_updated_title))
                // The row is created only when an interval exists, which leaves the lateinit field
                // unset otherwise.
                selectedTracker.reportingInterval?.let {
                    trackingIntervalInfoRow = addInfoRow(getString(R.string.tracker_interval))
                }
                if ("teltonika" == selectedTracker.type) {
                    teltonikaActionButton = addButton(R.string.live_tracking, R.drawable.ic_lens_black_24dp) {
                        DialogUtils.showLiveTrackingDialog(appContext, selectedTracker)
                    }
                }
                // Created with the stop label and action; the refreshTrackerInfo call at the end
                // swaps in the start variant when no route is being recorded.
                routeRecordingButton = addButton(R.string.track_stop, R.drawable.ic_stop_black_24dp) {
                    TrackerRouteRecorder.getInstance(appContext).stopTrackerRecording(appContext, selectedTracker.id)
                }
                // Marks the tracker as not shown in settings and closes the sheet.
                addButton(R.string.remove, R.drawable.ic_clear_black_24dp) {
                    SettingsStore.setTrackerShown(appContext, selectedTracker.id, false)
                    dismiss()
                }
                if ("teltonika" == selectedTracker.type) {
                    powerSaveButton = addButton(R.string.tracker_tracking_mode, R.drawable.marker_power_save) {
                        DialogUtils.showTrackerModeDialog(appContext, selectedTracker)
                    }
                }

                // The interval dialog is offered only for the four listed tracker type strings.
                if ("karttaselain" == selectedTracker.type
                    || "h02" == selectedTracker.type
                    || "watch" == selectedTracker.type
                    || "yepzon_smart_tracker" == selectedTracker.type) {
                    addButton(R.string.tracker_tracking_interval, R.drawable.ic_access_alarm_black_24dp) {
                        DialogUtils.showTrackingIntervalDialog(appContext, selectedTracker)
                    }
                }

                // Opens the details screen, passing the selected id under "id".
                addButton(R.string.modify, R.drawable.ic_settings_black_24dp) {
                    Intent(appContext, TrackerDetailsActivity::class.java).apply {
                        putExtra("id", selectedTrackerId)
                        startActivity(this)
                    }
                }
            }
            // Fills the new views with live values and sets the correct recording button state.
            refreshTrackerInfo()
        }
    }
}
