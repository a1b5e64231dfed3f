/*
 * Shows one stored annotation or recorded route, found by the "id" extra of the launching intent.
 * It lets the user edit its name, keyword tokens, collections, icon, color, extra fields and
 * snooze time, and writes the edits to the sync database. onResume calls loadAnnotation, which
 * fills the views and sets the in-memory annotation that every handler edits. saveChanges compares
 * that model with the database copy and writes only when they differ; back, up and center-on-map
 * all go through it. A local broadcast receiver registered in onCreate reloads after syncs,
 * refreshes route stats and applies icon picks, while dialog callbacks handle delete and reload
 * confirmations.
 */
package com.melletor.karttaselaincore.annotations;

import app.ui.dialog.DialogUtils;
import app.ui.dialog.FeatureSubscriptionDialog;
import app.ui.dialog.WeekPickerDialog;

import ui.themed.ImageTintUtils;
import ui.themed.ThemedActivity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.notifications.SnoozeNotifier;
import com.melletor.karttaselaincore.sync.SyncDataDownloader;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.utils.CoordinateUtils;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.tokenautocomplete.TokenCompleteTextView;

import app.broadcast.LocalBroadcast;

import app.core.SettingsStore;

import app.resources.ids.AppColors;
import app.resources.ids.AppDimens;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.MenuRes;
import app.resources.ids.StringIds;

import annotation.ui.AnnotationColorPickerDialog;
import annotation.ui.CreateAnnotationFragment;

import app.sync.Annotation;
import app.sync.CollectionSummary;
import app.sync.SyncDatabase;

import routes.Route;
import routes.RouteRecorderBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own listener for keyword tokens, message dialogs and the week picker, so every
 * callback below works on the shared annotation field.
 */
public class AnnotationDetailsActivity extends ThemedActivity implements TokenCompleteTextView.TokenListener<CollectionSummary>, MessageDialogFragment.DialogListener, WeekPickerDialog.SnoozeTimeListener  {
	private KeywordCompletitionView keywordsView;
	/**
	 * The model being edited, replaced by loadAnnotation. The receiver, menu and snooze code
	 * dereference it without a null check; only refreshAddableObjects guards against null.
	 */
	private Annotation annotation;

	EditText titleInput;
	TextView titleLabel;
	EditText firstExtraInput, secondExtraInput, thirdExtraInput;
	TextView firstExtraLabel, secondExtraLabel;

	View snoozeLabel, snoozeIcon;
	TextView snoozeDateView;
	Button snoozeClearButton;

	/**
	 * Copied from annotation.location on each load; the copy buttons read it at click time, so
	 * they always use the latest loaded position.
	 */
	private LatLng location;
	private ImageButton iconButton;
	private RelativeLayout extraFieldsLayout;
	private View objectsRow;

	/**
	 * Handles the three actions registered in onCreate. It runs on the activity's instance and
	 * mutates the same annotation the inputs edit.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast_sync_succeeded")) {
				Bundle bundle = intent.getBundleExtra("broadcast_sync_info");
				String type = intent.getStringExtra("broadcast_sync_type");
				// Database updated - reload annotation
				if (SyncDataDownloader.DB_TYPE.equals(type)) {
					loadAnnotation();
				} else if (bundle != null && bundle.containsKey("annotations")) {
					ArrayList<String> ids = bundle.getStringArrayList("annotations");
					// A list of more than 500 changed ids triggers a reload without searching it.
					// A shorter list reloads only if it contains this annotation's id, so three
					// ids that exclude it leave the screen untouched.
					if (ids.size() > 500 || ids.contains(annotation.id))
						loadAnnotation();
				}
			} else if (intent.getAction().equals("route_recording_progress")) {
				// Route recorder progress update - refresh the stats if this is the recorded route
				if (TextUtils.equals(SettingsStore.getRecordedRouteLocalId(context), annotation.id))
					showRouteStats();
			} else if (intent.getAction().equals("annotation_icon_and_color_selected")) {
				// Picker results arrive as ints and are stored as strings, with 0 when an extra is
				// absent; saveChanges later turns "0" into null before writing.
				annotation.icon = Integer.toString(intent.getIntExtra("annotation_icon", 0));
				annotation.color = Integer.toString(intent.getIntExtra("annotation_color", 0));
				updateIcon();
			}
		}
	};

	/**
	 * Strictly above 1000 the value is divided for the km format, so 1500 is passed as 1.5.
	 * Exactly 1000 still uses the metre format.
	 */
	private String formatDistance(Context context, double distance) {
		if (distance > 1000)
			return String.format(context.getString(StringIds.distance_km_format), distance/1000);
		else
			return String.format(context.getString(StringIds.distance_m_format), distance);
	}

	@Override
	public void onBackPressed() {
		// saveChanges has already shown the invalid-name dialog, so returning here keeps the user
		// on the screen with the edits intact.
		if (!saveChanges())
			return;

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.snooze_annotation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up behaves like back: leave only after a successful save or when nothing changed.
		if (id == android.R.id.home) {
			if (saveChanges())
				finish();
		} else if (id == IdResources.set_snooze) {
			// The picker starts at the current time and reports the choice through
			// onSnoozeTimeSelected with this annotation's id.
			WeekPickerDialog.show(getSupportFragmentManager(), annotation.id, new Date().getTime(), false);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem setSnoozeItem = menu.findItem(IdResources.set_snooze);
		// The set-snooze item appears only when no snooze is set and the feature is on. Once a
		// time is picked, invalidateOptionsMenu reruns this check and hides the item.
		if (null == annotation.snoozeUntilTimestamp && SettingsStore.isFeatureEnabled(this, SettingsStore.FeatureKey.Snooze))
			setSnoozeItem.setVisible(true);
		else
			setSnoozeItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves changes to currently edited annotation.
	 * @return true if save done or nothing changed, false if the name is invalid.
	 */
	private boolean saveChanges() {
		// Gathers every input first. Empty extra fields become null so that they compare equal to
		// a null database value and are stored as absent.
		String title = titleInput.getText().toString();
		String firstExtra = firstExtraInput.getText().toString(); if ("".equals(firstExtra)) firstExtra = null;
		String secondExtra = secondExtraInput.getText().toString(); if ("".equals(secondExtra)) secondExtra = null;
		String thirdExtra = thirdExtraInput.getText().toString(); if ("".equals(thirdExtra)) thirdExtra = null;

		if (CreateAnnotationFragment.isNameValid(title)) {
			if (!annotation.name.equals(title))
				annotation.name = title;
			DialogUtils.simulateEnterKey(keywordsView); // Enter text typed to EditTextField)
			annotation.keywords = keywordsView.getKeywordsJson();
			annotation.address = firstExtra;
			annotation.phoneNumber = secondExtra;
			annotation.description = thirdExtra;

			// Save null icon and icon color if selected default icon
			if ("0".equals(annotation.icon)) {
				annotation.icon = null;
			}
			if ("0".equals(annotation.color)) {
				annotation.color = null;
			}


			// Compare changes - don't save/notify if nothing changed
			Annotation dbOld = SyncDatabase.getInstance(this).getAnnotation(annotation.id, false);
			// The snooze timestamp is a Long, so it is compared with DialogUtils.objectsEqual
			// rather than TextUtils.equals. When no database row exists, the comparison is skipped
			// and the annotation is written.
			if (null != dbOld
				&& TextUtils.equals(dbOld.name, annotation.name)
				&& TextUtils.equals(dbOld.keywords, annotation.keywords)
				&& TextUtils.equals(dbOld.address, annotation.address)
				&& TextUtils.equals(dbOld.phoneNumber, annotation.phoneNumber)
				&& TextUtils.equals(dbOld.description, annotation.description)
				&& TextUtils.equals(dbOld.icon, annotation.icon)
				&& TextUtils.equals(dbOld.color, annotation.color)
				&& DialogUtils.objectsEqual(dbOld.snoozeUntilTimestamp, annotation.snoozeUntilTimestamp)) {
				return true;
			}

			SyncDatabase.getInstance(this).updateAnnotation(annotation, true);

            // Sent only after an actual write, so an unchanged save produces no broadcast and no
            // alarm refresh.
            Intent intent = new Intent("broadcast_annotation_details_saved");
            LocalBroadcast.getInstance(this).sendBroadcast(intent);

			// If annotation has snooze time set, make sure that the notifier is updated
			if (null != annotation.snoozeUntilTimestamp)
				SnoozeNotifier.refreshSnoozeAlarm(this);

			return true;
		} else {
			// Returning false lets onBackPressed, the up button and center-on-map stop instead of
			// leaving with an invalid name.
			MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_annotation_details_info", getString(StringIds.invalid_name_message), getString(StringIds.ok), null);
			return false;
		}
	}

	/**
	 * Fetches the model by the intent id and, unless unsaved edits would be lost, rebuilds every
	 * view and click listener from it. It runs on every resume, after sync broadcasts and after
	 * the reload confirmation.
	 */
	private void loadAnnotation() {
		final String id = getIntent().getStringExtra("id");
		Annotation newModel = SyncDatabase.getInstance(this).getAnnotation(id, true);
		// The annotation no longer exists in the database, for example after a sync removed it, so
		// the screen closes.
		if (newModel == null) {
			finish();
			return;
		}

		if (annotation == null) {
			annotation = newModel;

		} else {
			// A reload matters only when the database name or keywords differ from the in-memory
			// model; a null database keyword value counts as "". Even then, the dialog appears
			// only if the visible inputs also differ from the model, meaning the user has typed
			// something.
			if (!TextUtils.equals(annotation.name, newModel.name)
					|| !TextUtils.equals(annotation.keywords, (newModel.keywords != null ? newModel.keywords : ""))) {
				// Model is changed, check and show 'unsaved changes' dialog

				if (!TextUtils.equals(annotation.name, titleInput.getText().toString())
						|| !TextUtils.equals(annotation.keywords, keywordsView.getKeywordsJson())) {
					// Returns before any view is touched, so the user's edits stay visible. The
					// newer values are applied only when the positive button reaches
					// onPositiveClicked.
					MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_annotation_details_update_confirm",
							getString(StringIds.annotation_changed_message), getString(StringIds.annotation_changed_accept), getString(StringIds.annotation_changed_cancel));
					return;
				}
			}
			annotation = newModel;
		}
		// Icon for the copy buttons, tinted depending on the setting
		Drawable icon = ImageTintUtils.getTintedDrawable(this, DefaultValues.copy_icon,
				SettingsStore.hasCustomName(this) ? ContextCompat.getColor(this, AppColors.icon_tint_alternative)
						: ContextCompat.getColor(this, AppColors.icon_tint_default));

		// Buttons get their icon and listener again on every load. The tint switches to the
		// alternative color whenever a custom name is set.
		Button copyCoordinatesButton = (Button) findViewById(IdResources.copy_coordinates_button);
		copyCoordinatesButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		copyCoordinatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Locale.US fixes a dot as the decimal separator with six decimals on every
				// device, so latitude 60.1698 and longitude 24.9384 copy as "60.169800,
				// 24.938400".
				StringBuilder coords = new StringBuilder(String.format(Locale.US, "%.6f", location.getLatitude()))
						.append(", ").append(String.format(Locale.US, "%.6f", location.getLongitude()));
				ClipData clip = ClipData.newPlainText(getString(StringIds.coordinates_clip_label), coords);
				clipBoard.setPrimaryClip(clip);
				Toast.makeText(AnnotationDetailsActivity.this, getString(StringIds.copied_to_clipboard), Toast.LENGTH_SHORT).show();
			}
		});

		Button copyGridsButton = (Button) findViewById(IdResources.copy_grids_button);
		copyGridsButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		copyGridsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the grid cell as "row, column", converted from the current location at
				// click time.
				CoordinateUtils.GridPoint grids = CoordinateUtils.latLngToGrid(location.getLatitude(), location.getLongitude());
				StringBuilder gridInfo = new StringBuilder(String.valueOf(grids.row))
						.append(", ").append(String.valueOf(grids.column));
				ClipData clip = ClipData.newPlainText(getString(StringIds.grid_clip_label), gridInfo);
				clipBoard.setPrimaryClip(clip);
				Toast.makeText(AnnotationDetailsActivity.this, getString(StringIds.copied_to_clipboard), Toast.LENGTH_SHORT).show();
			}
		});

		LinearLayout collectionLayout = (LinearLayout)findViewById(IdResources.collections_layout) ;
		if (!SettingsStore.isFeatureEnabled(this, SettingsStore.FeatureKey.Collections))
			collectionLayout.setVisibility(View.GONE);
		else
			collectionLayout.setVisibility(View.VISIBLE);

		//Annotation icon button
		iconButton = (ImageButton)findViewById(IdResources.annotation_icon_button);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the picker on the current icon and color, treating null as 0. The choice
				// returns through the "annotation_icon_and_color_selected" broadcast, not a direct
				// callback.
				AnnotationColorPickerDialog.show(getSupportFragmentManager(), Integer.valueOf(annotation.icon != null ? annotation.icon : "0"), Integer.valueOf(annotation.color != null ? annotation.color : "0"));
			}
		});
		extraFieldsLayout=(RelativeLayout)findViewById(IdResources.extra_fields_layout);

		updateIcon();

		// Hide coordinates for routes
		TextView coordinatesLabel = (TextView)findViewById(IdResources.coordinates_label);
		LinearLayout coordinatesLayout = (LinearLayout)findViewById(IdResources.coordinates_layout);
		LinearLayout gridsLayout= (LinearLayout)findViewById(IdResources.grids_layout);
		// Routes have no single point, so the coordinate label and row are hidden for them.
		if (annotation.isRoute()) {
			coordinatesLabel.setVisibility(View.GONE);
			coordinatesLayout.setVisibility(View.GONE);
			gridsLayout.setVisibility(View.GONE);
		} else {
			coordinatesLabel.setVisibility(View.VISIBLE);
			coordinatesLayout.setVisibility(View.VISIBLE);
			gridsLayout.setVisibility(View.GONE);
		}

		TextView createdTimeLabel = (TextView)findViewById(IdResources.created_time_label);
		TextView modifiedTimeLabel = (TextView)findViewById(IdResources.modified_time_label);
		// Prints the day and month without leading zeros and a two-digit year, followed by a
		// 24-hour time with seconds.
		final DateFormat dateTimeFormat = new SimpleDateFormat("d.M.yy, HH:mm:ss", Locale.getDefault());
		createdTimeLabel.setText(dateTimeFormat.format(new Date(annotation.createdTimestamp)));
		modifiedTimeLabel.setText(dateTimeFormat.format(new Date(annotation.modifiedTimestamp)));

		//Show coordinates and grids
		TextView latitudeLabel = (TextView) findViewById(IdResources.latitude_label);
		TextView longitudeLabel = (TextView) findViewById(IdResources.longitude_label);
		TextView gridRowLabel = (TextView)findViewById(IdResources.grid_row_label);
		TextView gridColumnLabel = (TextView)findViewById(IdResources.grid_column_label);
		location  = annotation.location;
		// With no location, the coordinate and grid labels keep whatever text they already had.
		if (location != null) {
			latitudeLabel.setText(String.format(Locale.US, "%.6f", location.getLatitude()));
			longitudeLabel.setText(String.format(Locale.US, "%.6f", location.getLongitude()));
			CoordinateUtils.GridPoint grids = CoordinateUtils.latLngToGrid(location.getLatitude(), location.getLongitude());
			gridRowLabel.setText(String.valueOf(grids.row));
			gridColumnLabel.setText(String.valueOf(grids.column));
		}



		// Show title and hash tags
		titleInput = (EditText) findViewById(IdResources.title_input);
		titleInput.setText(annotation.name);

		titleLabel = (TextView) findViewById(IdResources.title_label);
		firstExtraInput = (EditText) findViewById(IdResources.first_extra_input);
		firstExtraLabel = (TextView) findViewById(IdResources.first_extra_label);
		secondExtraInput = (EditText) findViewById(IdResources.second_extra_input);
		secondExtraLabel = (TextView) findViewById(IdResources.second_extra_label);
		thirdExtraInput = (EditText) findViewById(IdResources.third_extra_input);
		snoozeLabel=findViewById(IdResources.snooze_label);
		snoozeClearButton = (Button)findViewById(IdResources.snooze_clear_button);
		snoozeDateView=(TextView) findViewById(IdResources.snooze_date);
		snoozeIcon=findViewById(IdResources.snooze_icon);


		//Only show extra fields if they are set and the custom version is in use
		if (annotation.hasExtraFields()	&& "kymppiremontit".equals(SettingsStore.getCustomName(this))) {
			firstExtraInput.setText(annotation.address);
			secondExtraInput.setText(annotation.phoneNumber);
			thirdExtraInput.setText(annotation.description);
			titleLabel.setVisibility(View.VISIBLE);
			firstExtraInput.setVisibility(View.VISIBLE);
			firstExtraLabel.setVisibility(View.VISIBLE);
			secondExtraInput.setVisibility(View.VISIBLE);
			secondExtraLabel.setVisibility(View.VISIBLE);
			thirdExtraInput.setVisibility(View.VISIBLE);
			extraFieldsLayout.setVisibility(View.VISIBLE);
		} else {
			// In this branch the inputs keep whatever text they already hold. saveChanges still
			// copies them into address, phone number and description, with empty text becoming
			// null.
			titleLabel.setVisibility(View.GONE);
			firstExtraInput.setVisibility(View.GONE);
			firstExtraLabel.setVisibility(View.GONE);
			secondExtraInput.setVisibility(View.GONE);
			secondExtraLabel.setVisibility(View.GONE);
			thirdExtraInput.setVisibility(View.GONE);
			extraFieldsLayout.setVisibility(View.GONE);
		}
		// This field is reassigned on every load.
		keywordsView = (KeywordCompletitionView) findViewById(IdResources.description_input);
		// Registers this activity as the token listener, so adding or removing a collection token
		// reaches onTokenAdded or onTokenRemoved.
		keywordsView.setupTokenView(this, this);

		// Tokens are rebuilt from the stored JSON string. saveChanges serialises them back with
		// getKeywordsJson, and loadAnnotation compares both forms as strings.
		keywordsView.addKeywordsFromJson(annotation.keywords);

		Button deleteButton = (Button) findViewById(IdResources.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirm dialog appears only when canDelete allows it. The texts differ for
				// routes and plain annotations, and deletion itself happens in onPositiveClicked
				// under the same tag.
				if (annotation.canDelete(AnnotationDetailsActivity.this)) {
					final String marker = annotation.isRoute() ? AnnotationDetailsActivity.this.getString(StringIds.delete_route_title) :
							AnnotationDetailsActivity.this.getString(StringIds.delete_annotation_title);
					final String message = annotation.isRoute() ? AnnotationDetailsActivity.this.getString(StringIds.delete_route_message) :
							AnnotationDetailsActivity.this.getString(StringIds.delete_annotation_message);
					MessageDialogFragment.showTitledDialog(getSupportFragmentManager(), "dialog_delete_annotation_confirm",
							marker,
							message,
							AnnotationDetailsActivity.this.getString(StringIds.delete), AnnotationDetailsActivity.this.getString(StringIds.cancel));
				}
			}
		});

		((Button) findViewById(IdResources.center_on_map_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves before showing the marker, and stays on the screen if the name is invalid.
				if (!saveChanges())
					return;

				MapSessionManager.selectMarker(AnnotationDetailsActivity.this, annotation.id);
				finish();
			}
		});

		// Runs after the views and the model are set, because both helpers read annotation and the
		// snooze fields found above.
		showRouteStats();
		updateSnoozeViews();

		// A non-empty groupId is looked up in the database to show the group's name; otherwise the
		// label is hidden.
		if (!TextUtils.isEmpty(annotation.groupId)) {
			((TextView)findViewById(IdResources.group_label)).setText(SyncDatabase.getInstance(this).getGroup(annotation.groupId).name);
		} else {
			findViewById(IdResources.group_label).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTokenAdded(CollectionSummary token) {
		// The new token is already in getObjects, so a second equal object means a duplicate. One
		// copy is removed asynchronously; for example, [A, B, A] drops one A.
		int count = 0;
		for (Object o : keywordsView.getObjects()) {
			if (token.equals(o)) {
				count++;
				if (count > 1) {
					keywordsView.removeObjectAsync(token); // Remove token - it is already added to list
					break;
				}
			}
		}
		// The addable list depends on the current tokens, so it is rebuilt after every add.
		refreshAddableObjects();
	}

	@Override
	public void onTokenRemoved(CollectionSummary token) {
		refreshAddableObjects();
	}

	@Override
	public void onTokenIgnored(CollectionSummary token) {
	}

	@Override
	public void onPositiveClicked(String tag, String data1, String data2) {
		// Re-reads the stored annotation and deletes that copy, ignoring unsaved in-memory edits,
		// then closes the screen.
		if (tag.equals("dialog_delete_annotation_confirm")) {
			final String id = getIntent().getStringExtra("id");

			annotation = SyncDatabase.getInstance(this).getAnnotation(id, true);
			annotation.delete(this);

			finish();

		} else if (tag.equals("dialog_annotation_details_update_confirm")) {
			// Replacing the model with the database copy first makes loadAnnotation see no change
			// in the name. It then fills the views, overwriting the user's edits.
			final String id = getIntent().getStringExtra("id");

			annotation = SyncDatabase.getInstance(this).getAnnotation(id, true);
			loadAnnotation();
		}
	}

	@Override
	public void onNegativeClicked(String tag, String data) {
	}

	@Override
	public void onCancelled(String tag, String data) {

	}

	@Override
	public void onNeutralClicked(String tag, String data1, String data2) {

	}

	@Override
	public void onSnoozeTimeSelected(String annotationId, long snoozeUntil) {
		// The new time lives only in memory until saveChanges writes it and refreshes the snooze
		// alarm.
		annotation.snoozeUntilTimestamp =snoozeUntil;
		updateSnoozeViews();
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.activity_annotation_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One receiver serves sync, icon-pick and route-progress events. It stays registered from
		// onCreate to onDestroy, so it also fires while the activity is in the background.
		IntentFilter syncFilter = new IntentFilter();
		syncFilter.addAction("broadcast_sync_succeeded");
		syncFilter.addAction("annotation_icon_and_color_selected");
		syncFilter.addAction("route_recording_progress");
		LocalBroadcast.getInstance(this).registerReceiver(syncReceiver, syncFilter);

		// Found once here because refreshAddableObjects sets its visibility and click listener on
		// every refresh.
		objectsRow = findViewById(IdResources.annotation_collections_row);
	}

	@Override
	public void onDestroy() {
		LocalBroadcast.getInstance(this).unregisterReceiver(syncReceiver);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Order matters: loadAnnotation sets annotation and keywordsView, which
		// refreshAddableObjects reads.
		loadAnnotation();
		refreshAddableObjects();
	}

	private void showRouteStats() {
		// Plain annotations have no stats. For routes this is also called on each
		// recording-progress broadcast for the route being recorded.
		if (!annotation.isRoute())
			return;

		setTitle(getString(StringIds.route_details_title));

		((TextView)findViewById(IdResources.stats_label)).setText(StringIds.route_stats_title);
		findViewById(IdResources.duration_view_divider).setVisibility(View.VISIBLE);
		findViewById(IdResources.short_distance_line).setVisibility(View.VISIBLE);

		TextView speedLabel = (TextView)findViewById(IdResources.speed_label);
		TextView distanceLabel = (TextView)findViewById(IdResources.distance_label);
		TextView startTimeLabel = (TextView)findViewById(IdResources.start_time_label);
		TextView durationLabel = (TextView)findViewById(IdResources.duration_label);

		// A route that cannot be loaded leaves the time, duration, distance and speed labels as
		// they were.
		Route route = RouteRecorderBase.loadRoute(this, annotation.id);
		if (route != null) {
			double distance;
			if (annotation.geometry != null) {
				// Remote saved route - directly get the size from database
				distance = SyncDatabase.getInstance(this).calculateRouteLength(annotation.geometry);
			} else {
				// Locally saved route - calculate from the recorded route
				distance = route.getLength(this);
			}

			long startTime = route.getStartTime();
			// A zero or negative start time leaves the start label unset.
			if (startTime > 0) {
				SimpleDateFormat timeFormat = new SimpleDateFormat("d.M.yy, HH:mm:ss", Locale.getDefault());
				startTimeLabel.setText(timeFormat.format(new Date(startTime)));
			}

			long durationMillis = route.getDurationMillis();
			if (durationMillis > 0) {
				// For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
				// seconds, shown as "01:02:05".
				long hours = TimeUnit.HOURS.convert(durationMillis, TimeUnit.MILLISECONDS);
				long minutes = TimeUnit.MINUTES.convert(durationMillis, TimeUnit.MILLISECONDS) % 60;
				long seconds = TimeUnit.SECONDS.convert(durationMillis, TimeUnit.MILLISECONDS) % 60;
				durationLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			}
			if (!Double.isNaN(distance)) {
				distanceLabel.setText(formatDistance(this, distance));
				if (durationMillis > 0) {
					// The duration is taken in whole seconds, and metres per second times 3.6
					// gives km/h. For example, 5000 m over 1,500,000 ms is 5000 / 1500 × 3.6 = 12.
					double speed = distance / (durationMillis / 1000) * 3.6;
					String speedString = String.format(getString(StringIds.speed_format), speed);
					speedLabel.setText(speedString);
				}
			}
		}

		TextView areaLabel = (TextView)findViewById(IdResources.area_label);
		Button measurementFeatureButton = (Button)findViewById(IdResources.route_stats_feature_button);
		// Without a valid subscription the area is hidden, and a button opens the subscription
		// dialog for the measurement tools.
		if (!SettingsStore.isSubscriptionValid(this)) {
			areaLabel.setVisibility(View.GONE);
			measurementFeatureButton.setVisibility(View.VISIBLE);
			measurementFeatureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FeatureSubscriptionDialog.showIfFeatureRestricted(AnnotationDetailsActivity.this, getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.MeasurementTools);
				}
			});
		} else {
			areaLabel.setVisibility(View.VISIBLE);
			measurementFeatureButton.setVisibility(View.GONE);

			// Fill in area
			double area;
			if (annotation.geometry != null) {
				// Remote saved route - directly get the size from database
				area = SyncDatabase.getInstance(this).calculateRouteArea(annotation.geometry);
			} else {
				// Locally saved route - get the area from the route's wkt
				area = SyncDatabase.getInstance(this).calculateRouteArea(route.toGeometry(this, false));
			}
			if (!Double.isNaN(area)) {
				// The area is divided by 10000 before formatting, so a computed 25000 is shown as
				// 2.5.
				String areaString = String.format(getString(StringIds.area_format), area / 10000);
				areaLabel.setText(areaString);
			}
		}

		ImageButton areaInfoButton = (ImageButton)findViewById(IdResources.area_stats_info_button);
		areaInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageDialogFragment.showTextDialog(getSupportFragmentManager(),
						"dialog_annotation_details_info", getString(StringIds.area_info_message),
						getString(StringIds.ok), null);
			}
		});
	}

	private void updateIcon() {
		// Empty and "0" both mean the default icon. A custom icon requires iconColor to hold a
		// number or be null, which counts as the default color 0.
		if (!TextUtils.isEmpty(annotation.icon) && !"0".equals(annotation.icon)) {
			// Both values are parsed with Integer.valueOf, so they must be numeric strings. The
			// drawable is sized to the annotation_icon_size dimension.
			Drawable drawable = ImageTintUtils.createIconDrawable(this, Integer.valueOf(annotation.icon),
					Integer.valueOf(annotation.color != null ? annotation.color : "0"), (int) getResources().getDimension(AppDimens.annotation_icon_size));

			iconButton.setImageDrawable(drawable);
		} else {
			//Show empty image
			Bitmap bm = ImageTintUtils.toBitmap(ContextCompat.getDrawable(this, DefaultValues.empty_icon));
			// The placeholder is scaled to a square of the same icon size, so the button looks the
			// same size as with a real icon.
			Bitmap resized = Bitmap.createScaledBitmap(bm, (int) getResources().getDimension(AppDimens.annotation_icon_size),
					(int) getResources().getDimension(AppDimens.annotation_icon_size), false);

			iconButton.setImageDrawable(new BitmapDrawable(getResources(), resized));
		}
	}

	private void refreshAddableObjects() {
		if (null == annotation) return;

		// The list comes from the annotation's group. isEmpty records whether the group had any
		// collections before the already added tokens are removed by equality.
		ArrayList<CollectionSummary> collections = SyncDatabase.getInstance(this).getCollections(annotation.groupId);
		final boolean isEmpty = collections.isEmpty();

		for (CollectionSummary token : keywordsView.getObjects()) {
			collections.remove(token);
		}
		// For example, 3 collections with 2 already added leaves 1, so the row is shown. With all
		// 3 added the row is hidden. A group with none still shows the row, with an empty list.
		if (!collections.isEmpty() || isEmpty) {
			// Show the row if there are collections left to add, or if there are no collections at all
			objectsRow.setVisibility(View.VISIBLE);
			final ArrayList<CollectionSummary> addable = collections;
			objectsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					com.melletor.karttaselaincore.utils.DialogUtils.showRemovableListDialog(AnnotationDetailsActivity.this, new com.melletor.karttaselaincore.utils.DialogUtils.OnStringSelectedListener() {
						@Override
						public void select(String authorName) {
							// The chosen name becomes a new token. Refreshing right away drops it
							// from the next list, and onTokenAdded removes it again if it was
							// already present.
							AnnotationDetailsActivity.this.keywordsView.addObjectAsync(new CollectionSummary(authorName));
							AnnotationDetailsActivity.this.refreshAddableObjects();
						}
					}, addable);
				}
			});

		} else {
			// All collections are already added - hide the row
			objectsRow.setVisibility(View.GONE);
		}
	}

	private void updateSnoozeViews() {
		// The snooze views appear only when a timestamp is set and the feature is on; both
		// conditions are checked again on every call.
		if (annotation.snoozeUntilTimestamp != null && SettingsStore.isFeatureEnabled(this, SettingsStore.FeatureKey.Snooze)) {
			snoozeIcon.setVisibility(View.VISIBLE);
			snoozeLabel.setVisibility(View.VISIBLE);
			snoozeDateView.setVisibility(View.VISIBLE);

			SimpleDateFormat dateFormat = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
			// Shows the date only, with day and month unpadded and a four-digit year. Tapping it
			// reopens the picker starting from the current snooze time.
			snoozeDateView.setText(dateFormat.format(new Date(annotation.snoozeUntilTimestamp)));
			snoozeDateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WeekPickerDialog.show(getSupportFragmentManager(), annotation.id, annotation.snoozeUntilTimestamp, false);
				}
			});
			snoozeClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing only changes the model; saveChanges writes the null when the screen
					// is left, and the menu is invalidated so set-snooze reappears.
					annotation.snoozeUntilTimestamp = null;
					updateSnoozeViews();
					invalidateOptionsMenu();
				}
			});
		} else {
			// Snooze not set or feature disabled - hide the views
			snoozeIcon.setVisibility(View.GONE);
			snoozeLabel.setVisibility(View.GONE);
			snoozeDateView.setVisibility(View.GONE);
		}
	}
}
