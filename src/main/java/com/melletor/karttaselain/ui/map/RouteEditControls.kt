/*
 * Provides the on-map button bar for planning a route, shown only while settings report a planned
 * route. Its receiver, registered while the view is attached, re-evaluates visibility and button
 * states when the planned route, planning progress or selected marker changes. Each evaluation
 * ends by pushing the session's status text to StatusView. Button clicks go to companion functions
 * that act on the shared RouteSession instance and send local broadcasts; start and finish also
 * reach the host through the ActionCallback set by setEditControlsListener.
 */
package com.melletor.karttaselain.ui.map

import app.broadcast.LocalBroadcast
import app.map2.ActionCallback
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.melletor.karttaselain.R
import app.core.SettingsStore
import com.melletor.karttaselain.ui.main.Tutorials
import com.melletor.karttaselaincore.utils.DialogUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.sync.SyncDatabase
import routes.RouteSession

class RouteEditControls(context: Context, attributeSet: AttributeSet?) :
    RelativeLayout(context, attributeSet) {

    private val clearFab: FloatingActionButton
    private val finishButton: MaterialButton
    private val startButton: MaterialButton
    private val doneButton: MaterialButton
    private val cancelButton: MaterialButton
    private val addPointFab: FloatingActionButton
    private var controlsListener: ActionCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.route_edit_controls, this, true)
        clearFab = findViewById<FloatingActionButton>(R.id.clear_all_points)!!
        finishButton = findViewById<MaterialButton>(R.id.route_edit_finish)!!
        startButton = findViewById<MaterialButton>(R.id.route_edit_start)!!
        doneButton = findViewById<MaterialButton>(R.id.route_edit_done)!!
        cancelButton = findViewById<MaterialButton>(R.id.route_edit_cancel)!!
        addPointFab = findViewById<FloatingActionButton>(R.id.route_edit_add)!!

        doneButton.setOnClickListener { view -> onDoneClicked(context, view) }
        cancelButton.setOnClickListener { view -> onCancelClicked(context, view) }
        clearFab.setOnClickListener { view -> onClearClicked(context, view) }
        addPointFab.setOnClickListener { view -> onAddPointClicked(context, view)}
        startButton.setOnClickListener { view -> onStartClicked(context, this, view) }
        finishButton.setOnClickListener { view -> onFinishClicked(this, view) }
        updateControls()
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity, returning null if the chain ends
     * without one; the tutorial call uses the result.
     */
    private fun getActivity(): Activity? {
        var context = context;
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = (context as ContextWrapper).baseContext
        }
        return null
    }

    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "PLANNED_ROUTE_ID" -> updateControls()
                "route_planning_progress" -> updateControls()
                "SELECTED_MARKER_ID" -> updateControls()
            }
        }
    }

    private fun updateControls() {
        // The !! requires the session to hold a route whenever settings report a planned route.
        // Done needs at least two points and start at least one, so a single point enables start
        // but not done. All five action buttons are hidden while a marker is selected.
        if (SettingsStore.hasPlannedRoute(context)) {
            visibility = View.VISIBLE

            if (doneButton != null) {
                Tutorials.showRoutePlanningTutorial(this.getActivity(), this)
            }

            val session = RouteSession.getInstance(context)

            val points = session.getRoute()!!.getPoints(context)

            doneButton?.isEnabled = points.size > 1
            startButton?.isEnabled = points.isNotEmpty()
            val hasNoMarkerSelected = SettingsStore.getSelectedMarker(context) == null
            startButton?.visibility = if (hasNoMarkerSelected) View.VISIBLE else View.GONE
            doneButton?.visibility = if (hasNoMarkerSelected) View.VISIBLE else View.GONE
            cancelButton?.visibility = if (hasNoMarkerSelected) View.VISIBLE else View.GONE
            clearFab?.visibility = if (hasNoMarkerSelected) View.VISIBLE else View.GONE
            addPointFab?.visibility = if (hasNoMarkerSelected) View.VISIBLE else View.GONE
        } else {
            visibility = View.GONE
        }

        // Runs in both branches; updateStatus checks visibility itself, so nothing is sent when
        // the bar is hidden.
        updateStatus()
    }

    /**
     * Does nothing unless the bar is visible and a planned route id is stored.
     */
    fun updateStatus() {
        if (visibility == View.VISIBLE && SettingsStore.getPlannedRouteId(context) != null) {
            val text = RouteSession.getStatusText(context)
            StatusView.broadcastUpdateWith(context, text, null)
        }
    }

    /**
     * Registers on attach and unregisters on detach, so broadcasts sent while detached are missed;
     * the updateControls call then catches up with the current settings.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter().apply {
            addAction("PLANNED_ROUTE_ID")
            addAction("route_planning_progress")
            addAction("SELECTED_MARKER_ID")
        }

        LocalBroadcast.getInstance(context).registerReceiver(broadCastReceiver, filter)

        updateControls()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcast.getInstance(context).unregisterReceiver(broadCastReceiver)
    }

    fun setEditControlsListener(listener: ActionCallback) {
        controlsListener = listener
    }

    /**
     * updateControls also sets startButton visibility from marker selection and never touches
     * finishButton, so a later update can show start again alongside finish.
     */
    fun setRouteEditingMode(isRouteEditingMode: Boolean) {
        if (isRouteEditingMode) {
            startButton?.visibility = View.GONE
            finishButton?.visibility = View.VISIBLE
        } else {
            startButton?.visibility = View.VISIBLE
            finishButton?.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Reads the route id before finishPlanning runs, broadcasts route_planning_finished with
         * that id, and marks the annotation visible in the sync database.
         */
        private fun onDoneClicked(context: Context, view: View) {
            val routeId = SettingsStore.getPlannedRouteId(context)

            val session = RouteSession.getInstance(context)
            session.finishPlanning()

            val intent = Intent("route_planning_finished").apply {
                putExtra("id", routeId)
            }
            LocalBroadcast.getInstance(context).sendBroadcast(intent)

            SyncDatabase.getInstance(context).setAnnotationVisible(routeId, true)
        }

        /**
         * A missing or empty route ends planning at once with a route_planning_finished broadcast
         * that carries no id; otherwise a dialog is shown instead.
         */
        private fun onCancelClicked(context: Context, view: View) {

            val route = RouteSession.getInstance(context).getRoute()

            if (route == null || route.getPoints(context).isEmpty()) {
                val session = RouteSession.getInstance(context)
                session.finishPlanning()

                val intent = Intent("route_planning_finished")
                LocalBroadcast.getInstance(context).sendBroadcast(intent)
            } else {
                DialogUtils.showRoutePlanningFinishedDialog(context)
            }
        }

        private fun onClearClicked(context: Context, view: View) {
            val session = RouteSession.getInstance(context)
            // Clears by setting the session's end point to null.
            session.setEndPoint(null)
        }

        /**
         * Closes the route by making its first coordinate the end point, but only when there are
         * more than two coordinates. Three coordinates set the end to coordinate 0; two or fewer,
         * or no route at all, show a toast instead.
         */
        private fun onAddPointClicked(context: Context, view: View) {
            val session = RouteSession.getInstance(context)
            session.getRoute()?.let {
                val route = it
                val points = route.getCoordinates(context)
                if (points.size > 2) {
                    val start = points[0]
                    RouteSession.getInstance(context).setEndPoint(start)
                    return
                }
            }
            Toast.makeText(context, context.getString(R.string.laying_a_route_end_and_start_properties_are_not_the_same), Toast.LENGTH_SHORT).show()
        }

        /**
         * With no route or no points the host is asked through onAccept; otherwise the session
         * starts the route directly.
         */
        private fun onStartClicked(context: Context, view: RouteEditControls, clicked: View) {
            val session = RouteSession.getInstance(context)
            val planned = session.getRoute()

            if (planned == null || planned.getPoints(context).isEmpty()) {
                view.controlsListener?.onAccept()
            } else {
                RouteSession.getInstance(context).startRoute(context)
            }
        }

        /**
         * Finish only forwards to the host's onReject and does nothing if no listener is set.
         */
        private fun onFinishClicked(view: RouteEditControls, clicked: View) {
            view.controlsListener?.onReject()
        }
    }
}
