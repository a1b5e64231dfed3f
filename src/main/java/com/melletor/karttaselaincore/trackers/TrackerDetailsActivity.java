/*
 * Shows one tracker, looked up by the id extra of the starting intent, and lets the user rename or
 * delete it through backend requests. loadTracker reads the tracker from the local database, binds
 * the views and wires the buttons. It runs in onCreate and again after a relevant sync or a
 * successful edit. Edit and delete requests are enqueued with tags while a progress dialog shows,
 * and resultReceiver matches the completion broadcast by tag to update or delete the local row.
 * Delete and discard confirmations come back through the DialogListener callbacks, and back or up
 * navigation asks before discarding an edited name.
 */
package com.melletor.karttaselaincore.trackers;

import app.trackers.Tracker2;

import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.sync.SyncDatabase;
import app.ui.dialog.DialogUtils;
import ui.themed.ThemedActivity;
import app.broadcast.LocalBroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.DeleteTrackerRequest;
import com.melletor.karttaselaincore.backend.EditTrackerRequest;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.melletor.karttaselaincore.sync.SyncDataDownloader;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import java.util.ArrayList;

public class TrackerDetailsActivity extends ThemedActivity implements MessageDialogFragment.DialogListener {
	/**
	 * Replaced on each loadTracker call. saveChanges writes the typed name into it before
	 * comparing it with the stored row.
	 */
	private Tracker2 tracker;
	EditText nameInput;
	TextView signalLabel;
	LinearLayout detailsLayout;
	TextView typeText;
	TextView secondaryLabel;
	Button saveButton;

	Button deleteButton;

	/**
	 * Registered in onCreate before the first load and unregistered in onDestroy.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast_sync_succeeded")) {
				Bundle d = intent.getBundleExtra("broadcast_sync_info");
				String type = intent.getStringExtra("broadcast_sync_type");
				// A sync of the DB_TYPE kind always reloads. Other syncs reload only when their
				// info bundle has a trackers list that concerns this tracker.
				if (SyncDataDownloader.DB_TYPE.equals(type)) {
					loadTracker();
				} else if (d != null) {
					if (d.containsKey("trackers")) {
						// With 501 ids or more the list is not searched. With 500 or fewer, the
						// screen reloads only if this tracker's id is among them.
						ArrayList<String> updatedIds = d.getStringArrayList("trackers");
						// large updates reload without checking the ids
						if (updatedIds.size() > 500 || updatedIds.contains(tracker.id)) {
							loadTracker();
						}
					}
				}
			} else if (intent.getAction().equals("karttaselain_backend_request_complete")) {
				String tag = intent.getStringExtra("extra_tag");
				if ("task_edit_tracker".equals(tag)) {
					EditTrackerRequest request = (EditTrackerRequest) intent.getSerializableExtra("extra_request");
					BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
					if (result.equals(BackendResult.Success)) {
						// The request object returned in the broadcast carries the server's
						// tracker response. Its name and reporting interval update the local row
						// before the reload.
						TrackerResponse er = request.getTrackerResponse();
						SyncDatabase.getInstance(TrackerDetailsActivity.this).updateTracker(er.id,
								er.name, er.setting_reporting_interval);
						loadTracker();
						hideKeyboard();
						// The progress dialog runs in a separate dialog activity, so it is closed
						// by a dismiss broadcast under the tag it was started with.
						KarttaselainCoreDialogActivity.sendDismissBroadcast(TrackerDetailsActivity.this, "dialog_edit_tracker_progress");
					} else {
						KarttaselainCoreDialogActivity.sendDismissBroadcast(TrackerDetailsActivity.this, "dialog_edit_tracker_progress");
						MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_edit_tracker_error", result.getErrorDescription(TrackerDetailsActivity.this), getString(StringIds.ok), null);
					}
				} else if ("task_delete_tracker".equals(tag)) {
					DeleteTrackerRequest request = (DeleteTrackerRequest) intent.getSerializableExtra("extra_request");
					BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
					if (result.equals(BackendResult.Success)) {
						// Only the id from the request is needed. The screen finishes once the
						// local row is removed.
						ArrayList<String> ids = new ArrayList<>();
						ids.add(request.getTrackerId());
						SyncDatabase.getInstance(TrackerDetailsActivity.this).deleteTrackers(ids);
						KarttaselainCoreDialogActivity.sendDismissBroadcast(TrackerDetailsActivity.this, "dialog_delete_tracker_progress");
						finish();
					} else {
						KarttaselainCoreDialogActivity.sendDismissBroadcast(TrackerDetailsActivity.this, "dialog_delete_tracker_progress");
						MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_delete_tracker_error", result.getErrorDescription(TrackerDetailsActivity.this), getString(StringIds.ok), null);
					}
				}
			}
		}
	};

	/**
	 * Compares only the name field with the stored row. If the row is gone, nothing counts as
	 * changed.
	 */
	private boolean hasUnsavedChanges() {
		boolean changed = false;
		Tracker2 dbVersion = SyncDatabase.getInstance(this).getTracker(tracker.id);
		if (dbVersion != null) {
			changed |= !TextUtils.equals(dbVersion.name, nameInput.getText().toString());
		}
		return changed;
	}

	/**
	 * Moving focus to the content root takes it off the name field before the keyboard is hidden.
	 */
	private void hideKeyboard() {
		View focusHolder = this.findViewById(android.R.id.content);
		focusHolder.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(focusHolder.getWindowToken(), 0);
	}

	/**
	 * Returns false only for an empty name. A request is sent when the stored row is missing or
	 * differs in name or reporting interval; with no difference it returns true without contacting
	 * the backend.
	 */
	private boolean saveChanges() {

		String newName = nameInput.getText().toString();
		if (TextUtils.isEmpty(newName)) {
			MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_annotation_details_info", getString(StringIds.nameRequired), getString(StringIds.ok), null);
			return false;
		} else {
			// The edited name is written into the loaded tracker here, so the comparison below
			// sees it.
			tracker.name = newName;
		}

		Tracker2 dbVersion = SyncDatabase.getInstance(this).getTracker(tracker.id);
		if (dbVersion == null || !TextUtils.equals(dbVersion.name, tracker.name) || !DialogUtils.objectsEqual(dbVersion.reportingInterval, tracker.reportingInterval)) {
			KarttaselainCoreDialogActivity.startProgressDialog(TrackerDetailsActivity.this, "dialog_edit_tracker_progress", getString(StringIds.savingTracker), null, null);
			EditTrackerRequest trackerRequest = new EditTrackerRequest(tracker.name, tracker.id);
			KarttaselainBackendRequestIntentService.enqueueRequest(TrackerDetailsActivity.this, "task_edit_tracker", trackerRequest);
		}
		return true;
	}

	private void loadTracker() {
		String id = getIntent().getStringExtra("id");
		tracker = SyncDatabase.getInstance(this).getTracker(id);
		// The screen closes if the id no longer exists locally, for example after a sync removed
		// it.
		if (tracker == null) {
			finish();
			return;
		}

		nameInput = (EditText) findViewById(IdResources.trackerDetailsName);
		nameInput.setText(tracker.name);

		signalLabel = (TextView) findViewById(IdResources.signalLabel);

		detailsLayout = (LinearLayout) findViewById(IdResources.detailsLayout);
		typeText = (TextView) findViewById(IdResources.typeText);
		secondaryLabel = (TextView) findViewById(IdResources.secondaryLabel);

		saveButton = (Button) findViewById(IdResources.saveTrackerButton);
		// The save button stays disabled and at half opacity until the name differs from the
		// stored one.
		saveButton.setEnabled(hasUnsavedChanges());
		saveButton.setAlpha(hasUnsavedChanges() ? 1.0f : 0.5f);
		deleteButton = (Button) findViewById(IdResources.deleteTrackerButton);

		nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit repeats the database comparison, so the button turns off again when
                // the name is typed back to its stored value.
                saveButton.setEnabled(hasUnsavedChanges());
                saveButton.setAlpha(hasUnsavedChanges() ? 1.0f : 0.5f);
            }
        });

		// These four types show the device id and the secondary label. The signal label and
		// details section appear only when a reporting interval is set.
		if ("karttaselain".equals(tracker.type) ||
            "yepzon_smart_tracker".equals(tracker.type) ||
            "h02".equals(tracker.type) ||
            "watch".equals(tracker.type)) {
			signalLabel.setVisibility(tracker.reportingInterval != null ? View.VISIBLE : View.GONE);
			detailsLayout.setVisibility(tracker.reportingInterval != null ? View.VISIBLE : View.GONE);
			typeText.setVisibility(View.VISIBLE);
			secondaryLabel.setVisibility(View.VISIBLE);
			typeText.setText(tracker.getDisplayId());
		} else {
			// Every other type hides the whole details area and clears the id text.
			signalLabel.setVisibility(View.GONE);
			detailsLayout.setVisibility(View.GONE);
			typeText.setVisibility(View.GONE);
			secondaryLabel.setVisibility(View.GONE);
			typeText.setText("");
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answer arrives in onPositiveClicked under this tag.
				MessageDialogFragment.showTitledDialog(getSupportFragmentManager(), "dialog_delete_tracker_confirm", getString(StringIds.deleteTrackerTitle), getString(StringIds.deleteTrackerMessage), getString(StringIds.yes), getString(StringIds.no));
			}
		});
	}

	@Override
	public void onCancelled(String tag, String object) {

	}

	@Override
	public void onNegativeClicked(String tag, String object) {
	}

	@Override
	public void onPositiveClicked(String tag, String object, String value) {
		if (tag.equals("dialog_delete_tracker_confirm")) {
			// The tracker is looked up again by id, so no request is sent if the row was deleted
			// in the meantime.
			String id = getIntent().getStringExtra("id");
			if (SyncDatabase.getInstance(this).getTracker(id) != null) {
				KarttaselainCoreDialogActivity.startProgressDialog(TrackerDetailsActivity.this, "dialog_delete_tracker_progress", getString(StringIds.deletingTracker), null, null);
				DeleteTrackerRequest request = new DeleteTrackerRequest(tracker.id);
				KarttaselainBackendRequestIntentService.enqueueRequest(this, "task_delete_tracker", request);
			}
		} else if (tag.equals("dialog_discard_changes_confirm")) {
			finish();
		}
	}

	@Override
	public void onNeutralClicked(String tag, String object, String value) {
	}

	@Override
	public void onBackPressed() {
		// Back leaves at once only when the name matches the stored one. Otherwise leaving waits
		// for the discard confirmation.
		if (hasUnsavedChanges()) {
			MessageDialogFragment.showTitledDialog(getSupportFragmentManager(), "dialog_discard_changes_confirm", null, getString(StringIds.discardChangesMessage), getString(StringIds.yes), getString(StringIds.no));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before loadTracker, which finds its views in it.
		setContentView(LayoutResources.trackerDetailsActivity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_sync_succeeded");
		filter.addAction("karttaselain_backend_request_complete");

		LocalBroadcast.getInstance(this).registerReceiver(resultReceiver, filter);
		loadTracker();
	}

	@Override
	public void onDestroy() {
		LocalBroadcast.getInstance(this).unregisterReceiver(resultReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action bar up button follows the same rule as onBackPressed. Returning true
				// consumes the click, so the screen stays open while the prompt is shown.
				if (hasUnsavedChanges()) {
					MessageDialogFragment.showTitledDialog(getSupportFragmentManager(), "dialog_discard_changes_confirm", null, getString(StringIds.discardChangesMessage), getString(StringIds.yes), getString(StringIds.no));
					return true;
				} else {
					return super.onOptionsItemSelected(item);
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
