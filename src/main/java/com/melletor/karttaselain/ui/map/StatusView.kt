/*
 * Shows the current session identifier in a status bar while a session exists and an offline map
 * is being created or a route is planned, and hides itself otherwise. While attached to a window,
 * the view listens for the local "update_status_text" broadcast and recomputes its text,
 * background and visibility from SessionStore and SettingsStore. The companion functions send that
 * broadcast. broadcastUpdateWith writes the new session values to SessionStore first, so the
 * receiver reads them when it refreshes.
 */
package com.melletor.karttaselain.ui.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.broadcast.LocalBroadcast
import com.melletor.karttaselain.R
import app.core.SettingsStore
import app.map2.SessionStore

class StatusView : RelativeLayout {
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "update_status_text" -> updateStatus()
            }
        }
    }

    private val statusText: TextView
    private var containerLayout: View

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.statusbar, this, true)
        statusText = findViewById<TextView>(R.id.statusCardText)!!
        containerLayout = findViewById<View>(R.id.statusCardContainerLayout)!!

        updateStatus()
    }

    /**
     * Returns whether the bar is shown. When it is hidden, the text and background keep their last
     * values, because only visibility changes.
     */
    private fun updateStatus(): Boolean {
        val isEnabled = SessionStore.getSessionId() != null
                && (SettingsStore.isCreatingOfflineMap(context) || SettingsStore.hasPlannedRoute(context))

        if (isEnabled) {
            statusText.text = SessionStore.getSessionId()

            // Null or 0 means no session color. A color int of 0 would be fully transparent, so
            // the user's custom info bar color, or the theme default, is used instead. Any other
            // index is applied directly as an ARGB color.
            if(SessionStore.getSessionIndex() == null || SessionStore.getSessionIndex() == 0) {
                containerLayout.background = ColorDrawable(
                    SettingsStore.getCustomColor(
                        context,
                        SettingsStore.ThemeColorKey.InfoBar,
                        ContextCompat.getColor(context, R.color.theme_color_info_bar)
                    )
                )
            }
            else {
                containerLayout.setBackgroundColor(SessionStore.getSessionIndex()!!)
            }
        }
        visibility = if (isEnabled) VISIBLE else GONE

        return isEnabled
    }

    fun getBroadCastReceiver(): BroadcastReceiver {
        return statusReceiver
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter()
        filter.addAction("update_status_text")
        // The receiver is registered only while the view is attached. The refresh that follows
        // picks up session or setting changes broadcast while the view was detached.
        LocalBroadcast.getInstance(context).registerReceiver(statusReceiver, filter);
        updateStatus()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcast.getInstance(context).unregisterReceiver(statusReceiver);
    }

    companion object {
        @JvmStatic
        fun broadcastUpdate(context: Context?) {
            // A null context throws here because of the !! assertion.
            LocalBroadcast.getInstance(context!!).sendBroadcast(Intent("update_status_text"))
        }

        fun broadcastUpdateWith(context: Context?, sessionId: String?, sessionColor: Int?) {
            val intent = Intent("update_status_text")
            // Both values are stored before the broadcast is sent, so updateStatus reads the new
            // id and color rather than stale ones.
            SessionStore.setSessionId(sessionId);
            SessionStore.setSessionIndex(sessionColor);

            LocalBroadcast.getInstance(context!!).sendBroadcast(intent)
        }
    }
}
