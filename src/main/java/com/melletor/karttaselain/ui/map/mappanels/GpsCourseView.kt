/*
 * Shows the GPS bearing as a whole number of degrees in a map panel. The bearing arrives in the
 * "bearing" extra of the local "update_gps_course" broadcast. Other broadcasts, for the heading
 * line mode, the speed view size, a planned route or offline map creation, make the view recompute
 * its marker size, text size and visibility. The panel is visible only when a bearing is known and
 * neither an offline map is being created nor a route is planned. updateMarkerSize must run before
 * updateTextSize, because the Large speed-view size reuses markerSize.
 */
package com.melletor.karttaselain.ui.map.mappanels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.broadcast.LocalBroadcast
import com.melletor.karttaselain.R
import app.core.SettingsStore

class GpsCourseView : RelativeLayout {
    private val courseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_SIZE" -> updateTextSize()
                "BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE" -> {
                    updateMarkerSize()
                    updateTextSize()
                    updateVisibility()
                }

                "PLANNED_ROUTE_ID",
                "CREATING_OFFLINE_MAP" -> {
                    updateVisibility()
                }

                "update_gps_course" -> {
                    // A missing extra is stored as NaN, which blanks the text and makes
                    // updateVisibility hide the whole view.
                    bearing = if (intent.hasExtra("bearing")) {
                        intent.getDoubleExtra("bearing", Double.NaN)
                    }
                    else {
                        Double.NaN
                    }
                    updateBearingText()
                }
            }
        }
    }

    private val containerLayout: LinearLayout
    private val bearingValue: TextView

    private var bearing = Double.NaN
    private var markerSize = 0F

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.gps_course_view, this, true)

        containerLayout = findViewById<LinearLayout>(R.id.gpsBearingViewContainerLayout)!!
        bearingValue = findViewById<TextView>(R.id.gpsBearingValue)!!

        updateMarkerSize()
        updateTextSize()
        updateVisibility()
    }

    private fun updateBearingText() {
        // The Hidden heading mode hides only the inner container. The view's own visibility is
        // still decided by updateVisibility.
        if (SettingsStore.getHeadingLineMode(context) == SettingsStore.HeadingLineMode.Hidden) {
            containerLayout.visibility = GONE
        } else {
            containerLayout.visibility = VISIBLE
            if (!bearing.isNaN()) {
                var bearingAdjustedForNorth = bearing
                // This folds negative bearings into 0–360. For example, -30 becomes 360 - 30 =
                // 330, and -360 becomes 360 - 0 = 360, which the next line turns into 0. A bearing
                // of 725 becomes 5.
                if (bearingAdjustedForNorth < 0) {
                    bearingAdjustedForNorth = 360 - (-bearingAdjustedForNorth % 360)
                }
                bearingAdjustedForNorth %= 360
                bearingValue.text = String.format("%.0f°", bearingAdjustedForNorth)
            } else {
                bearingValue.text = ""
            }
        }
        updateVisibility()
    }

    private fun updateVisibility(): Boolean {
        val isEnabled = !bearing.isNaN()
                && !SettingsStore.isCreatingOfflineMap(context)
                && !SettingsStore.hasPlannedRoute(context)

        visibility = if (isEnabled) VISIBLE else GONE

        return isEnabled
    }

    /**
     * markerSize is stored in sp, because TextView.textSize takes sp values.
     */
    fun updateMarkerSize() {
        if (SettingsStore.getHeadingLineMode(context) == SettingsStore.HeadingLineMode.Hidden) {
            // In the Hidden heading mode, the large panel text size is used without the
            // screen-width cap.
            markerSize = resources.getDimension(R.dimen.map_panel_text_size_large) / resources.displayMetrics.scaledDensity
        } else {
            val metrics = resources.displayMetrics
            // In this branch the size is the smaller of the large text dimension and a tenth of
            // the screen width, in pixels. For example, a 1080 px wide screen gives a cap of 108
            // px. A 144 px dimension is then cut to 108 px, which is 36 sp at a scaledDensity of
            // 3.
            var maxCharacterWidth = metrics.widthPixels * 0.1F

            // Limit the size to a tenth of the screen width, converted to sp
            val textSize = resources.getDimension(R.dimen.map_panel_text_size_large)
            if (textSize <= maxCharacterWidth) {
                maxCharacterWidth = textSize
            }
            markerSize = maxCharacterWidth / metrics.scaledDensity
        }
    }

    fun updateTextSize() {
        // Hidden shares the Default size. Large depends on markerSize being current, and any other
        // value yields a text size of 0.
        val textSize = when (SettingsStore.getSpeedViewSize(context)) {
            SettingsStore.SpeedViewSize.Hidden,
            SettingsStore.SpeedViewSize.Default -> resources.getDimension(R.dimen.map_panel_text_size) / resources.displayMetrics.scaledDensity
            SettingsStore.SpeedViewSize.Large -> markerSize
            else -> 0F
        }
        bearingValue.textSize = textSize
        // The bearing is re-rendered after each size change, so the heading-mode visibility of the
        // container is also reapplied.
        updateBearingText()
        updateVisibility()
    }

    fun getBroadCastReceiver(): BroadcastReceiver {
        return courseReceiver
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filters = IntentFilter()
        filters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_HEADING_LINE_MODE")
        filters.addAction("update_gps_course")
        filters.addAction("MAP_AUTO_ROTATION_ENABLED")
        filters.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SPEED_VIEW_SIZE")
        filters.addAction("CREATING_OFFLINE_MAP")
        filters.addAction("PLANNED_ROUTE_ID")
        LocalBroadcast.getInstance(context).registerReceiver(courseReceiver, filters);
        // The recheck on attach covers route or offline-map changes broadcast while the receiver
        // was unregistered.
        updateVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcast.getInstance(context).unregisterReceiver(courseReceiver);
    }
}
