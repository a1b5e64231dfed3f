/*
 * Shows at most one of three overlay icons in the middle of the map, chosen from app settings: a
 * create icon while an annotation is being created, a feedback icon while map feedback is being
 * created, and otherwise a map-center icon governed by planned-route state and the center mode. A
 * local broadcast receiver registered at construction re-runs updateIcons when center-mode,
 * annotation-creation or planned-route actions arrive. refreshIcon is a separate entry point that
 * reads the icons' current visibility, so it relies on updateIcons having run first. It may also
 * play a fade animation whose end hides the center icon.
 */
package com.melletor.karttaselain.ui.map

import app.broadcast.LocalBroadcast
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import com.melletor.karttaselain.R
import app.core.SettingsStore

class CenterView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private lateinit var mapCenterIcon: ImageView
    private lateinit var createIcon: ImageView
    private lateinit var feedbackIcon: ImageView
    private lateinit var fadeAnimation: Animation

    /**
     * Of the actions registered in init, only these three trigger a refresh; other matching
     * actions arrive here and are ignored.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_KSCORE_SETTING_UPDATED_MAP_CENTER_MODE" -> updateIcons()
                "CREATING_ANNOTATION" -> updateIcons()
                "PLANNED_ROUTE_ID" -> updateIcons()
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.center_view, this, true)
        mapCenterIcon = findViewById<ImageView>(R.id.map_center_icon)!!
        createIcon = findViewById<ImageView>(R.id.create_icon)!!
        feedbackIcon = findViewById<ImageView>(R.id.map_feedback_icon)!!
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.center_icon_fade)

        // Delays the fade by 1000 ms after startAnimation, so the center icon stays fully visible
        // for a second before it fades.
        fadeAnimation.startOffset = 1000

        fadeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // The fade itself does not change visibility, so the icon is set GONE here to keep it
            // hidden once the animation ends.
            override fun onAnimationEnd(animation: Animation) {
                mapCenterIcon.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        val filter = IntentFilter()
        filter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_TRACK_LOCATION")
        filter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_SHOWN_ANNOTATION_IDS")
        filter.addAction("show_keyword_names")
        filter.addAction("broadcast_marker_selected")
        filter.addAction("SELECTED_MARKER_ID")
        filter.addAction("CREATING_ANNOTATION")
        filter.addAction("BROADCAST_KSCORE_SETTING_UPDATED_MAP_CENTER_MODE")
        filter.addAction("PLANNED_ROUTE_ID")
        // Registered with the view's context at construction; the updateIcons call right after
        // applies the current settings before any broadcast arrives.
        LocalBroadcast.getInstance(context).registerReceiver(broadCastReceiver, filter)
        updateIcons()
    }

    /**
     * Checks run in priority order: annotation creation wins over map feedback, which wins over
     * the center icon. In the fallback, a planned route forces the center icon visible whatever
     * the mode; otherwise mode "1" shows it, "0" and "2" hide it, and a null mode leaves its
     * visibility as it was.
     */
    fun updateIcons() {
        if (SettingsStore.isCreatingAnnotation(context)) {
            createIcon.visibility = View.VISIBLE
            feedbackIcon.visibility = View.GONE
            mapCenterIcon.visibility = View.GONE
        } else if (SettingsStore.isMapFeedbackCreating(context)) {
            createIcon.visibility = View.GONE
            feedbackIcon.visibility = View.VISIBLE
            mapCenterIcon.visibility = View.GONE
        } else {
            createIcon.visibility = View.GONE
            feedbackIcon.visibility = View.GONE

            if (SettingsStore.hasPlannedRoute(context)) {
                mapCenterIcon.visibility = View.VISIBLE
            } else {
                val currentMode = SettingsStore.getMapCenterMode(context)

                when (currentMode) {
                    "1" -> mapCenterIcon.visibility = View.VISIBLE
                    "0" -> mapCenterIcon.visibility = View.GONE
                    "2" -> mapCenterIcon.visibility = View.GONE
                    null -> {}
                }
            }
        }
    }

    /**
     * Unlike updateIcons, this ignores the planned-route override for showing the icon and hides
     * it whenever the mode is "0" or another icon is visible; any other mode, null included, shows
     * it. Example: mode "2" with no planned route shows the icon, starts the fade after its 1000
     * ms offset, and onAnimationEnd then hides it; with a planned route the icon stays visible
     * without fading.
     */
    fun refreshIcon() {
        val currentMode = SettingsStore.getMapCenterMode(context)

        if (currentMode == "0" ||
            createIcon.visibility == View.VISIBLE ||
            feedbackIcon.visibility == View.VISIBLE
        ) {
            mapCenterIcon.visibility = View.GONE
        } else {
            mapCenterIcon.visibility = View.VISIBLE

            if (currentMode == "2" && !SettingsStore.hasPlannedRoute(
                    context
                )
            ) {
                mapCenterIcon.startAnimation(fadeAnimation)
            }
        }
    }
}
