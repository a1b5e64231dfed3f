/*
 * Dialog that turns the notification-requested flag and all three push preferences back on, then
 * requests a settings sync and a topic resync. Both buttons do that same reset. The confirm button
 * then dismisses the dialog and, if the host is MainActivity, asks it to request notification
 * permission. The other button shows a pending dialog, or failing that the MainActivity map tab,
 * and then dismisses. Back presses and outside touches cannot close it.
 */
package dialog;

import com.melletor.karttaselaincore.utils.DialogUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import com.melletor.karttaselaincore.sync.SyncHelper;

import app.core.SettingsStore;

import app.notification.TopicSubscriber;

public class ResetDataDialog extends DialogFragment {
	private Button confirmButton;
	private Button cancelButton;

	private void onConfirmReset(View view) {
		// The four settings are written before requestSettingsSync and syncTopics are called, so
		// those calls run after the new values are stored.
		SettingsStore.setPushNotificationsRequested(requireContext(), true);
		SettingsStore.setPushCurrentTopicsEnabled(requireContext(), true);
		SettingsStore.setPushBenefitsAndOffersEnabled(requireContext(), true);
		SettingsStore.setPushSubscriptionRemindersEnabled(requireContext(), true);
		SyncHelper.requestSettingsSync(requireContext());
		TopicSubscriber.syncTopics(requireContext());
		// The dialog is dismissed before calling into the activity. The permission request happens
		// only when the host is a MainActivity.
		this.dismiss();
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).requestNotificationPermission();
		}
	}

	private void onConfirmResetAndClose(View view) {
		SettingsStore.setPushNotificationsRequested(requireContext(), true);
		SettingsStore.setPushCurrentTopicsEnabled(requireContext(), true);
		SettingsStore.setPushBenefitsAndOffersEnabled(requireContext(), true);
		SettingsStore.setPushSubscriptionRemindersEnabled(requireContext(), true);
		SyncHelper.requestSettingsSync(requireContext());
		TopicSubscriber.syncTopics(requireContext());
		// If showPendingDialog returns false, the map tab is requested instead. Otherwise the
		// pending dialog takes over.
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
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_MyAppTheme);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.title_dialog, null);
		dialogBuilder.setCustomTitle(titleView);
		((TextView) titleView.findViewById(R.id.title)).setText(R.string.resetdata_reset_title);
		titleView.findViewById(R.id.title_image).setVisibility(View.GONE);

		View layout = inflater.inflate(R.layout.reset_data_dialog, null);
		confirmButton = layout.findViewById(R.id.reset_data_confirm_button);
		cancelButton = layout.findViewById(R.id.reset_data_cancel_button);

		// Both handlers end with the same settings writes and sync calls and differ only in what
		// follows.
		confirmButton.setOnClickListener(this::onConfirmReset);
		cancelButton.setOnClickListener(this::onConfirmResetAndClose);

		dialogBuilder.setView(layout);
		// Together with setCanceledOnTouchOutside(false), this means the user can only leave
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
			// Same background swap as in the notification dialog, guarded against a missing dialog
			// or window.
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.layout_shape);
		}
	}
}
