/*
 * A layout that moves itself out of the way of a sheet by animating its own bottom or left margin,
 * and can fade in or out as the sheet opens or closes. Sheet size reports arrive as local
 * broadcasts, sent through broadcastSize and picked up by a receiver that is registered while the
 * view is attached. The receiver picks a target margin from the sheet's height, width, orientation
 * and drag offset. It then calls animateBottomMargin or animateLeftMargin, which either run a
 * ValueAnimator or set the margin at once while the sheet is being dragged.
 */
package com.melletor.karttaselain.ui.bottomsheet

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.SettingsStore
import com.melletor.karttaselain.R
import kotlin.math.abs

/**
 when a child bottom sheet is inserted in this layout
 this class automatically changes needed margins
 thus consuming the available layout space ( and pushing views away below sheet )

 */
class SheetAwareLayout @JvmOverloads constructor(context: Context,attrs:AttributeSet?=null,defStyleAttr:Int=0):RelativeLayout(context,attrs,defStyleAttr){
    // child location indicates if sheet when attached below or slide from left

    val childLocationBottom=0

    //-----------------------------------
    // attributes also read from xml

    var childLocation=0
    set(value){
        // Each of these setters requests layout, so the assignments in init also request layout
        // once per attribute.
        field=value
        requestLayout()
    }

    var translationScale:Float=1f
        set(value){
            field=value
            requestLayout()
        }

    var hiddenWhenSheetOpen=false
        set(value){
            field=value
            requestLayout()
        }

    var hiddenWhenSheetClosed=false
        set(value){
            field=value
            requestLayout()
        }

    /**
     * Reads the four XML attributes by their index in the styleable array; the defaults (0, 1f,
     * false, false) apply when an attribute is not set.
     */
    init {
        val a: TypedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.app_core_SheetAwareLayout,
                defStyleAttr, 0)

        try {
             childLocation=(a.getInt(0,0))
             translationScale=(a.getFloat(3,1f))
             hiddenWhenSheetOpen=(a.getBoolean(2,false))
             hiddenWhenSheetClosed=(a.getBoolean(1,false))
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle()
        }
    }


    /**
     * Returns 0 while SettingsStore reports a planned route, otherwise the navigation_height
     * dimension, so this is the bottom margin for a closed sheet.
     */
    private fun bottomNavigationHeight()=
        if(SettingsStore.hasPlannedRoute(context)) 0 else
            resources.getDimension(R.dimen.navigation_height).toInt()

    /**
     * Records the target of the last fade rather than the current alpha; hide and show flip it
     * before their animation ends.
     */
    var hidden:Boolean=false

    lateinit var child:View

    private fun updateAlpha(layout:SheetAwareLayout,animation:ValueAnimator){
        val v=animation.animatedValue as Float
        layout.alpha=v
    }

    /**
     * Each frame writes the margin back through layoutParams, which makes the parent lay this view
     * out again.
     */
    private fun updateBottomMargin(params:ViewGroup.MarginLayoutParams,layout:SheetAwareLayout,animation:ValueAnimator){
        params.bottomMargin=animation.animatedValue as Int
        layout.layoutParams= params
    }

    private fun updateLeftMargin(params:ViewGroup.MarginLayoutParams,layout:SheetAwareLayout,animation:ValueAnimator){
        params.leftMargin=animation.animatedValue as Int
        layout.layoutParams= params
    }

    /**
     * Animates from whatever alpha the view has now, so a fade that starts during another fade
     * continues from the current value.
     */
    fun animateAlpha(value:Float,time:Long=300){
        val alpha: ValueAnimator = ValueAnimator.ofFloat(this.alpha,value)
        alpha.duration=time
        alpha.addUpdateListener { animator -> updateAlpha(this,animator) }
        alpha.start()
    }

 /**
  * The hidden check stops a second fade from starting when the layout is already fading out or
  * faded out.
  */
 fun hide(){
        if(!hidden) {
            hidden=true
            animateAlpha(0f)
        }
    }

    fun show() {
        if(hidden) {
            hidden=false
            animateAlpha(1f)
        }
    }

    /**
     * With a null slide offset the margin is animated over time milliseconds; with an offset it is
     * set at once so it follows a drag.
     */
    fun animateBottomMargin(newValue:Int,currentSheetSlideOffset:Float?=null,time:Long=300){
        val params = layoutParams as ViewGroup.MarginLayoutParams
        val originalValue:Int=params.bottomMargin
        if(currentSheetSlideOffset==null) {
            val marginAnimation: ValueAnimator = ValueAnimator.ofInt(originalValue, newValue)
            marginAnimation.duration=time
            marginAnimation.addUpdateListener { animator -> updateBottomMargin(params, this, animator) }
            marginAnimation.start()

            // A positive target margin other than the closed-sheet navigation height means the
            // sheet is open, so the layout is shown. Any other target hides it.
            if (hiddenWhenSheetClosed)
                if (newValue > 0 && newValue != bottomNavigationHeight()) show() else hide()

        } else {
            //set value directly
            params.bottomMargin=newValue
            layoutParams=params
            if(currentSheetSlideOffset<0.8f)
                if(hiddenWhenSheetClosed)
                    hide()
        }
    }

    /**
     * Unlike the bottom version, this uses a DecelerateInterpolator and scales the target by the
     * drag offset.
     */
    fun animateLeftMargin(newValue:Int, currentSheetSlideOffset:Float?=null, time:Long=300){
        val params = layoutParams as ViewGroup.MarginLayoutParams
        val originalValue:Int=params.leftMargin


        if(currentSheetSlideOffset==null) {
            val marginAnimation: ValueAnimator = ValueAnimator.ofInt(originalValue, newValue)
            marginAnimation.duration = time
            marginAnimation.interpolator = DecelerateInterpolator()
            marginAnimation.addUpdateListener { animator -> updateLeftMargin(params, this, animator) }
            marginAnimation.start()

            if (hiddenWhenSheetClosed)
                if (newValue > 0) show() else hide()
        }else{
            //set value directly
            params.leftMargin=(newValue*currentSheetSlideOffset).toInt()
            layoutParams=params

            if(abs(currentSheetSlideOffset)<0.8f)
                if(hiddenWhenSheetClosed)
                    hide()

        }
    }


    /**
     * The first child is stored as child, and the receiver depends on it for its GONE check.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter=IntentFilter()
        //always assume first child is the visible sheet top level child
        child=getChildAt(0)

        filter.addAction(SIZE_CHANGED_ACTION)
        filter.addAction("PLANNED_ROUTE_ID")
        // This registration is paired with the unregister in onDetachedFromWindow, so broadcasts
        // are received only while the view is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceiver,filter)

        //set bottom margin after view creation right away
        // _w/o_ waiting for navigation planner state change signal

       val params:ViewGroup.MarginLayoutParams= layoutParams as ViewGroup.MarginLayoutParams
       // Sets the closed-sheet margin at once, before any broadcast arrives.
       params.bottomMargin= bottomNavigationHeight()
       layoutParams= params

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastReceiver)
    }


    var broadCastReceiver:BroadcastReceiver= object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {

            // While the sheet child is GONE, all broadcasts are ignored, so margins stay as they
            // are.
            if(this@SheetAwareLayout.child.visibility== GONE) return
            if(intent.action=="PLANNED_ROUTE_ID") {
                val params:ViewGroup.MarginLayoutParams= layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin= bottomNavigationHeight()
                layoutParams= params

            }else if(intent.action== SIZE_CHANGED_ACTION) {


                val height: Int = intent.getIntExtra(EXTRA_SHEET_HEIGHT, 0)
                val width: Int = intent.getIntExtra(EXTRA_SHEET_WIDTH, 0)
                val orientation: Int = intent.getIntExtra(EXTRA_SHEET_ORIENTATION, 0)
                val floatValue:Float=intent.getFloatExtra(EXTRA_SHEET_DRAGGING,-1f)
                // A dragging value of exactly -1f maps to null, which chooses the animated path
                // over the direct set.
                val slideOffset:Float?=if(floatValue==-1f) null else floatValue

                // A height of 0 means the sheet is closed. A bottom layout returns to the
                // navigation height, and a left layout animates back to 0 without using the drag
                // offset.
                if(height==0) {
                    if(childLocation==childLocationBottom) animateBottomMargin(bottomNavigationHeight(),slideOffset) else animateLeftMargin(0)
                } else {
                    if(orientation== Configuration.ORIENTATION_PORTRAIT) {
                        if(childLocation==childLocationBottom)
                            // For example, a portrait height of 500 with translationScale 0.5
                            // gives a bottom margin of 250.
                            animateBottomMargin((translationScale * height).toInt(),slideOffset)
                        else
                            animateLeftMargin( 0)

                    }else{
                        // In landscape, a bottom layout drops its margin to 0, and a left layout
                        // moves right by the sheet width.
                        if(childLocation==childLocationBottom)
                            animateBottomMargin(0,slideOffset)
                        else
                            animateLeftMargin(width,slideOffset)
                    }
                }


            }
        }
    }

    companion object {
        /**
         * These keys are private, so broadcastSize is the only way in this code to build a size
         * intent the receiver understands.
         */
        private  val SIZE_CHANGED_ACTION = "BROADCAST_BOTTOM_SHEET_SIZE_CHANGED"
        private  val EXTRA_SHEET_HEIGHT = "bottom_sheet_height"
        private  val EXTRA_SHEET_WIDTH = "bottom_sheet_width"
        private  val EXTRA_SHEET_ORIENTATION = "bottom_sheet_orientation"
        private  val EXTRA_SHEET_DRAGGING = "bottom_sheet_dragging"

        /**
         * Sends synchronously through LocalBroadcastManager, so only receivers in this app process
         * get it. Pass -1f as draggingSlideOffset to request an animated change.
         */
        fun broadcastSize(context: Context, sheetWidth:Int,sheetHeight:Int, orientation:Int, draggingSlideOffset:Float) {
            val intent = Intent(SIZE_CHANGED_ACTION)
            intent.putExtra(EXTRA_SHEET_WIDTH, sheetWidth)
            intent.putExtra(EXTRA_SHEET_HEIGHT, sheetHeight)
            intent.putExtra(EXTRA_SHEET_ORIENTATION,orientation)
            intent.putExtra(EXTRA_SHEET_DRAGGING,draggingSlideOffset)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }
}
