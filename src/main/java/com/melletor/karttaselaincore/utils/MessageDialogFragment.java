/*
 * Builds and shows an AlertDialog whose content comes entirely from the fragment's argument
 * bundle: a plain message, a message with an edit text, or a message with progress indicators. The
 * host activity becomes the DialogListener in onAttach and is cleared in onDetach, and button
 * presses are reported to it with the fragment tag and extra data. The negative and neutral
 * buttons cancel the dialog, as does the positive button when dismiss_with_ok_button is set, so
 * onCancel reports onCancelled after the button callback. Progress values arrive through a local
 * broadcast received while the fragment is attached.
 */
package com.melletor.karttaselaincore.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.AppColors;
import resources.StyleResources;

import app.core.SettingsStore;

import app.util.Checks;

import app.broadcast.LocalBroadcast;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Null before onAttach and after onDetach, and every callback checks it first.
     */
    private DialogListener listener;

    /**
     * Set only in edit-text mode; whether it exists decides if callbacks get a text value or null.
     */
    private EditText editText;
    /**
     * Both indicators are set only in progress mode, and the receiver tests linearProgress to find
     * out.
     */
    private CircularProgressIndicator circularProgress;
    private LinearProgressIndicator linearProgress;

    private String extraData;

    private BroadcastReceiver progressReceiver;

    /**
     * -1 until the first progress broadcast arrives.
     */
    private int progress = -1;
    private int progressMax = -1;

    public interface DialogListener {

        void onPositiveClicked(String tag, String extraData, String editTextContent);

        void onNegativeClicked(String tag, String extraData);

        void onCancelled(String tag, String extraData);

        void onNeutralClicked(String tag, String extraData, String editTextContent);
    }

    public static void showTextDialog(FragmentManager fm, String tag, String text, String okBtnText, String cancelBtnText) {
        showSubtitledDialog(fm, tag, null, null, text, okBtnText, cancelBtnText);
    }

    public static void showTitledDialog(FragmentManager fm, String tag, String title, String text, String okBtnText, String cancelBtnText) {
        showSubtitledDialog(fm, tag, title, null, text, okBtnText, cancelBtnText);
    }

    /**
     * These three helpers differ only in title and subtitle. All pass no extra data, neutral
     * button, edit text or progress, and all stay cancellable.
     */
    public static void showSubtitledDialog(FragmentManager fm, String tag, String title, String subtitle, String text, String okBtnText, String cancelBtnText) {
        showDialogWithOptions(fm, tag, null, title, subtitle, text, okBtnText, cancelBtnText, null, null, false, true);
    }

    /**
     * Shows nothing if a fragment with this tag is already registered, so repeated calls with one
     * tag keep a single dialog. Settings travel in the arguments bundle, which survives
     * recreation, and a null input type is left out so onCreateDialog falls back to
     * TYPE_CLASS_TEXT.
     */
    public static void showDialog(FragmentManager fm, String tag, String extraData, String title, String subtitle, String text, String okBtnText, String cancelBtnText, String neutralBtnText, String editTextHint, String editTextValue, Integer editTextInputType, boolean hideAfterOkButton, boolean showProgress, boolean cancellable) {

        // The dialog tag is required
        Checks.checkEqual(true, tag != null);

        MessageDialogFragment messageDialog;

        if (fm.findFragmentByTag(tag) == null) {
            messageDialog = new MessageDialogFragment();

            Bundle args = new Bundle();

            args.putString("dialog_title", title);
            args.putString("dialog_extra_data", extraData);
            args.putString("dialog_subtitle", subtitle);
            args.putString("dialog_text", text);
            args.putString("positive_button_text", okBtnText);
            args.putString("negative_button_text", cancelBtnText);
            args.putString("neutral_button_text", neutralBtnText);
            args.putString("edit_text_hint", editTextHint);
            args.putString("edit_text_default_value", editTextValue);
            if (editTextInputType != null) {
                args.putInt("edit_text_input_type", editTextInputType);
            }

            args.putBoolean("dismiss_with_ok_button", hideAfterOkButton);
            args.putBoolean("show_progress", showProgress);
            args.putBoolean("cancellable", cancellable);

            messageDialog.setArguments(args);

            messageDialog.show(fm, tag);
        }
    }

    /**
     * Always closes after the positive button and passes no edit-text default or input type.
     */
    public static void showDialogWithOptions(FragmentManager fm, String tag, String extraData, String title, String subtitle, String text, String okBtnText, String cancelBtnText, String neutralBtnText, String editTextHint, boolean showProgress, boolean
            cancellable) {
        showDialog(fm, tag, extraData, title, subtitle, text, okBtnText, cancelBtnText, neutralBtnText, editTextHint, null, null, true, showProgress, cancellable);
    }

    /**
     * Runs once the dialog is shown and replaces the positive button's click handler. This
     * bypasses AlertDialog's automatic dismiss on a button press, so the dialog closes only when
     * hideAfterOkButton is true. Nothing is set up when there is no positive button.
     */
    private void setupPositiveButton(final String okBtnText, final Boolean hideAfterOkButton, final DialogInterface dialog) {

        if (okBtnText != null) {
            Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                if (listener != null) {
                    // The edit-text value is the typed text, or the hint when the field is empty;
                    // e.g. hint Name with nothing typed gives Name. The edit text exists only when
                    // the hint is non-empty.
                    listener.onPositiveClicked(getTag(), extraData, editText != null ? (editText.getText().length() > 0 ? editText.getText().toString() : editText.getHint().toString()) : null);
                }
                if (hideAfterOkButton) {
                    // cancel rather than dismiss, so onCancel fires and the listener gets
                    // onCancelled after onPositiveClicked.
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * The host activity must implement DialogListener, or the cast throws ClassCastException. The
     * receiver is kept in a field so onDetach can unregister it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MessageDialogFragment.DialogListener) (activity);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("broadcast_dialog_progress");
        LocalBroadcast.getInstance(getContext()).registerReceiver(progressReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Updates are not filtered by tag, so any attached instance reacts. In progress
                // mode the first update hides the spinner and shows the bar, e.g. progress 3 with
                // max 10 fills three tenths; outside progress mode the values are only stored.
                progress = intent.getIntExtra("extra_dialog_progress", -1);
                progressMax = intent.getIntExtra("extra_dialog_progress_max", -1);

                if (linearProgress != null) {
                    linearProgress.setVisibility(View.VISIBLE);
                    circularProgress.setVisibility(View.GONE);

                    linearProgress.setMax(progressMax);
                    linearProgress.setProgress(progress);
                }
            }
        }, mIntentFilter);
    }

    /**
     * Removes the fragment and runs the transaction at once, so a following showDialog with the
     * same tag no longer finds it. Removal dismisses rather than cancels, so no onCancelled is
     * reported, and a null manager or tag, or no match, does nothing.
     */
    public static void removeDialog(FragmentManager fm, String tag) {
        if (fm != null && tag != null) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                fm.beginTransaction().remove(f).commit();
                fm.executePendingTransactions();
            }
        }
    }

    /**
     * Reached for every cancel, whether from a button handler or, when cancellable, from back
     * press or a touch outside.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelled(getTag(), extraData);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("dialog_title");
        // Kept in a field because the button and cancel callbacks report it.
        extraData = getArguments().getString("dialog_extra_data");
        String subtitle = getArguments().getString("dialog_subtitle");
        String message = getArguments().getString("dialog_text");
        String okBtnText = getArguments().getString("positive_button_text");
        String neutralBtnText = getArguments().getString("neutral_button_text");
        String cancelBtnText = getArguments().getString("negative_button_text");
        String editTextHint = getArguments().getString("edit_text_hint");
        String editTextDefaultValue = getArguments().getString("edit_text_default_value");
        Boolean hideAfterOkButton = getArguments().getBoolean("dismiss_with_ok_button");
        // Defaults when the key is absent: plain text input and a cancellable dialog.
        int inputType = getArguments().getInt("edit_text_input_type", InputType.TYPE_CLASS_TEXT);
        boolean showProgress = getArguments().getBoolean("show_progress");
        boolean cancellable = getArguments().getBoolean("cancellable", true);

        // Edit text and progress are not shown together
        Checks.checkEqual(!TextUtils.isEmpty(editTextHint) && showProgress, false);

        Builder b = new Builder(getActivity(), SettingsStore.hasCustomName(getContext()) ?
                StyleResources.dialogThemeAlternate : StyleResources.dialogTheme);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A title swaps in a custom title view whose background uses the stored PrimaryDark color,
        // falling back to primaryDark; the subtitle view is hidden when no subtitle is given.
        if (title != null) {
            View customTitle = inflater.inflate(LayoutResources.dialogTitle, new LinearLayout(getContext()), false);

            LinearLayout titleLayout = customTitle.findViewById(IdResources.dialogTitleLayout);

            titleLayout.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, ContextCompat.getColor(getContext(), AppColors.primaryDark))));

            TextView sub = customTitle.findViewById(IdResources.dialogTitle);
            sub.setText(title);

            TextView tit = customTitle.findViewById(IdResources.dialogSubtitle);
            if (subtitle != null) {
                tit.setText(subtitle);
            } else {
                tit.setVisibility(View.GONE);
            }

            b.setCustomTitle(customTitle);
        }

        // Exactly one content variant is built: edit text when the hint is non-empty, otherwise
        // progress, otherwise a plain HTML message.
        if (!TextUtils.isEmpty(editTextHint)) {
            View textView = inflater.inflate(LayoutResources.dialogEditText, new RelativeLayout(getContext()), false);
            TextView tv = (TextView) textView.findViewById(IdResources.dialogText);

            // The message is rendered as HTML with clickable links in both custom layouts.
            tv.setText(Html.fromHtml(message));
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            b.setView(textView);

            editText = (EditText) textView.findViewById(IdResources.dialogEditText);
            editText.setHint(editTextHint);
            editText.setText(editTextDefaultValue);
            editText.setInputType(inputType);
        } else if (showProgress) {
            View progressView = inflater.inflate(LayoutResources.dialogProgress, new RelativeLayout(getContext()), false);
            TextView tv = (TextView) progressView.findViewById(IdResources.dialogText);

            tv.setText(Html.fromHtml(message));
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            b.setView(progressView);

            linearProgress = (LinearProgressIndicator) progressView.findViewById(IdResources.dialogLinearProgress);
            // Starts indeterminate with the spinner, and the first progress broadcast switches to
            // the bar.
            linearProgress.setVisibility(View.GONE);
            circularProgress = (CircularProgressIndicator) progressView.findViewById(IdResources.dialogCircularProgress);
            circularProgress.setVisibility(View.VISIBLE);
        } else {
            b.setMessage(Html.fromHtml(message));
        }

        // The empty handler makes AlertDialog create the positive button at all; its real
        // behaviour is attached in setupPositiveButton once the dialog is shown.
        if (okBtnText != null) {
            b.setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        if (cancelBtnText != null) {
            // AlertDialog dismisses the dialog after this handler regardless, so without a
            // listener the tap closes it silently.
            b.setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // Cancels only when a listener is attached. onCancel then reports
                    // onCancelled, so the listener sees a negative click followed by a cancel.
                    if (listener != null) {
                        listener.onNegativeClicked(getTag(), extraData);
                        dialog.cancel();
                    }
                }
            });
        }

        if (neutralBtnText != null) {
            b.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (listener != null) {
                        // As with the negative button, onCancelled follows the neutral callback.
                        listener.onNeutralClicked(getTag(), extraData, editText != null ? (editText.getText().length() > 0 ? editText.getText().toString() : editText.getHint().toString()) : null);
                        dialog.cancel();
                    }
                }
            });
        }

        // Cancelability is set on the builder, for touches outside, and on the fragment, because
        // DialogFragment applies its own flag to the dialog and would otherwise override it.
        b.setCancelable(cancellable);
        AlertDialog dialog = b.create();
        dialog.setOnShowListener(d -> setupPositiveButton(okBtnText, hideAfterOkButton, d));
        dialog.setCanceledOnTouchOutside(cancellable);
        setCancelable(cancellable);

        return dialog;
    }

    /**
     * Unregisters the progress receiver and clears the listener, so callbacks stop and a later
     * attach registers afresh.
     */
    @Override
    public void onDetach() {
        if (progressReceiver != null) {
            LocalBroadcast.getInstance(getContext()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onDetach();
        this.listener = null;
    }

    /**
     * In plain message mode the built-in message view shows the HTML text, and this makes its
     * links clickable like those in the custom layouts.
     */
    @Override
    public void onStart() {
        super.onStart();
        TextView dialogTextView = (TextView) getDialog().findViewById(android.R.id.message);
        if (dialogTextView != null) {
            dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
