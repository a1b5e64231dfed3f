/*
 * Lets the user pick a GPX file to import or create a file to export, hands the chosen URI to the
 * import or export service, and shows progress until a result arrives. onCreate wires the buttons
 * and registers a local broadcast receiver for the eight import and export actions. A button click
 * opens the system document picker, and onActivityResult saves the folder, switches to the
 * progress panel and enqueues the job. The receiver then updates the status text, shows a dialog
 * on success or failure, and switches back to the buttons through showStatus. onDestroy
 * unregisters the receiver.
 */
package com.melletor.karttaselaincore.annotations;

import ui.themed.ThemedActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.SettingsStore;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.gpx.GpxExportIntentService;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

public class ImportExportActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {

    /**
     * showStatus and onCreate keep one of these two panels visible and the other gone, so the user
     * sees either the import/export buttons or the progress view.
     */
    private View progressPanel;
    private View idlePanel;
    private TextView statusText;
    /**
     * Made visible each time a job is enqueued and hidden once pressed, so a cancel request goes
     * out once per job.
     */
    private Button cancelButton;

    /**
     * Lives from onCreate to onDestroy, so results that arrive after the screen is destroyed are
     * not seen here.
     */
    private BroadcastReceiver importExportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action checked here must also be listed in the filter in onCreate. Success,
            // failure and cancel all end with showStatus(null), which brings the buttons back.
            // Once the screen has saved its state no dialog can be added, so a result that comes
            // while the app is in the background only brings the buttons back.
            if (getSupportFragmentManager().isStateSaved() && !intent.getAction().endsWith("_progress")) {
                showStatus(null);
                return;
            }
            if (intent.getAction().equals("import_succeeded")) {
                // A missing extra counts as not empty, so the ordinary success message is shown.
                boolean dataWasEmpty = intent.getBooleanExtra(
                        "extra_import_success_empty", false);
                if (dataWasEmpty) {
                    MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                            "dialog_info",
                            getString(StringIds.import_succeeded_empty),
                            getString(StringIds.ok), null);
                }
                else {
                    MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                            "dialog_info",
                            getString(StringIds.import_succeeded),
                            getString(StringIds.ok), null);
                }
                showStatus(null);
            }
            else if (intent.getAction().equals("import_failed")) {
                // The service's own reason is shown when it sends one; otherwise the generic
                // failure text is used.
                String failReason = intent.getStringExtra("extra_import_fail_reason");
                if (null == failReason) failReason =
                        getString(StringIds.import_failed);
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                        "dialog_info", failReason,
                        getString(StringIds.ok), null);
                showStatus(null);
            }
            else if (intent.getAction().equals("import_progress")) {
                String fileName = intent.getStringExtra("extra_import_progress_file_name");
                // Counts that are absent default to 0, so the text reads as zero places and routes
                // rather than failing.
                int placeCount = intent.getIntExtra("extra_import_progress_place_count", 0);
                int routeCount = intent.getIntExtra("extra_import_progress_route_count", 0);

                // The format gets file name, place count and route count in that order, so the
                // format string's placeholders must follow the same order.
                showStatus(String.format(getString(StringIds.import_progress_format), fileName,
                        placeCount, routeCount));
            }
            else if (intent.getAction().equals("export_succeeded")) {
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                        "dialog_info",
                        getString(StringIds.export_succeeded),
                        getString(StringIds.ok), null);
                showStatus(null);
            }
            else if (intent.getAction().equals("export_failed")) {
                String failReason = intent.getStringExtra("extra_export_fail_reason");
                if (null == failReason) failReason =
                        getString(StringIds.export_failed);
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
                        "dialog_info", failReason,
                        getString(StringIds.ok), null);
                showStatus(null);
            }
            else if (intent.getAction().equals("export_progress")) {
                // For example, processed 3 and total 10 fill the format's two numbers as 3 and 10;
                // absent extras show 0 and 0.
                int processedCount = intent.getIntExtra("extra_export_progress_processed_count", 0);
                int totalCount = intent.getIntExtra("extra_export_progress_total_count", 0);

                showStatus(String.format(getString(StringIds.export_progress_format),
                        processedCount, totalCount));
            }
            else if (intent.getAction().equals("import_cancelled") ||
                     intent.getAction().equals("export_cancelled")) {
                showStatus(null);
            }
        }
    };

    /**
     * Any non-null message, including an empty one, switches to the progress panel with that text;
     * null returns to the buttons and leaves the old text in place.
     */
    private void showStatus(String statusMsg) {

        if (statusMsg != null) {
            statusText.setText(statusMsg);

            progressPanel.setVisibility(View.VISIBLE);
            idlePanel.setVisibility(View.GONE);
        }
        else {
            progressPanel.setVisibility(View.GONE);
            idlePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the system create-document picker with a suggested name; the chosen URI comes back to
     * onActivityResult under request code 2.
     */
    private void createExportDocument() {
        Intent createExportIntent= new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createExportIntent.setType("application/*");

        // The starting-folder extra exists only from API 26, so older systems open the picker at
        // its default place.
        if(Build.VERSION.SDK_INT >= 26) {
            Uri prevExportFolderUri = SettingsStore.getPreviousGpxExportFolder(this);
            createExportIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, prevExportFolderUri);
        }

        createExportIntent.putExtra(Intent.EXTRA_TITLE, "Karttaselain.gpx");
        startActivityForResult(createExportIntent, 2);
    }

    /**
     * Opens the system open-document picker; the picked URI comes back to onActivityResult under
     * request code 1.
     */
    private void openImportDocument() {
        Intent openImportIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openImportIntent.setType("application/*");

        if(Build.VERSION.SDK_INT >= 26) {
            Uri prevImportFolderUri = SettingsStore.getPreviousGpxImportFolder(this);
            openImportIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, prevImportFolderUri);
        }

        startActivityForResult(openImportIntent, 1);
    }

    /**
     * The info dialogs on this screen have only an OK button, and every dialog callback is empty.
     */
    @Override public void onNegativeClicked(String fragmentTag, String clickedDialogId) { }
    @Override public void onCancelled(String fragmentTag, String dialogId) { }
    @Override public void onPositiveClicked(String fragmentTag, String clickedDialogId, String externalId) { }

    @Override
    public void onNeutralClicked(String dialog_id, String text, String externalId) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: file picked for import, 2: file created for export
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A cancelled picker, missing data or a null URI leaves the screen unchanged and
            // starts no job.
            Uri selectedFileUri = null;
            if (data != null) {
                selectedFileUri = data.getData();

                if (selectedFileUri != null) {
                    // The picked file's URI is stored so the next picker can start in the same
                    // folder.
                    SettingsStore.setPreviousGpxImportFolder(this, selectedFileUri);
                    cancelButton.setVisibility(View.VISIBLE);
                    // An empty message shows the progress panel before the first progress
                    // broadcast arrives.
                    showStatus("");

                    GpxImportIntentService.enqueueUriImport(this, selectedFileUri,
                            null, false);
                }
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri exportUri = data.getData();
                if (exportUri != null) {
                    SettingsStore.setPreviousGpxExportFolder(this, exportUri);
                    cancelButton.setVisibility(View.VISIBLE);
                    showStatus("");

                    // The annotation ids come from the intent that opened this screen; when that
                    // extra is absent, null is passed on.
                    GpxExportIntentService.enqueueExport(this, exportUri,
                            getIntent().getStringArrayListExtra(
                                    "exported_annotation_ids_list"));

                    // Start the progress display from zero
                    statusText.setText(String.format(getString(StringIds.export_progress_format), 0, 0));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.activity_import_export);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must list every action the receiver tests for, or those broadcasts never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("export_succeeded");
        intentFilter.addAction("export_failed");
        intentFilter.addAction("export_progress");
        intentFilter.addAction("export_cancelled");

        intentFilter.addAction("import_progress");
        intentFilter.addAction("import_failed");
        intentFilter.addAction("import_succeeded");
        intentFilter.addAction("import_cancelled");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(importExportReceiver, intentFilter);

        statusText = (TextView) findViewById(IdResources.importing_status_text);

        progressPanel = findViewById(IdResources.importing_status_layout);
        idlePanel = findViewById(IdResources.export_import_buttons);

        final Button importAnnotationsButton = (Button) findViewById(IdResources.import_annotations_button);

        final Button exportAnnotationsButton = (Button) findViewById(
                IdResources.export_all_annotations_and_routes_button_id);

        cancelButton = (Button) findViewById(IdResources.cancel_download_button_id);

        importAnnotationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImportDocument();
            }
        });

        exportAnnotationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createExportDocument();
            }
        });

        // The screen does not track which job is running, so cancel goes to both services; the
        // panels switch back only when a cancelled broadcast arrives.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton.setVisibility(View.INVISIBLE);
                GpxImportIntentService.requestCancel();
                GpxExportIntentService.requestCancel();
            }
        });

        // When the screen is recreated while a job still runs, the progress panel is shown again.
        // The text keeps its layout value until the next progress broadcast.
        if (GpxImportIntentService.isRunning() || GpxExportIntentService.isRunning()) {
            progressPanel.setVisibility(View.VISIBLE);
            idlePanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver no longer refers to this destroyed
        // screen.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(importExportReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow closes this screen; the event is still passed to super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
