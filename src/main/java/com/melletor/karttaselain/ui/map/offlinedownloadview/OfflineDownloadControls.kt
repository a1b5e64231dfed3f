package com.melletor.karttaselain.ui.map.offlinedownloadview

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import app.ui.dialog.AppStorage
import app.ui.dialog.LocationSettings
import app.ui.dialog.AppFolders
import app.ui.dialog.TimeRounding

import app.core.SettingsStore
import app.core.SettingsStore.ThemeColorKey.ButtonFab
import app.core.SettingsStore.ThemeColorKey.InfoBar

import app.downloads.ui.TaskPool

import app.broadcast.LocalBroadcast

import com.melletor.karttaselain.R
import com.melletor.karttaselain.ui.map.StatusView
import com.melletor.karttaselaincore.routes.RouteRecordingDialogActivity
import com.melletor.karttaselaincore.utils.MessageDialogFragment

import offline.map.OfflineMapBridge

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Map overlay that is shown only while SettingsStore reports an offline map is being created. It
 * estimates the download size, checks it against free space, and enables the start button to
 * match.
 */
class OfflineDownloadControls(context: Context, ignored: AttributeSet?) : RelativeLayout(context, ignored) {

    private val broadcastReceiver: BroadcastReceiver

    private val fabButton: View

    private var adapter: OfflineMapBridge? = null

    val broadCastReceiver: BroadcastReceiver
        get() = broadcastReceiver

    init {
        LayoutInflater.from(context).inflate(R.layout.map_download_controls, this, true)

        // Recomputes the state when a "dialog_start_offline_download" broadcast arrives. It only
        // receives while the view is attached, because registration is tied to the window
        // callbacks below.
        this.broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {

                    "dialog_start_offline_download" -> updateState()
                }
            }
        }

        fabButton = findViewById(R.id.offline_download_start_fab)
        ViewCompat.setBackgroundTintList(fabButton, ColorStateList.valueOf(
            SettingsStore.getCustomColor(context, ButtonFab, ContextCompat.getColor(context, R.color.primary))))

        fabButton.setOnClickListener { toggleOfflineMapDownload(context, this@OfflineDownloadControls, it)}
        ViewCompat.setBackgroundTintList(fabButton, ColorStateList.valueOf(
            SettingsStore.getCustomColor(context, ButtonFab, ContextCompat.getColor(context, R.color.primary))))

        val downloadButton = findViewById<View>(R.id.offline_download_freeze_fab)
        ViewCompat.setBackgroundTintList(downloadButton, ColorStateList.valueOf(
            SettingsStore.getCustomColor(context, ButtonFab, ContextCompat.getColor(context, R.color.primary))))
        downloadButton.setOnClickListener { takeScreenshot(context, this@OfflineDownloadControls, it) }

        val cancelButton = findViewById<View>(R.id.offline_download_cancel_button)
        ViewCompat.setBackgroundTintList(cancelButton, ColorStateList.valueOf(
            SettingsStore.getCustomColor(context, ButtonFab, ContextCompat.getColor(context, R.color.primary))))
        cancelButton.setOnClickListener { cancelDownload(this@OfflineDownloadControls, context, it) }

        // This must run after fabButton is assigned, because updateState writes to it. The adapter
        // is still null here, so the estimate is null and the button and status are left as they
        // are.
        updateState()
    }

    @SuppressLint("SimpleDateFormat")
    private fun toggleOfflineMapDownload(context: Context, controls: OfflineDownloadControls, view: View) {

        val today = Date()
        // Two-digit day, month and year, then 24-hour time. It is appended in parentheses to the
        // suggested map name.
        val currentDateTime = SimpleDateFormat("dd.MM.yy, HH:mm").format(Date())
        val defaultName = context.getString(R.string.offline_map_download_dialog_name) + " (" + currentDateTime + ")"

        val additionalText: String? = null

        MessageDialogFragment.showDialogWithOptions(controls.adapter?.getFragmentManager(),
            "dialog_start_offline_download", today.time.toString(),
            context.getString(R.string.default_dialog_title),
            null,
            context.getString(R.string.download_selected_map_area),
            context.getString(R.string.offline_map_description_hint),
            context.getString(R.string.cancel),
            additionalText,
            defaultName, false, true)
    }

    /**
     * If location services are off, the location-disabled prompt is shown instead. A null
     * location, which also happens when no adapter is set, shows a toast rather than moving the
     * map.
     */
    private fun takeScreenshot(context: Context, controls: OfflineDownloadControls, view: View) {
        if (!LocationSettings.isLocationEnabled(context.contentResolver)) {
            RouteRecordingDialogActivity.showGpsDialog(context)
        } else {
            val location = controls.adapter?.center
            if (location == null) {
                Toast.makeText(context, context.getString(R.string.currently_showing_not_current_location), Toast.LENGTH_SHORT).show()
            } else {
                controls.adapter?.moveCamera(location)
            }
        }
    }

    private fun cancelDownload(controls: OfflineDownloadControls, context: Context, view: View) {
        MessageDialogFragment.showTitledDialog(controls.adapter?.getFragmentManager(),
            "dialog_confirm_cancel_offline_download_view",
            context.getString(R.string.default_dialog_title),
            context.getString(R.string.do_you_want_to_delete_the_map),
            context.getString(R.string.yes),
            context.getString(R.string.no))
    }

    /**
     * Calls are dropped while the view is hidden, so status changes only reach StatusView when the
     * controls are on screen.
     */
    fun showStatus(context: Context, message: String?, color: Int) {
        if (visibility == View.VISIBLE) {
            StatusView.show(context, message, color)
        }
    }

    fun showGuideIfNeeded() {
        adapter?.getFragmentManager()?.let {
            if (!it.isStateSaved() && SettingsStore.isCreatingOfflineMap(context)
                && !SettingsStore.isCreatingOfflineMapGuideShown(context)
            ) {
                MessageDialogFragment.showTitledDialog(adapter?.getFragmentManager(),
                    "dialog_offline_download_guide",
                    context.getString(R.string.default_dialog_title),
                    context.getString(R.string.create_map_guide),
                    context.getString(R.string.dismiss),
                    null)
            }
        }
    }

    fun updateState() {

        // Hide download controls if not creating map
        if (!SettingsStore.isCreatingOfflineMap(context)) {
            // This must come before hiding. showStatus ignores calls once visibility is GONE, so
            // swapping these lines would leave the old status shown.
            showStatus(context, null, 0)
            visibility = View.GONE
            return
        }

        // Make sure this is visible
        visibility = View.VISIBLE

        // Show guide dialog
        showGuideIfNeeded()

        // Update estimated download size and current system requirements
        val estimateSize = if (SettingsStore.isCreatingOfflineMap(context)) adapter?.estimateTileCount() else null

        var estimateSizeString: String? = null
        var freeSpaceString: String? = null
        var canDownload = false

        if (SettingsStore.isCreatingOfflineMap(context) && estimateSize != null) {

            val saveDirectory = AppStorage.resolveStorageDir(context, SettingsStore.isOfflineMapInExternalMemory(context), true)

            // Whole megabytes, rounded down by integer division: 1,610,612,736 bytes gives 1536.
            // With no directory the value is 0, so any positive rounded size fails the space
            // check.
            val availableMegaBytes = saveDirectory?.let { it.usableSpace / 1024 / 1024 } ?: 0L
            if (saveDirectory != null) {
                freeSpaceString = AppFolders.formatSize(context, saveDirectory.usableSpace)
            }

            // Exactly 1 MB is shown unrounded. Anything below 15, including 0 and negatives, goes
            // through roundUpTo5.
            val roundedSize = if (estimateSize == 1L) {
                estimateSizeString = String.format(context.getString(R.string.megabytes), estimateSize)
                estimateSize

            } else if (estimateSize < 15) {
                val localRoundedSize = TimeRounding.roundUpTo5(estimateSize)
                estimateSizeString = String.format(context.getString(R.string.megabytes), localRoundedSize)
                localRoundedSize

            } else if (estimateSize < 1024) {
                val localRoundedSize = TimeRounding.roundUpTo25(estimateSize)
                estimateSizeString = String.format(context.getString(R.string.megabytes), localRoundedSize)
                localRoundedSize

            } else {
                // Shown in gigabytes but not rounded. For example, 1536 MB formats 1.5.
                estimateSizeString = String.format(context.getString(R.string.gigabytes), estimateSize / 1024.toDouble())
                estimateSize
            }

            // The rounded figure, not the raw estimate, is compared with free space, so the check
            // matches the size the user sees.
            canDownload = roundedSize <= availableMegaBytes
        }

        if (estimateSize != null) {
            // Negative estimates and anything over 1024 × TaskPool.maxPoolSize MB always disable
            // the button, whatever the free space. With a pool size of 4 the limit is 4096 MB.
            if (estimateSize < 0 || estimateSize > 1024 * TaskPool.maxPoolSize) {
                fabButton.isEnabled = false
            } else {
                fabButton.isEnabled = canDownload
            }
        }

        if (estimateSize != null) {
            // The -1 check must stay ahead of the "< 1" branch. Otherwise -1 would be reported as
            // too small rather than too big.
            if (estimateSize == -1L) {
                showStatus(context, context.getString(R.string.region_selection_too_big),
                    SettingsStore.getCustomColor(context, InfoBar, ContextCompat.getColor(context, R.color.themeColorPrimary)))

            } else if (estimateSize < 1) {
                showStatus(context, context.getString(R.string.region_selection_too_small),
                    SettingsStore.getCustomColor(context, InfoBar, ContextCompat.getColor(context, R.color.themeColorPrimary)))

            } else if (estimateSize > 1024 * TaskPool.maxPoolSize) {
                showStatus(context, context.getString(R.string.region_selection_too_big),
                    SettingsStore.getCustomColor(context, InfoBar, ContextCompat.getColor(context, R.color.themeColorPrimary)))

            } else {

                val blackColor = SettingsStore.getCustomColor(context, InfoBar,
                    ContextCompat.getColor(context, R.color.themeColorPrimary))

                // When there is not enough space, the status uses plain black instead of the
                // InfoBar theme colour.
                val finalColor = if (!canDownload) ContextCompat.getColor(context,
                    R.color.black) else blackColor

                // freeSpaceString stays null when no storage directory could be resolved.
                val message = String.format(context.getString(R.string.estimated_storage_required), estimateSizeString, freeSpaceString)
                showStatus(context, message, finalColor)
            }
        }

    }

    /**
     * Setting the adapter does not refresh the view. updateState has to be called afterwards for
     * an estimate to appear.
     */
    fun setAdapter(adapter: OfflineMapBridge) {
        this.adapter = adapter
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter().apply {
            addAction("dialog_start_offline_download")
            addAction("CREATING_OFFLINE_MAP")
        }
        // This registration is paired with the unregister call in onDetachedFromWindow, so the
        // receiver is only registered while the view is attached.
        LocalBroadcast.getInstance(context).registerReceiver(broadcastReceiver, filter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcast.getInstance(context).unregisterReceiver(broadcastReceiver)
    }

}
