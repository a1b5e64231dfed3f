/*
 * Collects a name and a device code for a new tracker, either typed or read from a scanned
 * barcode, and submits them as a create request to the backend service. The scan and save buttons
 * share the fields trackerCode and trackerType, and the save handler passes them to createTracker,
 * which shows a progress dialog and enqueues the request. The result returns as a local broadcast
 * to resultReceiver, which closes the dialog and then either stores the tracker and finishes the
 * activity or shows an error. Scanned barcodes arrive through the same receiver, which is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.melletor.karttaselaincore.trackers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcast;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.CreateTrackerRequest;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.TrackerCreationContext;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import app.sync.SyncDatabase;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.core.SettingsStore;

public class TrackerCreateFragment extends Fragment {
	EditText nameInput;
	EditText codeInput;

	private enum TrackerType {
		Karttaselain,
		YepzonSmartTracker
	}

	Button scanButton;
	Button saveButton;
	/**
	 * Code to submit when it came from a scan, including the hidden pair code of the smart type.
	 * It is null for a typed code, and the save handler then reads the input field instead.
	 */
	String trackerCode;
	/**
	 * Kind of the scanned code. It is null for a typed code or an unreadable scan, and in both
	 * cases the request carries no device type.
	 */
	TrackerType trackerType;

	/**
	 * Handles two actions: the backend result of a create request, matched by the
	 * request_create_tracker tag, and a barcode read by the scanner.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("karttaselain_backend_request_complete")) {
				String tag = intent.getStringExtra("extra_tag");
				if ("request_create_tracker".equals(tag)) {
					CreateTrackerRequest request = (CreateTrackerRequest) intent.getSerializableExtra("extra_request");
					BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
					// The progress dialog is removed before either outcome, so an error dialog
					// shown under the same tag takes its place.
					MessageDialogFragment.removeDialog(getFragmentManager(), "dialog_creating_tracker");

					if (result.equals(BackendResult.Success)) {
						// On success the tracker from the returned request is written to the local
						// database for the current user. A sync-succeeded broadcast is then sent
						// before the host activity closes.
						SyncDatabase.getInstance(getContext()).insertTracker(request.getTracker(), SettingsStore.getUserId(getContext()));
						Toast.makeText(getContext(), getString(StringIds.trackerCreated), Toast.LENGTH_SHORT).show();
						LocalBroadcast.getInstance(getContext()).sendBroadcast(new Intent("broadcast_sync_succeeded"));
						Activity a = getActivity();
						if (a != null) {
							a.finish();
						}
					} else {
						// Without a context the fragment is detached, so only a toast through the
						// receiver's own context is possible. Otherwise the error text is chosen
						// for the kind of tracker being created.
						if (getContext() == null) {
							Toast.makeText(context, StringIds.trackerCreateFailed, Toast.LENGTH_LONG).show();
						} else {
							boolean isSmartTracker = trackerType == TrackerType.YepzonSmartTracker;
							String errorMsg = result.getErrorDescription(getContext(), isSmartTracker ? TrackerCreationContext.CreatingYepzonTracker : TrackerCreationContext.CreatingTracker);
							MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_creating_tracker", errorMsg, getString(StringIds.ok), null);
						}
					}
				}
			} else if (intent.getAction().equals("broadcast_tracker_barcode_read")) {
				String barcode = intent.getStringExtra("tracker_barcode");
				// Cleared first so that a scan matching neither format ends as invalid.
				trackerType = null;
				// Only a code of exactly 15 digits, e.g. 123456789012345, is shown as is and locks
				// the field; 14 or 16 digits are not accepted by this branch.
				if (barcode.matches("[0-9]+") && barcode.length() == 15) {
					trackerCode = barcode;
					codeInput.setText(barcode);
					codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
					codeInput.setEnabled(false);
					scanButton.setText(StringIds.clearCode);
					trackerType = TrackerType.Karttaselain;
				} else if (barcode.startsWith("https://yepzon.com") && isInternalUser()) {
					int index = barcode.indexOf("paircode=");
					if (index != -1 && barcode.indexOf("device=smart") != -1) {
						// 9 is the length of "paircode="; the pair code runs from there up to the
						// next parameter, if any.
						String paircode = barcode.substring(index + 9);
						// For ...paircode=AB12&device=smart the substring is AB12&device=smart,
						// and the cut at '&' leaves AB12. A pair code at the end of the URL is
						// kept whole.
						int end = paircode.indexOf('&');
						if (end != -1) {
							paircode = paircode.substring(0, end);
						}
						// An empty pair code, as in paircode=&device=smart, leaves trackerType
						// null, so the scan is reported as invalid.
						if (!TextUtils.isEmpty(paircode)) {
							trackerCode = paircode;
							// the pair code is kept hidden from the user
							codeInput.setText("*******************");
							codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							codeInput.setEnabled(false);
							scanButton.setText(StringIds.clearCode);
							trackerType = TrackerType.YepzonSmartTracker;
						}
					}
				}
				// Both outcomes use the same dialog tag and title; only the message differs.
				if (trackerType != null) {
					KarttaselainCoreDialogActivity.startMessageDialog(getContext(), "dialog_qr_code_read", getString(StringIds.qrCodeRead), getString(StringIds.qrCodeDialogTitle));
				} else {
					KarttaselainCoreDialogActivity.startMessageDialog(getContext(), "dialog_qr_code_read", getString(StringIds.qrCodeInvalid), getString(StringIds.qrCodeDialogTitle));

				}
			}
		}
	};

	private boolean isInternalUser() {
		return (SettingsStore.getEmail(getContext()) != null) && (SettingsStore.getEmail(getContext()).endsWith("@mapsapp.example") || SettingsStore.getEmail(getContext()).endsWith("@devstudio.example"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is not destroyed and recreated on configuration changes, so the
		// receiver registration and the scanned code survive a rotation.
		setRetainInstance(true);
		IntentFilter filter = new IntentFilter();
		filter.addAction("karttaselain_backend_request_complete");
		filter.addAction("broadcast_tracker_barcode_read");
		// The receiver stays registered from creation to destruction, not just while the view is
		// shown.
		LocalBroadcast.getInstance(getActivity()).registerReceiver(resultReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutResources.trackerCreateFragment, container, false);
		TextView helpTitle = (TextView) v.findViewById(IdResources.trackerHelpText);
		helpTitle.setText(Html.fromHtml(getString(StringIds.trackerHelp)));
		helpTitle.setMovementMethod(LinkMovementMethod.getInstance());
		TextView helpText = (TextView) v.findViewById(IdResources.trackerInfoText);
		helpText.setText(Html.fromHtml(getString(StringIds.trackerInfo)));
		helpText.setMovementMethod(LinkMovementMethod.getInstance());

		nameInput = (EditText) v.findViewById(IdResources.trackerNameInput);
		// The generated name is only a hint; the save handler uses it when the name field is left
		// empty.
		nameInput.setHint(SyncDatabase.getInstance(getContext()).generateTrackerName());
		codeInput = (EditText) v.findViewById(IdResources.trackerCodeInput);
		saveButton = (Button) v.findViewById(IdResources.createTrackerButton);
		scanButton = (Button) v.findViewById(IdResources.scanCodeButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the button scans a code, or clears a code that was already scanned
				if (codeInput.isEnabled()) {
					Intent scanIntent = new Intent(getContext(), BarcodeCaptureActivity.class);
					scanIntent.putExtra("AutoFocus", true);
					scanIntent.putExtra("UseFlash", false);
					// The scan result is not read here. This fragment only learns of a scan
					// through the barcode broadcast it registered for.
					startActivity(scanIntent);
				} else {
					trackerCode = null;
					trackerType = null;
					codeInput.setText("");
					codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
					codeInput.setEnabled(true);
					scanButton.setText(StringIds.scanCode);
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean problems = false;
				// Only the code is required. An empty field shows an error and no request is sent.
				if (TextUtils.isEmpty(codeInput.getText().toString())) {
					codeInput.setError(getString(StringIds.codeRequired));
					problems = true;
				} else {
					codeInput.setError(null);
				}

				String name = nameInput.getText().toString();
				if (TextUtils.isEmpty(name)) {
					name = nameInput.getHint().toString();
				}

				if (!problems) {
					// A scanned code takes priority over the field text, which for the smart type
					// holds only asterisks. Only that type sends a device type string; all others
					// send null.
					createTracker(name, trackerCode != null ? trackerCode : codeInput.getText().toString(), trackerType == TrackerType.YepzonSmartTracker ? "yepzon_smart_tracker" : null);
				}
			}
		});

		return v;
	}

	private void createTracker(String name, String deviceId, String deviceType) {
		// The keyboard is hidden before the progress dialog appears.
		InputMethodManager inputManager = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

		// resultReceiver removes the dialog by this same tag when the result arrives.
		MessageDialogFragment.showDialogWithOptions(getFragmentManager(), "dialog_creating_tracker", null, null, null, getString(StringIds.creatingTracker), null, null, null, null, true, false);
		CreateTrackerRequest createTrackerRequest = new CreateTrackerRequest(name, deviceId, deviceType);
		KarttaselainBackendRequestIntentService.enqueueRequest(getContext(), "request_create_tracker", createTrackerRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcast.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}
}
