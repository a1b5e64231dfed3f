/*
 * Collects a map feedback report for a location passed in the launching intent, checks that a
 * reason and a target are chosen, builds a MapFeedback record, stores it through OfflineMapStore
 * and enqueues MapFeedbackUploadIntentService. The contact fields are filled from SettingsStore
 * and written back on every edit, so they carry over to the next report whether or not this one is
 * sent. Validation failures show a dialog or a field error and store nothing. The dialog callbacks
 * from DialogListener close the activity only on the success dialog's positive button. All views
 * are lateinit and assigned in onCreate, which must run before submitFeedback.
 */
package com.melletor.karttaselain.ui.mapfeedback

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.melletor.karttaselain.R
import ui.themed.ThemedActivity
import app.offlinemap.MapFeedback
import app.offlinemap.OfflineMapStore
import app.core.SettingsStore
import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadIntentService
import com.melletor.karttaselaincore.utils.MessageDialogFragment
import com.melletor.karttaselaincore.utils.MessageDialogFragment.DialogListener
import com.google.android.material.button.MaterialButtonToggleGroup
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import java.util.Date
import java.util.UUID

class CreateMapFeedbackActivity : ThemedActivity(), DialogListener {
    private val sendingDialogTag = "dialog_sending_feedback"
    private val succeededDialogTag = "dialog_sending_feedback_succeeded"

    private val sendFeedbackRequestKey = "request_send_feedback"

    private val createdDialogTag = "dialog_feedback_created"
    private val missingFieldDialogTag = "dialog_missing_field"

    private val mapIdExtraKey = "extra_map_id"
    private val feedbackCreatedExtraKey = "extra_feedback_created"

    private var mapId: String? = null
    /**
     * Spinner index of the entry that reveals the free-text target field; the selection listener
     * and submitFeedback both compare against this index.
     */
    private val otherTargetPosition = 5
    lateinit var editTextDescription: EditText
    lateinit var editTextFeedbackTargetDescription: EditText
    lateinit var location:LatLng
    lateinit var submitButton: Button
    // Contact
    lateinit var editTextName: EditText
    lateinit var editTextEmail: EditText
    lateinit var editTextPhoneNumber: EditText
    // Map feedback reason
    lateinit var feedBackReasonToggle: MaterialButtonToggleGroup
    /**
     * Holds the label text of the most recently checked reason button, and is null until a button
     * is checked; unchecking a button leaves it unchanged.
     */
    private var feedbackReason: String? = null
    // Things list
    lateinit var mapFeedbackTargetSpinner: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mapId = intent.getStringExtra(mapIdExtraKey)
        // The "location" extra is required: the non-null assertion throws if the caller did not
        // supply a LatLng under that key.
        location = intent.getParcelableExtra<LatLng>("location")!!
        setContentView(R.layout.activity_map_feedback)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The upload service is enqueued here when the screen opens, and again after each insert
        // in submitFeedback.
        MapFeedbackUploadIntentService.enqueue(this)

        editTextFeedbackTargetDescription = findViewById(R.id.editTextFeedbackTargetDescription)
        // Starts hidden and is shown only while the spinner is on otherTargetPosition.
        editTextFeedbackTargetDescription.visibility = View.GONE

        editTextDescription = findViewById(R.id.editTextDescription)

        submitButton = findViewById(R.id.submitButton)

        editTextName = findViewById(R.id.editTextName)
        // The text is set before the watcher is attached, so prefilling does not write back to
        // SettingsStore; every later keystroke does.
        editTextName.setText(SettingsStore.getMapFeedbackContactName(applicationContext))
        editTextName.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                SettingsStore.setMapFeedbackContactName(applicationContext, editable.toString())
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        editTextEmail = findViewById(R.id.editTextEmail)
        editTextEmail.setText(SettingsStore.getMapFeedbackContactEmail(applicationContext))
        editTextEmail.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                SettingsStore.setMapFeedbackContactEmail(applicationContext, editable.toString())
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber)
        editTextPhoneNumber.setText(SettingsStore.getMapFeedbackContactPhone(applicationContext))
        editTextPhoneNumber.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                SettingsStore.setMapFeedbackContactPhone(applicationContext, editable.toString())
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Map feedback reason
        feedBackReasonToggle = findViewById(R.id.feedbackReasonButton)
        // Only check events update the reason; for example, checking a button labelled "Missing"
        // sets feedbackReason to "Missing".
        feedBackReasonToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                val button = findViewById<Button>(checkedId)
                feedbackReason = button.text.toString()
            }
        }

        // Map feedback target list
        mapFeedbackTargetSpinner = findViewById(R.id.mapFeedbackTargetSpinner)
        mapFeedbackTargetSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Either branch clears any earlier validation error; leaving the Other entry also
                // empties the text, so coming back to it starts blank.
                if (position == otherTargetPosition) {
                    editTextFeedbackTargetDescription.error = null
                    editTextFeedbackTargetDescription.visibility = View.VISIBLE
                } else {
                    editTextFeedbackTargetDescription.error = null
                    editTextFeedbackTargetDescription.visibility = View.GONE
                    editTextFeedbackTargetDescription.setText("")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        this.findViewById<Button>(R.id.sendButton).setOnClickListener {
            submitFeedback()
        }
    }

    fun submitFeedback () {
        // Checks run in a fixed order (reason, then target, then Other description), and each
        // failure returns before any record is built or stored.
        if (feedbackReason == null) {
            MessageDialogFragment.showTextDialog(supportFragmentManager,
                missingFieldDialogTag,
                getString(R.string.feedback_missing_what_fix),
                getString(R.string.dialog_ok),
            null)

            return
        }
        // Position 0 counts as no target chosen.
        if (mapFeedbackTargetSpinner.selectedItemPosition == 0) {
            MessageDialogFragment.showTextDialog(supportFragmentManager,
                missingFieldDialogTag,
                getString(R.string.feedback_missing_select_target),
                getString(R.string.dialog_ok),
                null)

            return
        }
        // Unlike the other checks, this one marks the text field with an error instead of showing
        // a dialog.
        if (mapFeedbackTargetSpinner.selectedItemPosition == otherTargetPosition &&
            TextUtils.isEmpty(editTextFeedbackTargetDescription.text.toString())) {
            editTextFeedbackTargetDescription.error = getString(R.string.feedback_missing_description)

            return
        }

        // OK, feedback content should be ok
        val mapFeedback = MapFeedback(MapFeedback.FeedbackType.MML)
        // A new random id is made on each call, so every successful send creates a separate
        // record.
        mapFeedback.id = UUID.randomUUID().toString()
        // TODO: any better way?
        mapFeedback.status = "pending"  // Is status required?
        // The map id comes from the current map type in SettingsStore, not from the mapId intent
        // extra.
        mapFeedback.mapId = SettingsStore.getMapType(this).id
        // For Other, the typed description becomes the target; otherwise the spinner's selected
        // item is used, and the cast requires the adapter's items to be Strings.
        mapFeedback.target = if (mapFeedbackTargetSpinner.selectedItemPosition == otherTargetPosition) {
            editTextFeedbackTargetDescription.text.toString()
        } else {
            mapFeedbackTargetSpinner.selectedItem as String
        }
        mapFeedback.reason = feedbackReason
        // Creation time in milliseconds since the epoch.
        mapFeedback.createdAt = Date().time
        mapFeedback.description = editTextDescription.text.toString()
        mapFeedback.mapId = SettingsStore.getMapType(this).id
        mapFeedback.lat = location.latitude
        mapFeedback.lon = location.longitude
        mapFeedback.contactName = editTextName.text.toString()
        mapFeedback.contactEmail = editTextEmail.text.toString()
        mapFeedback.contactPhone = editTextPhoneNumber.text.toString()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard before the result dialog appears.
        imm.hideSoftInputFromWindow(this.window.decorView.windowToken, 0)

        // The record is inserted locally before the upload service is enqueued a second time.
        OfflineMapStore.getInstance(this).insertFeedback(mapFeedback)
        MapFeedbackUploadIntentService.enqueue(this)
        MessageDialogFragment.showTextDialog(supportFragmentManager,
            succeededDialogTag,
            getString(R.string.feedback_sent),
            getString(R.string.dialog_ok),
            null)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The action bar Up arrow, enabled in onCreate, finishes the activity; the event is still
        // passed to the superclass.
        if (menuItem.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(menuItem)
    }
    override fun onNeutralClicked(tag: String, value: String, optionalExtraValue: String?) {
    }
    /**
     * Only the success dialog reacts to its positive button, by closing the screen; the
     * missing-field dialog's OK does nothing here.
     */
    override fun onPositiveClicked(tag: String, value: String?, optionalExtraValue: String?) {
        when (tag) {
            succeededDialogTag -> {
                finish()
            }
        }
    }

    override fun onNegativeClicked(tag: String, value: String) {
    }

    override fun onCancelled(tag: String, value: String?) {
    }

}
