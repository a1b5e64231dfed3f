/*
 * Shows one button whose action depends on the stored MigrationStatus: with no status or after a
 * failure it starts the export, after a finished export it starts the import. updateUi reads the
 * same stored status to set the text, button label, progress bar and the host activity's message.
 * Broadcasts from both services arrive at progressReceiver, which writes import outcomes into the
 * status and refreshes the screen. The host activity must implement StatusMessenger. Leaving the
 * fragment unregisters the receiver and asks the export to cancel.
 */
package com.melletor.karttaselain.ui.welcome;

import app.ui.dialog.AppFolders;

import com.melletor.karttaselain.migration.status.MigrationStatus;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcast;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.migration.MigrationIntentService;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;

/**
 * Two-step move: export through MigrationIntentService, then import through
 * GpxImportIntentService. Progress is kept as MigrationStatus strings, which must match exactly,
 * including "import_onging".
 */
public class MigrateFragment extends Fragment {

    /**
     * Only import results write MigrationStatus here; export results just refresh the screen from
     * whatever status is stored.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("migration_succeeded")) {
                updateUi(null, null);
            } else if (intent.getAction().equals("migration_cancelled")) {
                ((StatusMessenger) getActivity()).showMessage(getString(R.string.exporting_cancelled));
                updateUi(null, null);
            } else if (intent.getAction().equals("migration_failed")) {
                updateUi(null, null);
            } else if (intent.getAction().equals("migration_progress")) {
                int completed = intent.getIntExtra("extra_migration_progress_processed_count", 0);
                int total = intent.getIntExtra("extra_migration_progress_total_count", 0);
                // The count shown is 1-based: with 4 processed of 10 the detail reads item 5 of
                // 10.
                updateUi(null, String.format(getString(R.string.migration_status_detail),  completed + 1, total));
            } else if (intent.getAction().equals("import_succeeded")) {
                MigrationStatus.setStatus(getContext(), "import_completed");
                updateUi(null, null);
            } else if (intent.getAction().equals("import_failed")) {
                MigrationStatus.setStatus(getContext(), "failed");
                updateUi(null, null);
            } else if (intent.getAction().equals("import_cancelled")) {
                // A cancelled import returns to export_completed, so the button offers the import
                // again instead of redoing the export.
                MigrationStatus.setStatus(getContext(), "export_completed");
                updateUi(null, null);
            } else if (intent.getAction().equals("import_progress")) {
                int places = intent.getIntExtra("extra_import_progress_place_count", 0);
                int routes = intent.getIntExtra("extra_import_progress_route_count", 0);
                updateUi(null, String.format(getString(R.string.import_status_detail), places, routes));
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("migration_succeeded");
        filter.addAction("migration_failed");
        filter.addAction("migration_progress");
        filter.addAction("migration_cancelled");
        filter.addAction("import_progress");
        filter.addAction("import_failed");
        filter.addAction("import_succeeded");
        filter.addAction("import_cancelled");
        // Registered for the fragment's whole life rather than its view's; broadcasts arriving
        // without a view are ignored by updateUi.
        LocalBroadcast.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_migrate, container, false);
        Button button = view.findViewById(R.id.go_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the ongoing and import_completed states a click starts nothing and only
                // refreshes, though updateUi hides the button in those states.
                if (MigrationStatus.getStatus(getContext()) == null || MigrationStatus.getStatus(getContext()).equals("failed")) {
                    MigrationStatus.setStatus(getContext(), "export_ongoing");
                    MigrationIntentService.enqueue(getContext());
                } else if (MigrationStatus.getStatus(getContext()).equals("export_completed")) {
                    MigrationStatus.setStatus(getContext(), "import_onging");
                    GpxImportIntentService.enqueuePathImport(getContext());
                }
                updateUi(null, null);
            }
        });
        // The view is passed in because getView() is still null while onCreateView runs.
        updateUi(view, null);
        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcast.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        // Only the export is asked to cancel when the fragment goes away; a running import is left
        // alone.
        MigrationIntentService.requestCancel();
        super.onDestroy();
    }

    private void updateUi(View rootView, String text) {
        // Without an explicit view the fragment's own view is used, and nothing happens when none
        // exists.
        if (rootView == null) {
            rootView = getView();
            if (rootView == null) {
                return;
            }
        }
        TextView hintText = rootView.findViewById(R.id.hint_text);
        TextView statusText = rootView.findViewById(R.id.status_text);
        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        StatusMessenger activity = (StatusMessenger) getActivity();
        Button goButton = rootView.findViewById(R.id.go_button);
        String status = MigrationStatus.getStatus(getContext());
        String buttonText = null;
        // The hint is hidden by default; only import_completed shows it.
        hintText.setVisibility(View.GONE);

        if (status == null) {
            statusText.setText(getString(R.string.export_hint));
            buttonText = getString(R.string.export_button);
        } else if ("export_ongoing".equals(status)) {
            if (text != null) {
                statusText.setText(text);
            } else {
                statusText.setText(getString(R.string.exporting_ongoing));
            }
            activity.showMessage(getString(R.string.export_hint_popup));
        } else if ("import_onging".equals(status)) {
            if (text != null) {
                statusText.setText(text);
            } else {
                statusText.setText(getString(R.string.exporting_ongoing));
            }
            activity.showMessage(getString(R.string.export_hint_popup));
        } else if ("failed".equals(status)) {
            // The copy link is added only when either service has a recorded error.
            if (GpxImportIntentService.getLastError() == null && MigrationIntentService.getLastError() == null) {
                statusText.setText(R.string.exporting_failed);
            } else {
                String preText = getString(R.string.exporting_failed);
                String clickable = getString(R.string.copy_error_to_clipboard).toUpperCase();
                SpannableString spannableString = new SpannableString(preText + clickable);
                // The clickable span covers just the appended uppercased label, from the end of
                // preText to the end of the text.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        String markerError = null;
                        // The import error is preferred over the export error when both exist.
                        if (GpxImportIntentService.getLastError() != null) {
                            markerError = GpxImportIntentService.getLastError();
                        } else if (MigrationIntentService.getLastError() != null) {
                            markerError = MigrationIntentService.getLastError();
                        }
                        if (markerError != null) {
                            ClipData clip = ClipData.newPlainText(getString(R.string.exporting_failed), markerError);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), getString(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, preText.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                statusText.setText(spannableString);
                // Needed so the ClickableSpan receives taps.
                statusText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            buttonText = getString(R.string.exporting_failed_button);
            activity.showMessage(getString(R.string.exporting_cancelled));
        } else if ("export_completed".equals(status)) {
            statusText.setText(String.format(getString(R.string.exporting_completed_hint), AppFolders.getMigrationBackupFile(getContext()).getPath()));
            buttonText = getString(R.string.import_button);
            activity.showMessage(getString(R.string.exporting_complete));
        } else if ("import_completed".equals(status)) {
            hintText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.importing_complete_hint));
            goButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            activity.showMessage(getString(R.string.importing_complete));
            // Returns early because both the button and the progress bar are already hidden for
            // this final state.
            return;
        }
        // Any status without a button label, including one not handled above, shows the progress
        // bar instead of the button.
        if (buttonText == null) {
            goButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            goButton.setVisibility(View.VISIBLE);
            goButton.setText(buttonText);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The host activity must implement this; the fragment casts getActivity() to it without
     * checking.
     */
    public interface StatusMessenger {
        void showMessage(String message);
    }
}
