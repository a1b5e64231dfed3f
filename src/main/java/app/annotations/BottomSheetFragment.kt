package app.annotations

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.core.SettingsStore
import app.resources.ids.StringIds
import app.sync.CollectionSummary
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.melletor.karttaselain.ui.bottomsheet.AnimatedSheetFragmentContainer
import com.melletor.karttaselaincore.map.MapSessionManager
import com.melletor.karttaselaincore.token.KeywordCompletitionView
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import com.tokenautocomplete.TokenCompleteTextView
import app.groups.AnnotationGroup
import java.util.Locale

/**
 * Base of the map's bottom sheets. BottomSheetController adds a sheet to the
 * AnimatedSheetFragmentContainer under the tag "bottom_fragment", where it shows as a plain
 * fragment; shown with show() it would be a bottom sheet dialog. The view is built in code: a
 * title row, the rows that createContent adds in order, then a scrolling row of action buttons.
 *
 * @param draggable whether the container may drag this sheet away, see [isInsideSheet].
 */
abstract class BottomSheetFragment(private val draggable: Boolean) : BottomSheetDialogFragment(), KeywordsListener {

    private lateinit var titleRow: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var closeIcon: ImageView
    private lateinit var rowsLayout: LinearLayout
    private lateinit var buttonsLayout: LinearLayout
    private var locationView: TextView? = null
    private var keywordsView: KeywordCompletitionView? = null
    private var groupSpinner: Spinner? = null
    private var groups: List<AnnotationGroup> = emptyList()

    /**
     * Called when the container drags the sheet away, and by [dismiss]: the sheet drops the
     * selection or mode it was shown for.
     */
    abstract fun refreshContent()

    /**
     * Asked when the controller would show a sheet of the same type again: true replaces this
     * sheet with the new one, false keeps this one.
     */
    abstract fun canShowContent(): Boolean

    /**
     * Adds the sheet's title, rows and buttons; runs once from onCreateView.
     */
    abstract fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)

    /**
     * The group picked in the row that [setGroups] adds, or null for none.
     */
    val selectedGroup: AnnotationGroup?
        get() {
            val position = groupSpinner?.selectedItemPosition ?: return null
            // Position 0 is the empty choice.
            return if (position > 0) groups[position - 1] else null
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = dp(16)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, padding / 2, padding, padding / 2)

        titleRow = LinearLayout(context)
        titleRow.orientation = LinearLayout.HORIZONTAL
        titleRow.gravity = Gravity.CENTER_VERTICAL
        titleView = TextView(context)
        titleView.textSize = 18f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleRow.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        closeIcon = ImageView(context)
        closeIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        closeIcon.setOnClickListener { dismiss() }
        titleRow.addView(closeIcon, LinearLayout.LayoutParams(dp(40), dp(40)))
        content.addView(titleRow)

        rowsLayout = LinearLayout(context)
        rowsLayout.orientation = LinearLayout.VERTICAL
        content.addView(rowsLayout)

        buttonsLayout = LinearLayout(context)
        buttonsLayout.orientation = LinearLayout.HORIZONTAL
        val buttonsScroll = HorizontalScrollView(context)
        buttonsScroll.isHorizontalScrollBarEnabled = false
        buttonsScroll.addView(buttonsLayout)
        content.addView(buttonsScroll)

        val scrollView = NestedScrollView(context)
        scrollView.setBackgroundColor(Color.WHITE)
        scrollView.addView(content)

        createContent(inflater, container, savedInstanceState)
        return scrollView
    }

    /**
     * In the sheet container the sheet slides out, and the container removes it when the
     * animation ends; elsewhere it is dismissed as a dialog fragment is.
     */
    override fun dismiss() {
        val container = view?.parent
        if (container is AnimatedSheetFragmentContainer) {
            container.animateOut()
            refreshContent()
        } else {
            super.dismiss()
        }
    }

    /**
     * True when the screen point lies on this sheet and the sheet may be dragged, which lets the
     * container take the touch for a drag.
     */
    fun isInsideSheet(rawX: Float, rawY: Float): Boolean {
        val sheet = view ?: return false
        if (!draggable) {
            return false
        }
        val location = IntArray(2)
        sheet.getLocationOnScreen(location)
        return rawX >= location[0] && rawX < location[0] + sheet.width &&
            rawY >= location[1] && rawY < location[1] + sheet.height
    }

    /**
     * Sets the title text; hasIcon shows the close icon beside it, which dismisses the sheet.
     */
    fun setTitle(title: String?, hasIcon: Boolean = true) {
        titleView.text = title
        closeIcon.visibility = if (hasIcon) View.VISIBLE else View.GONE
    }

    fun setTitleWithDefaults(title: String?) {
        setTitle(title)
    }

    fun setTitleResource(titleRes: Int) {
        setTitle(getString(titleRes))
    }

    /**
     * Adds a view to the title row, before the close icon.
     */
    fun addTitleView(view: View) {
        titleRow.addView(view, titleRow.childCount - 1)
    }

    /**
     * Shows the coordinates of the location in one row, which later calls update; null hides it.
     */
    fun showLocation(location: LatLng?) {
        if (location == null) {
            locationView?.visibility = View.GONE
            return
        }
        val view = locationView ?: TextView(requireContext()).also {
            locationView = it
            rowsLayout.addView(it)
        }
        view.visibility = View.VISIBLE
        view.text = String.format(Locale.US, getString(StringIds.coordinatesFormat), location.latitude, location.longitude)
    }

    /**
     * Makes the location the map's target: the current map moves to it.
     */
    fun setTargetLocation(location: LatLng?) {
        MapSessionManager.getCurrentMap()?.tryMoveTo(location, null)
    }

    /**
     * A row in larger text, such as the item's name; dense leaves out the space around it.
     */
    fun addTextRow(name: String?, dense: Boolean): TextView {
        val view = TextView(requireContext())
        view.textSize = 20f
        view.text = name
        val space = if (dense) 0 else dp(8)
        view.setPadding(0, space, 0, space)
        rowsLayout.addView(view)
        return view
    }

    fun addPlainTextRow(text: String?) {
        val view = TextView(requireContext())
        view.text = text
        view.setPadding(0, dp(4), 0, dp(4))
        rowsLayout.addView(view)
    }

    fun setTextViewText(view: TextView?, text: String?) {
        view?.text = text
    }

    /**
     * A titled value row. The row is returned for [setInfoRowText]; subheadRes, when not 0, adds a
     * line of small text under the value. A locked row shows a lock in place of its value.
     */
    fun addInfoRow(title: String, value: String? = null, subheadRes: Int = 0, locked: Boolean = false): View {
        val context = requireContext()
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(0, dp(4), 0, dp(4))
        val titleText = TextView(context)
        titleText.textSize = 12f
        titleText.text = title
        row.addView(titleText)
        val valueText = TextView(context)
        if (locked) {
            valueText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0)
        } else {
            valueText.text = value
        }
        row.addView(valueText)
        if (subheadRes != 0) {
            val subhead = TextView(context)
            subhead.textSize = 12f
            subhead.setText(subheadRes)
            row.addView(subhead)
        }
        row.tag = valueText
        rowsLayout.addView(row)
        return row
    }

    fun addInfoRowWithDefaults(title: String, value: String?): View {
        return addInfoRow(title, value)
    }

    /**
     * Sets the value of a row from [addInfoRow] and shows the row.
     */
    fun setInfoRowText(row: View?, text: String?) {
        if (row == null) {
            return
        }
        val valueText = row.tag as TextView
        valueText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        valueText.text = text
        row.visibility = View.VISIBLE
    }

    fun setViewVisible(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Metres as text: above 1000 m in kilometres, otherwise in metres.
     */
    fun formatLength(length: Double): String {
        return if (length > 1000) {
            String.format(getString(StringIds.distanceKilometersFormat), length / 1000)
        } else {
            String.format(getString(StringIds.distanceMetersFormat), length)
        }
    }

    /**
     * Adds an action button; the buttons stand in one row that scrolls sideways.
     */
    fun addButton(textRes: Int, iconRes: Int, onClick: (View) -> Unit): MaterialButton {
        val button = MaterialButton(requireContext())
        updateButton(button, textRes, iconRes, onClick)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.marginEnd = dp(8)
        buttonsLayout.addView(button, params)
        return button
    }

    /**
     * Sets a button's text and icon, and its action when one is given.
     */
    fun updateButton(button: MaterialButton, textRes: Int, iconRes: Int, onClick: ((View) -> Unit)? = null) {
        button.setText(textRes)
        button.setIconResource(iconRes)
        if (onClick != null) {
            button.setOnClickListener { v -> onClick(v) }
        }
    }

    fun updateButtonWithDefaults(button: MaterialButton, textRes: Int, iconRes: Int) {
        updateButton(button, textRes, iconRes)
    }

    /**
     * An input row: a label from labelRes over a one-line field whose hint is the given text.
     */
    fun addInputEditText(labelRes: Int, hint: String?): EditText {
        val context = requireContext()
        val label = TextView(context)
        label.textSize = 12f
        label.setText(labelRes)
        rowsLayout.addView(label)
        val editText = EditText(context)
        editText.setSingleLine()
        editText.hint = hint
        rowsLayout.addView(editText)
        return editText
    }

    /**
     * Puts the value in the field as its hint, or as its text.
     */
    fun setEditTextValue(editText: EditText, value: String?, asHint: Boolean) {
        if (asHint) {
            editText.hint = value
        } else {
            editText.setText(value)
        }
    }

    /**
     * The keywords row. Every added or removed keyword is passed to onKeywordsChanged.
     */
    fun createKeywordsRow(keywords: String?, requestFocus: Boolean): KeywordCompletitionView {
        val view = KeywordCompletitionView(requireContext(), null)
        view.setupTokenView(requireContext(), object : TokenCompleteTextView.TokenListener<CollectionSummary> {
            override fun onTokenAdded(token: CollectionSummary) {
                onKeywordsChanged(view.keywordsJson)
            }

            override fun onTokenRemoved(token: CollectionSummary) {
                onKeywordsChanged(view.keywordsJson)
            }

            override fun onTokenIgnored(token: CollectionSummary) {
            }
        })
        view.addKeywordsFromJson(keywords)
        rowsLayout.addView(view)
        if (requestFocus) {
            view.requestFocus()
        }
        keywordsView = view
        return view
    }

    /**
     * Replaces the keywords in the keywords row.
     */
    fun keywordsRowWithDefaults(keywords: String?) {
        val view = keywordsView ?: return
        for (token in ArrayList(view.objects)) {
            view.removeObjectAsync(token)
        }
        view.addKeywordsFromJson(keywords)
    }

    /**
     * A row to pick the group an item goes to, read back through [selectedGroup]. The default
     * share group starts selected.
     */
    fun setGroups(groups: List<AnnotationGroup>) {
        this.groups = groups
        val context = requireContext()
        val names = ArrayList<String?>()
        names.add("")
        var selected = 0
        val defaultGroupId = SettingsStore.getDefaultShareGroupId(context)
        for ((index, group) in groups.withIndex()) {
            names.add(group.name)
            if (group.id == defaultGroupId) {
                selected = index + 1
            }
        }
        val spinner = groupSpinner ?: Spinner(context).also {
            groupSpinner = it
            rowsLayout.addView(it)
        }
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names)
        spinner.setSelection(selected)
    }

    fun hideKeyboard() {
        val token = activity?.currentFocus?.windowToken ?: return
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(token, 0)
    }

    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
