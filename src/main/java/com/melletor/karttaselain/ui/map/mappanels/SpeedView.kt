/*
 * Shows a map overlay panel with speed, compass bearing, the distance and elapsed time of a route
 * being recorded, and a tracker count, plus a button that opens the map selection dialog. The
 * constructor inflates the layout and applies the current settings. While attached, the view
 * registers for local broadcasts that trigger targeted refreshes, and it runs a one-second loop
 * that redraws the speed and, while the button is visible, the recording figures. Most sub-panel
 * visibility changes are followed by updateVisibility, which hides the whole panel when the speed,
 * bearing and recording sections are all gone, or when the settings report a planned route or an
 * offline map being created.
 */
package com.melletor.karttaselain.ui.map.mappanels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.SettingsStore
import app.sync.SyncDatabase
import app.trackers.Tracker2
import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.map.MapSession
import com.melletor.karttaselaincore.map.MapSessionManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import routes.RouteRecorder
import java.util.concurrent.TimeUnit

class SpeedView(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {

    /**
     * Delay between runs of the periodic refresh loop started in onAttachedToWindow.
     */
    private val refreshIntervalMs = 1000
    /**
     * Multiplying metres per second by this gives km/h, so 10 m/s is shown as 36.0.
     */
    private val msToKmhFactor = 3.6f
    /**
     * Multiplying metres per second by this gives knots, so 10 m/s is shown as 19.4.
     */
    private val msToKnotsFactor = 1.94384f
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * refresh loop runs there.
     */
    private val handler = Handler()
    private val unitLabelResId: Int = R.string.speed_kmh;
    private val fab: FloatingActionButton
    private val containerLayout: LinearLayout
    private val speedLayout: View
    private val speedValue: TextView
    private val speedUnit: TextView
    private val bearingValue: TextView
    private var bearingLayout : ViewGroup
    private var recordedDistanceValue : TextView
    private var recordedTimeValue : TextView
    private var recordingLayout : View
    private var trackersLayout : ViewGroup
    private var trackerCount : TextView
    /**
     * Stays null until the first compass broadcast arrives; a NaN value means the broadcast had no
     * bearing extra.
     */
    private var bearing: Double? = null
    /**
     * Text size in sp that updateTextSize computes and the Large speed view mode applies, so it
     * must be set before updateSpeedTextSize runs.
     */
    private var scaledTextSize: Float = 0.0f
    companion object {

        @JvmStatic
        fun requestRefresh(context: Context?) {
            // Sends the same action that the receiver maps to refreshRecordingState; a null
            // context throws at the !! assertion.
            val intent = Intent("broadcast_update_route_recording_and_gps_status")
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            when (intent?.action) {
                "broadcast_update_route_recording_and_gps_status" -> refreshRecordingState()
                "route_recording_progress" -> {
                    refreshRecordingState()
                }

                "update_compass_bearing" -> {
                    // A missing extra yields NaN, which updateBearing shows as blank text.
                    bearing = intent?.getDoubleExtra("bearing", Double.NaN)
                    updateBearing()
                }

                "MAP_AUTO_ROTATION_ENABLED" -> updateOrientation()
                "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_SIZE" -> updateSpeedTextSize()
                "BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE" -> {
                    // The heading line mode changes how scaledTextSize is derived, so it is
                    // recomputed before the speed text size is applied.
                    updateTextSize()
                    updateSpeedTextSize()
                }
                "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_UNIT" -> {
                    val speedUnit = SettingsStore.getSpeedViewUnit(context)
                    setSpeedUnit(speedUnit)

                }
                "PLANNED_ROUTE_ID",
                "CREATING_OFFLINE_MAP" -> {
                    // Both settings are inputs to updateVisibility, which hides the whole panel
                    // while either one is active.
                    updateVisibility()
                }
            }
        }
    }

    init {
        // The layout is attached to this view, so the findViewById lookups below search the
        // inflated children; any missing id throws at its !! assertion.
        LayoutInflater.from(context).inflate(R.layout.view_auto_rotation_buttons, this, true);
         fab = findViewById<FloatingActionButton>(R.id.map_selection_fab)!!
        containerLayout = findViewById<LinearLayout>(R.id.speedViewContainerLayout)!!
        speedLayout = findViewById<View>(R.id.speedViewSpeedLayout)!!
        speedValue = findViewById<TextView>(R.id.speedViewSpeedValue)!!
        speedUnit = findViewById<TextView>(R.id.speedViewSpeedUnit)!!
        bearingValue = findViewById<TextView>(R.id.speedViewBearingValue)!!
        bearingLayout = findViewById<ViewGroup>(R.id.speedViewBearingLayout)!!
        recordedDistanceValue = findViewById<TextView>(R.id.speedViewRecordedDistanceValue)!!
        recordedTimeValue = findViewById<TextView>(R.id.speedViewRecodedTimeValue)!!
        recordingLayout = findViewById<View>(R.id.speedViewRecordingLayout)!!
        trackersLayout = findViewById<ViewGroup>(R.id.speedViewTrackersLayout)!!
        trackerCount = findViewById<TextView>(R.id.speedViewTrackerCount)!!

        fab.setOnClickListener {
            com.melletor.karttaselaincore.utils.DialogUtils.showMapSelectionDialog(context)
        }
        // Must run before updateSpeedTextSize, because Large mode reads the scaledTextSize set
        // here.
        updateTextSize()
        refreshRecordingState()
        updateOrientation()
        updateSpeedTextSize()
        var speedUnit: SettingsStore.SpeedViewUnit = SettingsStore.getSpeedViewUnit(context);
        setSpeedUnit(speedUnit)
        updateVisibility();

    }

    private fun getActivity(): AppCompatActivity? {
        var context: Context? = context
        while (context is ContextWrapper) {
            if (context is AppCompatActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * Does nothing when no route is being recorded. Otherwise it shows the button and recording
     * section, writes the distance text, and writes the elapsed time since the route started.
     */
    private fun updateRecordingInfo(recordedRouteLocalId: String?) {

        if (recordedRouteLocalId != null) {

            fab?.visibility = View.VISIBLE
            recordingLayout?.visibility = View.VISIBLE

            val maxDistanceStr = RouteRecorder.formatMaxDistance(context)

            if (maxDistanceStr.isNotEmpty()) {

                // The text is split at its first space: for "12.3 km" the index is 4, so
                // characters 0 to 4 get the big size and 4 to 7 get the regular size. Text with no
                // space leaves the previous value shown.
                if (maxDistanceStr.contains(" ")) {
                    val splitIndex = maxDistanceStr.indexOf(" ")
                    val spannable = SpannableString(maxDistanceStr)

                    val distanceTextSize = resources.getDimension(R.dimen.speed_map_big).toInt()
                    val unitTextSize = resources.getDimension(R.dimen.speed_map_regular).toInt()

                    spannable.setSpan(
                        AbsoluteSizeSpan(distanceTextSize),
                        0,
                        splitIndex,
                        0
                    )
                    spannable.setSpan(
                        AbsoluteSizeSpan(unitTextSize),
                        splitIndex,
                        maxDistanceStr.length,
                        0
                    )

                    recordedDistanceValue.setText(spannable)
                }
            }

            var recordedDistanceTraveled =
                SettingsStore.getRecordedRouteDistanceTraveled(context)
            var timeRecorded = 0L;
            var routeStartTime: Long? = null
            // A stored distance of -1 leaves timeRecorded at 0, so the label reads 00:00:00. The
            // same happens when the start time is missing or not positive.
            if (recordedDistanceTraveled != -1f) {

                routeStartTime = RouteRecorder.getInstance(context)?.route?.startTime;
                if (routeStartTime != null && routeStartTime > 0)
                    timeRecorded = System.currentTimeMillis() - routeStartTime
            }

            // Hours are not wrapped, so 3,725,000 ms becomes 01:02:05 and runs past 99 hours only
            // by adding digits.
            val hours = TimeUnit.MILLISECONDS.toHours(timeRecorded)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(timeRecorded) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(timeRecorded) % 60

            val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            recordedTimeValue.setText(timeText)


        }


    }

    /**
     * Only reveals views for a non-empty list; the caller hides them for an empty one. The count
     * badge appears only for two or more trackers, so a single tracker shows just the section.
     */
    private fun updateTrackers(trackers: List<Tracker2>) {
        if (trackers.isNotEmpty()) {

            fab?.visibility = View.VISIBLE
            trackersLayout?.visibility = View.VISIBLE
            if (trackers.size > 1) {
                trackerCount.visibility = View.VISIBLE
                trackerCount.setText(trackers.size.toString())
            } else {
                trackerCount.visibility = View.GONE
            }

        }

    }
    /**
     * Captures the bearing section's visibility first, so updateVisibility is called only when
     * this method changes it.
     */
    private fun updateBearing(){
        val bearingVisibility = bearingLayout.visibility

        val speedViewSize = SettingsStore.getSpeedViewSize(context)
        if(speedViewSize != SettingsStore.SpeedViewSize.Hidden) {

            // When auto-rotation is off, the bearing section is left as it is here;
            // updateOrientation is what hides it in that case.
            if (SettingsStore.isMapAutoRotationEnabled(context)) {
                bearingLayout.visibility = View.VISIBLE

                if (bearing != null && !bearing!!.isNaN()) {

                    // Wraps the value into 0..360: 370 becomes 10, -90 becomes 270, and -360
                    // becomes 360, which the final modulo turns into 0.
                    val normalizedYaw = bearing!!.let { yaw ->
                        if (yaw >= 0) yaw else 360 + (yaw % 360)
                    } % 360

                    // Format yaw as a degree value
                    bearingValue?.text = String.format("%.0f°", normalizedYaw)
                } else {
                    bearingValue?.text = ""
                }

            }

        }else{
            bearingLayout.visibility = View.GONE
        }
        if(bearingVisibility != bearingLayout.visibility)
            updateVisibility()

    }
    private fun updateVisibility(): Boolean {

        val isCreatingMap = SettingsStore.isCreatingOfflineMap(context)

        // The tracker section is not part of this check, so trackers alone do not keep the panel
        // visible.
        var visible =
            !isCreatingMap && !SettingsStore.hasPlannedRoute(context) &&
                    ( !(speedLayout.visibility == View.GONE &&  bearingLayout.visibility == View.GONE && recordingLayout?.visibility == View.GONE))


            setVisibility(if (visible) View.VISIBLE else View.GONE)
        return visible;
    }

    /**
     * Exposes the receiver to callers; this view also registers and unregisters it itself in
     * onAttachedToWindow and onDetachedFromWindow.
     */
    fun getBroadCastReceiver(): BroadcastReceiver {

        return broadcastReceiver
    }

    fun updateTextSize(){

        // With the heading line hidden, the full large-compass dimension is used without a width
        // cap.
        val sizeShowAlways = SettingsStore.getHeadingLineMode(context) == SettingsStore.HeadingLineMode.Hidden;
        if(sizeShowAlways)//if disabled we use same size as large compass
        {
            scaledTextSize = resources.getDimension(R.dimen.speed_map_large_compass) / resources.displayMetrics.scaledDensity
        }
        else{
            val displayMetrics = resources.displayMetrics
            // Caps the text at a tenth of the screen width. For example, on a 1080 px wide screen
            // with a 150 px dimension, the size becomes 108 px, or 36 sp at a scaled density of 3.
            val maxLayoutWidthFor3Chars = displayMetrics.widthPixels * 0.10f  // 10% of the screen width

            // Limit the text size so that it fits within that width
            val largePixelSize =   resources.getDimension(R.dimen.speed_map_large_compass)
            var calculatedTextSize = if(largePixelSize > maxLayoutWidthFor3Chars) maxLayoutWidthFor3Chars else largePixelSize


            scaledTextSize = calculatedTextSize  / displayMetrics.scaledDensity
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val intentFilter = IntentFilter()
        intentFilter.addAction("route_recording_progress")
        intentFilter.addAction("broadcast_update_route_recording_and_gps_status")
        intentFilter.addAction("update_compass_bearing")
        intentFilter.addAction("MAP_AUTO_ROTATION_ENABLED")
        intentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_SIZE")
        intentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_UNIT")
        intentFilter.addAction("CREATING_OFFLINE_MAP")
        intentFilter.addAction("PLANNED_ROUTE_ID")
        intentFilter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE")

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter)

        // Start periodic refresh
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                updateSpeedDisplay()
                // Recording figures are refreshed only while the button is visible, which happens
                // while recording or when trackers exist.
                if( fab != null  && fab.visibility == View.VISIBLE)
                    updateRecordingInfo(SettingsStore.getRecordedRouteLocalId(context))
                // Drops any other pending posts, so only this single next run stays queued.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(this, refreshIntervalMs.toLong())
            }
        })
        updateVisibility()
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
        // Stops the refresh loop, so the runnable no longer runs against the detached view.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Uses Configuration's portrait value (1) and LinearLayout's VERTICAL (1) and HORIZONTAL (0).
     * The container stacks vertically only in portrait while auto-rotation is on and the speed
     * view is not hidden.
     */
    fun updateOrientation(){
        val orientation = resources.configuration.orientation
        //vertical in portrait when auto-rotation is on and the speed view is shown, otherwise horizontal
        var orientationV: Int
        if(SettingsStore.isMapAutoRotationEnabled(context) && SettingsStore.getSpeedViewSize(context) != SettingsStore.SpeedViewSize.Hidden)
        {
            orientationV = 1 //LinearLayout.VERTICAL
            if(orientation != 1)
                orientationV = 0
        }
        else {
            bearingLayout.visibility = View.GONE
            orientationV = 0
        }

       // The orientation is assigned only when it differs, which avoids a needless relayout on
       // repeated calls.
       if (containerLayout.orientation != orientationV) {

            containerLayout.orientation = (orientationV)

        }

    }

    fun updateSpeedTextSize(){
        val speedViewSizeMode = SettingsStore.getSpeedViewSize(context);
        var textSizeToSetLarge = 0f;

        // Hidden mode matches neither branch, so both text views get size 0.
        if(speedViewSizeMode == SettingsStore.SpeedViewSize.Default)
        {
            textSizeToSetLarge = resources.getDimension(R.dimen.speed_map_big) / resources.displayMetrics.scaledDensity
        }else if(speedViewSizeMode == SettingsStore.SpeedViewSize.Large)
        {
            textSizeToSetLarge = scaledTextSize

        }
        speedValue.setTextSize(textSizeToSetLarge)
        bearingValue.setTextSize(textSizeToSetLarge)

        updateSpeedDisplay()
        updateVisibility()
    }
    fun updateSpeedDisplay() {

        var bearing = 0f;
        val mapSession:MapSession? =  MapSessionManager.getCurrentMap();
        if(mapSession != null)
            bearing =   mapSession.bearing
        var speed = bearing
        val speedVisibility = speedLayout.visibility
        var speedViewSizeMode = SettingsStore.getSpeedViewSize(context);
        // Re-reads the unit setting on every run, so the label follows setting changes even
        // without the unit broadcast.
        if(speedViewSizeMode != SettingsStore.SpeedViewSize.Hidden) {
            if (speedLayout.visibility != View.VISIBLE)
                speedLayout.visibility = View.VISIBLE

            val speedUnitMode = SettingsStore.getSpeedViewUnit(context);
            setSpeedUnit(speedUnitMode);

            if (speedUnitMode == SettingsStore.SpeedViewUnit.knots) {
                speedValue.text = String.format("%.1f", speed * msToKnotsFactor)
            } else {
                speedValue.text = String.format("%.1f", speed * msToKmhFactor)
            }
            speedLayout?.forceLayout()
        }
        else if (speedLayout.visibility != View.GONE) {
            speedLayout.visibility = View.GONE
        }
        // Like updateBearing, this calls updateVisibility only when this run changed the speed
        // section's visibility.
        if(speedVisibility != speedLayout.visibility)
            updateVisibility()

    }

    fun setSpeedUnit(unit: SettingsStore.SpeedViewUnit) {

        // Any other enum value leaves the current label text unchanged.
        when (unit) {
            SettingsStore.SpeedViewUnit.Kmh -> this.speedUnit.setText(R.string.speed_kmh)
            SettingsStore.SpeedViewUnit.knots -> this.speedUnit.setText(R.string.speed_knots)
            else -> {}
        }

    }
    /**
     * While recording, the recording section replaces the tracker section. Otherwise trackers are
     * loaded asynchronously, and only those whose name is neither null nor empty are kept.
     */
    private fun refreshRecordingState() {
        val recordedRouteLocalId = SettingsStore.getRecordedRouteLocalId(context)
        if (recordedRouteLocalId != null) {
            trackersLayout?.visibility = View.GONE
            updateRecordingInfo(recordedRouteLocalId)
            updateSpeedDisplay()
        }else{
            recordingLayout?.visibility = View.GONE
            SyncDatabase.getInstance(context).getAllTrackersAsync { trackers ->

                val filteredTrackers = ArrayList<Tracker2>()
                for (tracker in trackers as List<Tracker2>) {
                    if (!TextUtils.isEmpty(tracker.name)) {
                        filteredTrackers.add(tracker)
                    }
                }

                if (filteredTrackers.isNotEmpty()) {
                    updateTrackers(filteredTrackers)
                } else {
                    fab?.visibility = View.GONE
                    trackersLayout?.visibility = View.GONE
                }

                // The tracker result arrives after the outer updateVisibility call has already
                // run, so visibility is checked again once the views are updated.
                updateVisibility()
            }
        }
        updateVisibility()
    }


}
