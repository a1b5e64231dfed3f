/*
 * Hosts a bottom sheet fragment, or a side sheet in landscape, that the user can drag away, and
 * moves a separate map container along with it. The orientation is fixed at construction and
 * decides whether translationX or translationY is driven. onInterceptTouchEvent records the down
 * position and claims a move once it passes the touch slop; onTouchEvent then drags the sheet,
 * hides it past 30% of its size, or snaps it back on release. onLayout replays show() on every
 * size change, and animateOut removes the fragment and clears the stored size.
 * setMapFragmentContainer must be called before any layout or drag, because the map container is
 * lateinit.
 */
package com.melletor.karttaselain.ui.bottomsheet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import app.annotations.BottomSheetFragment

class AnimatedSheetFragmentContainer : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Orientation is read only once here, so the view must be recreated to follow a rotation.
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        translationProperty = if (landscape) "translationX" else "translationY"

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }


    private lateinit var scrollView: NestedScrollView
    private var fragmentManager: FragmentManager? = null
    private lateinit var mapFragmentContainer: ViewGroup

    /**
     * Size from the last show(); the value 0 means nothing is shown, so the next layout animates
     * the sheet in from fully off-screen.
     */
    private var previousHeight = 0f
    private var previousWidth = 0f

    private var touchStartPosition = 0f
    private var dragging = false
    private val animationDuration = 300L

    // Landscape or portrait
    private val landscape: Boolean
    private val translationProperty: String

    /**
     * The value -1 means no pointer is tracked; findPointerIndex(-1) returns -1, so the move
     * branches are skipped.
     */
    private var activePointerId: Int = -1
    private var touchSlop: Int
    /**
     * Fraction of the sheet's width or height. For example, a 400 px landscape sheet hides once it
     * is dragged more than 120 px to the left.
     */
    private val dismissThreshold = 0.3


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Only the first direct NestedScrollView child is used. If there is none, scrollView stays
        // uninitialized, and the isInitialized check in onInterceptTouchEvent guards against that.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is NestedScrollView) {
                scrollView = child
                break
            }
        }
    }


    /**
     * Drags the sheet while a drag is active and hides it or snaps it back
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {

            MotionEvent.ACTION_MOVE -> {
                // Moves are handled only while the pointer from ACTION_DOWN is still present and
                // onInterceptTouchEvent has started a drag.
                if (event.findPointerIndex(activePointerId) != -1 && dragging) {

                    val pos = if (landscape) event.rawX else event.rawY
                    val relativePos = pos - touchStartPosition

                    moveSheet(relativePos)

                    // The hide threshold will be in pixel values
                    if (getTranslation() * (if (landscape) -1 else 1) > getSize() * dismissThreshold) {

                        // Tracking is cleared before hide(), so later moves of the same gesture
                        // cannot trigger hide() a second time.
                        activePointerId = -1
                        dragging = false
                        hide()
                        return false

                    }

                    return true
                }
                return super.onTouchEvent(event)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    activePointerId = -1
                    dragging = false
                    snapBack()
                }

                // Up and cancel are always consumed, even when no drag was active.
                return true
            }

            else -> {
                return super.onTouchEvent(event)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount > 0) {
            // Show again whenever the width or height differs from the last shown size
            if (previousHeight.toInt() != height ||
                previousWidth.toInt() != width
            ) {
                show()
            }
        }
    }


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val frag = getFragment()
        // Touches outside the sheet, or with no fragment found, are never intercepted.
        if (frag != null && frag.isInsideSheet(ev.rawX, ev.rawY)) {

            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {

                    if (ev.findPointerIndex(activePointerId) != -1) {

                        val pos = if (landscape) ev.rawX else ev.rawY
                        val relativePos = pos - touchStartPosition
                        // Landscape drags count only when leftward past the slop. Portrait drags
                        // count only when downward past the slop and the scroll view is already at
                        // its top, so the content scrolls before the sheet moves.
                        if (if (landscape) relativePos < -touchSlop else (relativePos > touchSlop &&
                                !(::scrollView.isInitialized && scrollView.canScrollVertically(-1)))
                        ) {
                            // The start is reset to the current position so the sheet begins at 0
                            // instead of jumping by the slop distance.
                            touchStartPosition = pos
                            dragging = true
                            return true
                        }

                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    activePointerId = ev.getPointerId(0)
                    touchStartPosition = if (landscape) ev.rawX else ev.rawY
                    dragging = false
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }


    /**
     * Moves the sheet and map according to given distance
     */
    private fun moveSheet(relativePos: Float) {
        // Follow finger but limit to bottom
        if (landscape) {
            // Drags away from the dismiss direction are clamped to 0, so the sheet never passes
            // its resting place.
            translationX = min(relativePos, 0f)
            // The map moves half of the sheet's distance
            mapFragmentContainer.translationX = width / 2 + translationX * 0.5f
        } else {
            translationY = max(relativePos, 0f)
            // For example, with a height of 800 and a 200 px drag, the map goes from -400 to -300.
            mapFragmentContainer.translationY = -height / 2 + translationY * 0.5f
        }

        // The fraction uses the unclamped distance. A 200 px drag on an 800 px sheet sends 0.75.
        notifyLayoutChanged(context, width, height, 1 - abs(relativePos / getSize()))
    }

    private fun show() {
        context?.let {
            this.visibility = View.VISIBLE

            val sheetTranslations = mutableSetOf<Animator>()

            // On the first show the previous size is 0, so a portrait 800 px sheet slides from 800
            // to 0 while the map moves from 0 to -400. A resize from 800 to 600 starts the sheet
            // at -200 and moves the map from -400 to -300.
            val sheetFromY = (getSize() - getPreviousSize()) * if (landscape) -1 else 1
            val mapFromY = getPreviousSize() * (if (landscape) 1 else -1) / 2f
            val mapToY = getSize() * (if (landscape) 1 else -1) / 2f

            sheetTranslations.add(
                ObjectAnimator.ofFloat(this, translationProperty, sheetFromY, 0f).apply {
                    duration = animationDuration
                    interpolator = DecelerateInterpolator()
                }
            )
            sheetTranslations.add(
                ObjectAnimator.ofFloat(
                    mapFragmentContainer,
                    translationProperty,
                    mapFromY,
                    mapToY
                ).apply {
                    duration = animationDuration
                    interpolator = DecelerateInterpolator()
                }
            )

            // The sizes are stored before the animation, so layouts during the animation at the
            // same size do not restart it.
            previousHeight = height.toFloat()
            previousWidth = width.toFloat()


            AnimatorSet().apply {
                playTogether(sheetTranslations)
                start()
            }

            // -1f is passed in place of the drag fraction that moveSheet sends.
            notifyLayoutChanged(it, width, height, -1f)
        }
    }


    fun animateOut() {
        context?.let {
            getFragment()?.let { fragment ->
                val sheetTranslations = mutableSetOf<Animator>()
                val translation = getTranslation()
                // Target is one full size off-screen: negative X in landscape, positive Y in
                // portrait. The map returns to 0.
                val size = getSize() * (if (landscape) -1 else 1)
                val mapTranslation = getMapTranslation()

                sheetTranslations.add(ObjectAnimator.ofFloat(
                    this,
                    translationProperty,
                    translation,
                    size.toFloat()
                ).apply {
                    duration = animationDuration
                    interpolator = DecelerateInterpolator()
                })
                sheetTranslations.add(
                    ObjectAnimator.ofFloat(
                        mapFragmentContainer,
                        translationProperty,
                        mapTranslation,
                        0f
                    ).apply {
                        duration = animationDuration
                        interpolator = DecelerateInterpolator()
                    }
                )

                AnimatorSet().apply {
                    playTogether(sheetTranslations)
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)

                            // The animation completed. Safe to remove the view

                            fragmentManager?.beginTransaction()?.remove(fragment)?.commit()

                            // The next lines are so that onLayout will get called also the next time _this_ will need to be visible again
                            fragmentManager?.executePendingTransactions()
                            previousHeight = 0f
                            previousWidth = 0f
                        }
                    })
                    start()
                }
            }

            // Runs immediately, not when the animation ends, and also when no fragment is found
            // and nothing animates.
            notifyLayoutChanged(it, 0, 0, -1f)
        }
    }


    private fun snapBack() {
        val sheetFromY = getTranslation()
        val mapFromY = getMapTranslation()
        // Restores the map to its resting offset, the same one show() ends at. For example, -400
        // for an 800 px portrait sheet.
        val mapToY = getSize() * (if (landscape) 1 else -1) / 2f

        val sheetTranslations = mutableSetOf<Animator>()

        sheetTranslations.add(
            ObjectAnimator.ofFloat(
                this,
                translationProperty,
                sheetFromY,
                0f
            ).apply {
                duration = animationDuration
                interpolator = DecelerateInterpolator()
            }
        )
        sheetTranslations.add(
            ObjectAnimator.ofFloat(
                mapFragmentContainer,
                translationProperty,
                mapFromY,
                mapToY
            ).apply {
                duration = animationDuration
                interpolator = DecelerateInterpolator()
            }
        )

        AnimatorSet().apply {
            playTogether(sheetTranslations)
            start()
        }

        notifyLayoutChanged(context, width, height, -1f)
    }


    private fun hide() {
        animateOut()

        // Runs while the exit animation plays; the fragment is removed only when that animation
        // ends.
        getFragment()?.refreshContent()
    }


    private fun getFragment(): BottomSheetFragment? {
        // Returns null before attach, when the context is not an AppCompatActivity, or when no
        // fragment has this tag.
        return fragmentManager?.findFragmentByTag("bottom_fragment") as? BottomSheetFragment
    }

    fun setMapFragmentContainer(mapFragmentContainer: ViewGroup) {
        this.mapFragmentContainer = mapFragmentContainer
    }

    private fun getTranslation(): Float {
        return if (landscape) translationX else translationY
    }

    private fun getMapTranslation(): Float {
        return if (landscape) mapFragmentContainer.translationX else mapFragmentContainer.translationY
    }

    private fun getPreviousSize(): Float {
        return if (landscape) previousWidth else previousHeight
    }

    /**
     * The sheet's extent along the drag axis, in pixels.
     */
    private fun getSize(): Int {
        return if (landscape) width else height
    }


    private fun notifyLayoutChanged(
        context: Context,
        width: Int,
        height: Int,
        changeAlphaTo: Float
    ) {
        // The orientation passed is read at call time, while the drag axis was fixed in the
        // constructor.
        SheetAwareLayout.broadcastSize(
            context,
            width,
            height,
            this.resources.configuration.orientation,
            changeAlphaTo
        )
    }

}
