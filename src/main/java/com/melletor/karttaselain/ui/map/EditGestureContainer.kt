/*
 * Tracks drags over a frame layout while editing is on and reports the point's accumulated offset
 * to a PointSelectionListener without consuming any touches. beginEdit fixes the starting point
 * and listener and turns editing on. Moves are reported only while the resulting point stays
 * strictly inside the container, and each lift adds the last accepted move to the running
 * translation. reset clears all state, calls the listener's onCancel and turns editing off, so a
 * later beginEdit can take effect again.
 */
package com.melletor.karttaselain.ui.map

import app.map2.PointSelectionListener
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class EditGestureContainer(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet) {

    private var downX: Float? = null
    private var downY: Float? = null

    private var startX: Float? = null
    private var startY: Float? = null

    private var deltaX = 0f
    private var deltaY = 0f
    private var translateX = 0f
    private var translateY = 0f

    var isEditing: Boolean = false

    private var listener: PointSelectionListener? = null

    /**
     * Returns the superclass result, so children still receive the events; interception is used
     * only to observe them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val lst = listener

        if (isEditing && ev != null && lst != null) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y

                }

                MotionEvent.ACTION_MOVE -> {
                    // If no down was seen, the first move becomes the reference point.
                    if (downX == null) {
                        downX = ev.x
                        downY = ev.y
                    }

                    val diffX = ev.x - downX!!
                    val diffY = ev.y - downY!!

                    // startX and startY must already be set by beginEdit. Example: start
                    // (100,200), translation (10,0) and diff (30,-50) put the point at (140,150),
                    // which is reported as offset (40,-50) if it lies inside the width and height.
                    if (startX!! + translateX + diffX < width && startX!! + translateX + diffX > 0
                        && startY!! + translateY + diffY < height && startY!! + translateY + diffY  > 0) {
                        lst.onPointMoved(translateX + diffX, translateY + diffY)
                        // Only accepted moves update the delta, so a drag that leaves the bounds
                        // keeps the last in-bounds offset for the lift.
                        deltaX = diffX
                        deltaY = diffY
                    }
                }

                MotionEvent.ACTION_UP -> {
                    translateX += deltaX
                    translateY += deltaY
                    deltaX = 0f
                    deltaY = 0f
                }

                else -> {}
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    fun beginEdit(x: Float, y: Float, listener: PointSelectionListener) {
        // Ignored while a start point exists, so a second call before reset changes neither the
        // start nor the listener.
        if (startX == null) {
            startX = x
            startY = y
            isEditing = true
            this.listener = listener
        }
    }

    fun reset() {
        downX = null
        downY = null

        startX = null
        startY = null

        deltaX = 0f
        deltaY = 0f
        translateX = 0f
        translateY = 0f

        listener?.onCancel()

        isEditing = false
    }
}
