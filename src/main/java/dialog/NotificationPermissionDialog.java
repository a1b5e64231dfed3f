/*
 * Dialog that asks the user to enable notifications, with one button that opens system settings
 * and one that defers. On Android O and above it also shows a status line and a channel line with
 * HTML-formatted text; older versions hide both lines. Each button first does its own action, then
 * calls DialogUtils.showPendingDialog. If that returns false and the host is MainActivity, it asks
 * the activity to show the map tab. The dialog then dismisses itself. Back presses and outside
 * touches cannot close it.
 */
package dialog;

import com.melletor.karttaselaincore.utils.DialogUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

public class NotificationPermissionDialog extends DialogFragment {
	private Button settingsButton;
	private Button laterButton;

	/**
	 * Android O and above open the app's notification settings page directly. Older versions fall
	 * back to the app details screen, which is addressed by a package: URI.
	 */
	private void openAppSettings(View view) {
		Intent i = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
		} else {
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("package:" + requireActivity().getPackageName()));
		}
		startActivity(i);
		// Settings open in a new task, so the follow-up dialog or map tab is prepared behind it
		// before this dialog dismisses itself.
		if (!DialogUtils.showPendingDialog(getParentFragmentManager(), requireContext())) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).showMapTabIfReady();
			}
		}
		this.dismiss();
	}

	private void onLaterClicked(View view) {
		if (!DialogUtils.showPendingDialog(getParentFragmentManager(), requireContext())) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).showMapTabIfReady();
			}
		}
		this.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The custom title reuses the shared title layout with its image hidden.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_MyAppTheme);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.title_dialog, null);
		dialogBuilder.setCustomTitle(titleView);
		((TextView) titleView.findViewById(R.id.title)).setText(R.string.notification_permission_required_title);
		titleView.findViewById(R.id.title_image).setVisibility(View.GONE);

		View layout = inflater.inflate(R.layout.notification_permission_dialog, null);
		LinearLayout notificationStatusLine = layout.findViewById(R.id.notification_status_line);
		LinearLayout notificationChannelLine = layout.findViewById(R.id.notification_channel_line);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TextView notificationDescription = layout.findViewById(R.id.notification_description);
			TextView notificationHint = layout.findViewById(R.id.notification_hint);
			// Both strings are parsed as HTML so that markup in the resources renders as
			// formatting.
			notificationDescription.setText(Html.fromHtml(getString(R.string.notification_permission_required_notification_status)));
			notificationHint.setText(Html.fromHtml(getString(R.string.notification_permission_required_notification_channels)));
			notificationStatusLine.setVisibility(View.VISIBLE);
			notificationChannelLine.setVisibility(View.VISIBLE);
		} else {
			notificationStatusLine.setVisibility(View.GONE);
			notificationChannelLine.setVisibility(View.GONE);
		}

		settingsButton = layout.findViewById(R.id.notification_settings_button);
		laterButton = layout.findViewById(R.id.notification_later_button);

		settingsButton.setOnClickListener(this::openAppSettings);
		laterButton.setOnClickListener(this::onLaterClicked);

		dialogBuilder.setView(layout);
		// Together with setCanceledOnTouchOutside(false) below, this means the user can only leave
		// through one of the two buttons.
		dialogBuilder.setCancelable(false);

		AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null && getDialog().getWindow() != null) {
			// Replaces the default window background with a drawable. This is done in onStart,
			// after onCreateDialog has built the dialog and its window, and is skipped if either
			// is null.
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.layout_shape);
		}
	}
}
