/*
 * An activity that records a harvest-amount report for one map location, read from the required
 * "location" LatLng extra. Five color swatches act as the amount scale; the tapped swatch's index
 * becomes harvestAmount. Send stores a pending MapFeedback through OfflineMapStore and enqueues
 * the upload service. Dialogs report a missing selection or success, and the DialogListener
 * callback finishes the activity when the success dialog's positive button is pressed.
 */
package com.melletor.karttaselain.ui.mapfeedback

import ui.themed.ThemedActivity

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import app.core.SettingsStore
import app.offlinemap.MapFeedback
import app.offlinemap.OfflineMapStore

import com.melletor.karttaselain.R
import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadIntentService
import com.melletor.karttaselaincore.utils.MessageDialogFragment
import com.mapboxlegacy.mapboxsdk.geometry.LatLng

import java.util.Date
import java.util.UUID

class CreateHarvestMapFeedbackActivity : ThemedActivity(), MessageDialogFragment.DialogListener {

    lateinit var editTextDescription: EditText
    private var selectedLayout: FrameLayout? = null
    /**
     * Holds the chosen swatch index 0–4, not a color value; null until a swatch is tapped, which
     * blocks submitting.
     */
    private var selectedColor: Int? = null
    private val sendSucceededTag = "dialog_sending_feedback_succeeded"
    private val missingFieldTag = "dialog_missing_field"
    private val mapIdExtra = "extra_map_id"
    private var mapId: String? = null

    lateinit var location: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mapId = intent.getStringExtra(mapIdExtra)
        // The extra is mandatory: a missing value throws at !! and a non-LatLng value throws at
        // the cast.
        val extraLocation: Parcelable = intent.getParcelableExtra<Parcelable>("location")!!
        location = extraLocation as LatLng

        setContentView(R.layout.harvest_feedback)
        editTextDescription = findViewById(R.id.feedback_description)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The upload service is enqueued as soon as the screen opens, whether or not anything is
        // submitted here.
        MapFeedbackUploadIntentService.enqueue(this)

        findViewById<Button>(R.id.send_feedback_button).setOnClickListener {
            onSubmitClick(this@CreateHarvestMapFeedbackActivity, it)
        }

        initColorPalette()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity, but the superclass handler still runs and its result is
            // returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Swatch layouts and colors are paired by index, so both lists must keep the same length and
     * order.
     */
    fun initColorPalette() {
        val color = listOf(
            findViewById<FrameLayout>(R.id.color1),
            findViewById<FrameLayout>(R.id.color2),
            findViewById<FrameLayout>(R.id.color3),
            findViewById<FrameLayout>(R.id.color4),
            findViewById<FrameLayout>(R.id.color5)
        )

        val selectedColor = listOf(
            android.graphics.Color.parseColor("#FFFFFF"),
            android.graphics.Color.parseColor("#CCE4F7"),
            android.graphics.Color.parseColor("#99C9EF"),
            android.graphics.Color.parseColor("#66AFE7"),
            android.graphics.Color.parseColor("#3394DF")
        )

        color.forEachIndexed { index, layout ->
            val drawable = ContextCompat.getDrawable(this, R.drawable.rounded_color_square_with_border) as LayerDrawable
            // The layer list must contain a GradientDrawable layer with id
            // android.R.id.background, or the cast throws.
            val background = drawable.findDrawableByLayerId(android.R.id.background) as GradientDrawable
            background.setColor(selectedColor[index])
            layout.background = drawable

            layout.setOnClickListener {
                onColorSelected(
                    this,
                    layout,
                    index,
                    it
                )
            }
        }
    }

    private fun onColorSelected(activity: CreateHarvestMapFeedbackActivity, layout: FrameLayout, index:Int, view: View) {
        // Removing child 0 drops the marker added by the previous selection, so only one swatch
        // carries the overlay; this relies on the marker being that swatch's first child.
        activity.selectedLayout?.removeViewAt(0)
        activity.selectedLayout = layout

        val selectedColor = FrameLayout(activity)
        selectedColor.setBackgroundResource(R.drawable.rounded_color_square_with_black_border)
        // A 60×60 pixel black-bordered square centered inside the swatch marks the selection.
        val params = FrameLayout.LayoutParams(60, 60, Gravity.CENTER)
        selectedColor.layoutParams = params
        layout.addView(selectedColor)
        // Tapping the third swatch (color3) stores 2.
        activity.selectedColor = index
    }

    private fun onSubmitClick(activity: CreateHarvestMapFeedbackActivity, view: View) {
        activity.submitFeedback()
    }

    fun submitFeedback() {

        // Only the swatch is required; an empty description is accepted.
        if (selectedColor == null) {
            MessageDialogFragment.showTextDialog(supportFragmentManager, missingFieldTag,
                getString(R.string.missing_field), getString(R.string.dismiss),
                null)
            return
        }

        val feedback = MapFeedback(MapFeedback.FeedbackType.HARVEST)
        // Each submission gets a random UUID, status "pending" and a creation time in epoch
        // milliseconds.
        feedback.id = UUID.randomUUID().toString()
        feedback.status = "pending"
        feedback.mapId = SettingsStore.getMapType(this).id
        feedback.createdAt = Date().time
        feedback.mapId = SettingsStore.getMapType(this).id
        feedback.lat = location.latitude
        feedback.lon = location.longitude
        feedback.description = editTextDescription.text.toString()
        feedback.targetSpecies = MapFeedback.TargetSpecies.bilberry
        // The swatch index goes straight into harvestAmount, with species fixed to bilberry.
        feedback.harvestAmount = selectedColor


        // Hide keyboard
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)

        // Saved locally first so the upload service enqueued next has a stored record to send.
        OfflineMapStore.getInstance(this).insertFeedback(feedback)

        // Launch upload service
        MapFeedbackUploadIntentService.enqueue(this)

        MessageDialogFragment.showTextDialog(supportFragmentManager, sendSucceededTag,
            getString(R.string.thanks_for_feedback), getString(R.string.dismiss),
            null)
    }

    override fun onPositiveClicked(dialogTag: String, object1: String?, object2: String?) {
        // Close activity when the succeeded dialog is dismissed
        if (sendSucceededTag == dialogTag) {
            finish()
        }
    }

    /**
     * The remaining dialog callbacks intentionally do nothing for either tag.
     */
    override fun onCancelled(dialogTag: String, object1: String?) {}

    override fun onNeutralClicked(dialogTag: String, object1: String, object2: String) {}

    override fun onNegativeClicked(dialogTag: String, object1: String) {}

}
