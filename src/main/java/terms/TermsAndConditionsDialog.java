package terms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;

import app.core.SettingsStore;

/**
 * The terms of service, which must be accepted before the app is used. Only the accept button
 * closes it; MainActivity then goes on with the push-notification request.
 */
public class TermsAndConditionsDialog extends DialogFragment {

	private void onAccept() {
		SettingsStore.setTermsAndConditionsAccepted(requireContext(), true);
		FragmentActivity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showPushRequestDialog();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_MyAppTheme);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.title_dialog, null);
		dialogBuilder.setCustomTitle(titleView);
		((TextView) titleView.findViewById(R.id.title)).setText(R.string.terms_and_conditions_title);
		titleView.findViewById(R.id.title_image).setVisibility(View.GONE);

		// The terms string is HTML with links to the full texts.
		dialogBuilder.setMessage(Html.fromHtml(getString(R.string.termsOfService)));
		dialogBuilder.setPositiveButton(R.string.accept, (dialog, which) -> onAccept());
		// Back-press and outside-touch cancel are disabled, so only accepting closes the dialog.
		dialogBuilder.setCancelable(false);

		setCancelable(false);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.layout_shape);
			// Makes the links in the terms clickable.
			((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
