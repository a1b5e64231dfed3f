/*
 * Shows a settings dialog for the map screen and writes each choice straight to SettingsStore as
 * soon as a toggle button is checked, with no separate save step. onCreateDialog inflates the
 * layout, keeps each toggle group and clear button in a field, attaches a listener to each, then
 * calls updateButtonStates, which reads SettingsStore and SyncDatabase back into the checked
 * buttons and into the enabled state of the clear buttons. Each clear button wipes its stored
 * data, reruns updateButtonStates so that it disables itself once there is nothing left, and shows
 * a short toast. The fields must be assigned before updateButtonStates runs, since it uses all
 * seven.
 */
package app.map2;

import app.R;
import app.core.SettingsStore;
import app.sync.SyncDatabase;
import app.ui.dialog.FeatureSubscriptionDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Dialog to show settings for map ui.
 */
public class MapSettingsDialog extends DialogFragment {
  /**
   * Fragment tag that show looks up so it never adds a second copy of this dialog.
   */
  private static final String TAG = "o";

  /**
   * Last toast shown, kept so that a new one can cancel it first; null until the first clear.
   */
  private Toast toast;

  /**
   * Set in onCreateDialog and read by updateButtonStates and the listeners; null before the dialog
   * is created.
   */
  private MaterialButtonToggleGroup visibilityGroup;
  private MaterialButtonToggleGroup sizeGroup;
  private MaterialButtonToggleGroup speedUnitGroup;
  private MaterialButtonToggleGroup coordinateGroup;
  private MaterialButton clearTrackersButton;
  private MaterialButton clearSelectionsButton;
  private MaterialButton clearSearchButton;

  /**
   * Create dialog and add it to {@link FragmentManager FragmentManager}.
   *
   * @param fragmentManager {@link FragmentManager FragmentManager}
   */
  public static void show(FragmentManager fragmentManager, Context applicationContext) {
    // A second call while the dialog is still attached under TAG does nothing, so a double tap
    // opens a single dialog.
    if (fragmentManager.findFragmentByTag(TAG) == null) {
      MapSettingsDialog fragment = new MapSettingsDialog();
      fragment.show(fragmentManager, TAG);
    }
  }

  private void showToast(int resources) {
    // Cancelling the previous toast means rapid taps replace the message instead of queueing
    // several.
    if (toast != null) {
      toast.cancel();
    }

    toast = new Toast(getContext());
    // Uses the custom toast_message layout, inflated with no parent because the toast owns the
    // view.
    View view = getLayoutInflater().inflate(R.layout.toast_message, null);
    TextView textView = view.findViewById(R.id.toastTextView);
    textView.setText(resources);
    toast.setView(view);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  private void updateButtonStates() {
    // Update visibility toggle button states based on current settings
    visibilityGroup.clearChecked();
    // Without a valid subscription the group stays cleared, so no visibility button shows as
    // selected.
    if (SettingsStore.isSubscriptionValid(requireContext())) {
      switch (SettingsStore.getHeadingLineMode(requireContext())) {
        // Always and OnWaters both map to the show button, and choosing show while hidden stores
        // Always.
        case Always:
        case OnWaters:
          visibilityGroup.check(R.id.visibility_show_button);
          break;
        case Hidden:
          visibilityGroup.check(R.id.visibility_hide_button);
          break;
      }
    }

    // Each group is cleared first, so a stored value with no matching case leaves nothing checked
    // rather than a stale button.
    sizeGroup.clearChecked();
    switch (SettingsStore.getSpeedViewSize(requireContext())) {
      case Large:
        sizeGroup.check(R.id.size_large_button);
        break;
      case Default:
        sizeGroup.check(R.id.size_default_button);
        break;
      case Hidden:
        sizeGroup.check(R.id.size_hide_button);
        break;
    }

    speedUnitGroup.clearChecked();
    // Only Kmh and knots are mapped; any other unit leaves the unit group empty.
    switch (SettingsStore.getSpeedViewUnit(requireContext())) {
      case Kmh:
        speedUnitGroup.check(R.id.speedunit_kmh_button);
        break;
      case knots:
        speedUnitGroup.check(R.id.speedunit_knots_button);
        break;
    }

    coordinateGroup.clearChecked();
    // Stored values are strings: "1" checks the disable button and "2" the enable button; any
    // other value checks nothing.
    switch (SettingsStore.getMapCenterMode(requireContext())) {
      case "1":
        coordinateGroup.check(R.id.disable_map_motion_button);
        break;
      // A stored "0" is rewritten to "2" and falls through to check the enable button, so "0"
      // becomes "2" and map motion shows as on.
      case "0":
        SettingsStore.setMapCenterMode(requireContext(), "2");
      case "2":
        coordinateGroup.check(R.id.enable_map_motion_button);
        break;
    }

    // Each clear button is enabled only while its list is non-empty, so it cannot be pressed when
    // there is nothing to clear.
    SyncDatabase database = SyncDatabase.getInstance(requireContext());
    if (!database.getVisibleAnnotationIds().isEmpty()) {
      clearTrackersButton.setEnabled(true);
    } else {
      clearTrackersButton.setEnabled(false);
    }

    if (!SettingsStore.getFeatureTypeIds(requireContext()).isEmpty()) {
      clearSelectionsButton.setEnabled(true);
    } else {
      clearSelectionsButton.setEnabled(false);
    }

    if (!SettingsStore.getShownTrackerIds(requireContext()).isEmpty()) {
      clearSearchButton.setEnabled(true);
    } else {
      clearSearchButton.setEnabled(false);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Theme depends on hasCustomName: the custom dialog theme when true, the default theme
    // otherwise.
    androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
        (SettingsStore.hasCustomName(getContext()) ? R.style.AlertDialogThemeCustom : R.style.AlertDialogThemeDefault));

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_settings, null);
    alert.setView(view);

    // Add action buttons
    alert.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    visibilityGroup = view.findViewById(R.id.visibility_toggle_group);
    visibilityGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
      @Override
      public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The listener can run while the fragment has no activity; in that case it returns without
        // storing anything.
        FragmentActivity activity = getActivity();
        if (activity == null)
          return;

        // Only checked events are acted on, so unchecking a button stores nothing. The served
        // material 1.4.0 tells clearChecked as View.NO_ID checked, which is no button.
        if (isChecked && checkedId != View.NO_ID) {
          // Non-subscribers get the check undone and, through showIfFeatureRestricted, the
          // subscription dialog for the heading-line feature.
          if (!SettingsStore.isSubscriptionValid(activity)) {
            visibilityGroup.clearChecked();
            FeatureSubscriptionDialog.showIfFeatureRestricted(activity, activity.getSupportFragmentManager(), FeatureSubscriptionDialog.FeatureContext.HeadingLine);
            return;
          }

          switch (checkedId) {
            case R.id.visibility_show_button:
              // Writes only when the mode is Hidden, so a stored OnWaters survives the show button
              // being checked, for example by updateButtonStates.
              if (SettingsStore.getHeadingLineMode(activity) == SettingsStore.HeadingLineMode.Hidden)
                SettingsStore.setHeadingLineMode(activity, SettingsStore.HeadingLineMode.Always);
              break;
            case R.id.visibility_hide_button:
              SettingsStore.setHeadingLineMode(activity, SettingsStore.HeadingLineMode.Hidden);
              break;
          }
        }
      }
    });

    sizeGroup = view.findViewById(R.id.speed_size_toggle_group);
    sizeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
      @Override
      public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Unchecked events are ignored; only the newly checked button writes its size.
        if (isChecked) {
          switch (checkedId) {
            case R.id.size_large_button:
              SettingsStore.setSpeedViewSize(requireContext(), SettingsStore.SpeedViewSize.Large);
              break;
            case R.id.size_default_button:
              SettingsStore.setSpeedViewSize(requireContext(), SettingsStore.SpeedViewSize.Default);
              break;
            case R.id.size_hide_button:
              SettingsStore.setSpeedViewSize(requireContext(), SettingsStore.SpeedViewSize.Hidden);
              break;
          }
        }
      };
    });

    speedUnitGroup = view.findViewById(R.id.speed_unit_toggle_group);
    speedUnitGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
      @Override
      public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if (isChecked) {
          switch (checkedId) {
            case R.id.speedunit_kmh_button:
              SettingsStore.setSpeedViewUnit(requireContext(), SettingsStore.SpeedViewUnit.Kmh);
              break;
            case R.id.speedunit_knots_button:
              SettingsStore.setSpeedViewUnit(requireContext(), SettingsStore.SpeedViewUnit.knots);
              break;
          }
        }
      }
    });

    coordinateGroup = view.findViewById(R.id.enable_map_motion_toggle_group);
    coordinateGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
      @Override
      public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        if (isChecked) {
          // These strings match the ones updateButtonStates reads: "1" for motion off and "2" for
          // motion on.
          switch (checkedId) {
            case R.id.disable_map_motion_button:
              SettingsStore.setMapCenterMode(requireContext(), "1");
              break;
            case R.id.enable_map_motion_button:
              SettingsStore.setMapCenterMode(requireContext(), "2");
              break;
          }
        }
      }
    });

    clearTrackersButton = view.findViewById(R.id.clear_tracker_pins_button);
    clearTrackersButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear the shown trackers
        SyncDatabase database = SyncDatabase.getInstance(getContext());
        // Calling updateButtonStates after the clear disables this button, since the visible
        // annotation list is now empty.
        database.clearVisibleAnnotations();
        updateButtonStates();
        showToast(R.string.trackers_cleared);
      }
    });
    clearSelectionsButton = view.findViewById(R.id.clear_shown_features_button);
    clearSelectionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear the shown features
        SettingsStore.setShownFeatureCategories(requireContext(), null);
        // A local broadcast tells receivers in this app process that the shown feature selections
        // changed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent("retkeilyaineistot_selections_changed"));
        updateButtonStates();
        showToast(R.string.features_removed);
      }
    });
    clearSearchButton = view.findViewById(R.id.clear_shown_trackers_button);
    clearSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Null is passed to clear the stored tracker ids; the refresh that follows then reads
        // getShownTrackerIds.
        SettingsStore.saveShownTrackerIds(requireContext(), null);
        updateButtonStates();
        showToast(R.string.search_hided);
      }
    });
    // Runs after every listener is attached, so the groups already reflect the stored settings
    // when the dialog appears.
    updateButtonStates();
    alert.setCancelable(true);

    // Allow cancel dialog by clicking outside of it
    Dialog dialog = alert.create();
    // Tapping outside closes the dialog as well as the back button does, since both cancel flags
    // are set.
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The window exists only once the dialog from onCreateDialog has been created, so the rounded
    // background is applied here.
    Dialog d = getDialog();
    d.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_background);
  }
}
