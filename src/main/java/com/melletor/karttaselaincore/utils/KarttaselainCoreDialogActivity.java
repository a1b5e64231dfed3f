/*
 * Shows a MessageDialogFragment inside its own activity, so a dialog can be raised from any
 * Context, including non-activity ones. Static builders pack the dialog settings into intent
 * extras. When a listener is given, they also add a Messenger wrapping a ResultHandler that lives
 * with the caller, and onCreate unpacks all of this to show the fragment. Fragment callbacks come
 * back to this activity and are relayed as messages with codes 1, 2 and 3. The activity finishes
 * on a cancel or on a dismiss broadcast carrying its tag.
 */
package com.melletor.karttaselaincore.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;

import androidx.fragment.app.FragmentActivity;

import app.broadcast.LocalBroadcast;

public class KarttaselainCoreDialogActivity extends FragmentActivity implements MessageDialogFragment.DialogListener {

    /**
     * Tag this instance answers to in dismiss broadcasts; it is also passed to the fragment.
     */
    private String dialogTag;
    /**
     * Null when the launcher supplied no listener, in which case results are dropped.
     */
    Messenger messenger;
    private boolean cancellable;

    /**
     * Runs on the caller's side and turns relayed messages back into listener calls, reading the
     * same bundle keys that sendResult writes; unknown codes are ignored. The no-argument Handler
     * constructor binds to the creating thread's Looper, so builders that create it must run on a
     * thread that has one.
     */
    private static class ResultHandler extends Handler {

        MessageDialogFragment.DialogListener listener;

        public ResultHandler(MessageDialogFragment.DialogListener listener) {
            this.listener = listener;
        }

        // 1 = positive button, 2 = negative button, 3 = cancelled
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    listener.onPositiveClicked(msg.getData().getString("extra_tag"), msg.getData().getString("extra_extra_data"), msg.getData().getString("extra_edit_text_content"));
                    break;
                case 2:
                    listener.onNegativeClicked(msg.getData().getString("extra_tag"), msg.getData().getString("extra_extra_data"));
                    break;
                case 3:
                    listener.onCancelled(msg.getData().getString("extra_tag"), msg.getData().getString("extra_extra_data"));
                    break;
            }
        }
    }

    /**
     * Packs the result into a Message for the caller's handler; a failed send is only logged.
     */
    private void sendResult(int what, String tag, String extraData, String editTextContent) {
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = what;
            Bundle data = new Bundle();

            data.putString("extra_tag", tag);
            data.putString("extra_edit_text_content", editTextContent);
            data.putString("extra_extra_data", extraData);

            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finishes only for broadcasts whose tag equals dialogTag; intents with no tag or another tag
     * are ignored.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_dismiss_dialog_activity")) {
                if (intent.hasExtra("extra_tag")) {
                    if (intent.getStringExtra("extra_tag").equals(dialogTag)) {
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Closes any open dialog activity whose tag matches, through the local broadcast.
     */
    public static void sendDismissBroadcast(Context context, String tag) {
        Intent i = new Intent("broadcast_dismiss_dialog_activity");
        i.putExtra("extra_tag", tag);
        LocalBroadcast.getInstance(context).sendBroadcast(i);
    }

    /**
     * Returns the intent without starting it. The dialog has no edit text and closes after the
     * positive button.
     */
    public static Intent createIntent(Context context, String tag, String title, String text, String okLabel, String cancelLabel, MessageDialogFragment.DialogListener listener) {
        return buildIntent(context, tag, title, text, okLabel, cancelLabel, null, null, null, true, listener);
    }

    /**
     * The positive button leaves this dialog open, so the caller gets code 1 and the dialog closes
     * only by sendDismissBroadcast or a cancel. An edit text appears only when the hint is
     * non-empty.
     */
    public static void startDialogWithInputType(Context context, String tag, String title, String text, String okLabel,
                                                String cancelLabel, String editTextHint, String editTextDefaultValue, int inputType, MessageDialogFragment.DialogListener listener) {
        Intent intent = buildIntent(context, tag, title, text, okLabel, cancelLabel, editTextHint, editTextDefaultValue, inputType, false, listener);
        launch(context, intent);
    }

    /**
     * Central builder. Null strings still become extras and read back as null, while a null
     * inputType is left out so onCreate falls back to TYPE_CLASS_TEXT.
     */
    public static Intent buildIntent(Context context, String tag, String title, String text, String okLabel, String cancelLabel, String editTextHint, String editTextValue, Integer inputType, boolean dismissWithOkButton, MessageDialogFragment.DialogListener listener) {
        Intent activityIntent = new Intent(context, KarttaselainCoreDialogActivity.class);
        activityIntent.putExtra("extra_tag", tag);
        activityIntent.putExtra("dialog_title", title);
        activityIntent.putExtra("dialog_text", text);
        activityIntent.putExtra("positive_button_text", okLabel);
        activityIntent.putExtra("negative_button_text", cancelLabel);
        activityIntent.putExtra("edit_text_hint", editTextHint);
        activityIntent.putExtra("edit_text_default_value", editTextValue);
        if (inputType != null) {
            activityIntent.putExtra("edit_text_input_type", inputType);
        }

        activityIntent.putExtra("dismiss_with_ok_button", dismissWithOkButton);

        if (listener != null) {
            KarttaselainCoreDialogActivity.ResultHandler handler = new KarttaselainCoreDialogActivity.ResultHandler(listener);
            Messenger messenger = new Messenger(handler);
            activityIntent.putExtra("extra_messenger", messenger);
        }

        return activityIntent;
    }

    public static void startDialog(Context context, String tag, String text, String okBtnText, String cancelBtnText, MessageDialogFragment.DialogListener listener) {
        launch(context, buildIntent(context, tag, null, text, okBtnText, cancelBtnText, null, null, null, true, listener));
    }

    /**
     * Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK, which
     * Android otherwise rejects with an exception.
     */
    private static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Builds a non-cancellable dialog with a spinner and no negative button; the positive button
     * still closes it through the cancel that follows, since the dismiss flag defaults to true in
     * onCreate. Progress values reach it through the fragment's progress broadcast.
     */
    public static void startProgressDialog(Context context, String tag, String text, String okBtnText, MessageDialogFragment.DialogListener listener) {

        Intent activityIntent = new Intent(context, KarttaselainCoreDialogActivity.class);
        activityIntent.putExtra("extra_tag", tag);
        activityIntent.putExtra("dialog_text", text);
        activityIntent.putExtra("positive_button_text", okBtnText);
        activityIntent.putExtra("cancellable", false);
        activityIntent.putExtra("show_progress", true);

        if (listener != null) {
            KarttaselainCoreDialogActivity.ResultHandler handler = new KarttaselainCoreDialogActivity.ResultHandler(listener);
            Messenger messenger = new Messenger(handler);
            activityIntent.putExtra("extra_messenger", messenger);
        }

        launch(context, activityIntent);
    }

    /**
     * Plain message with one button and no messenger, so no results reach anyone. Pressing the
     * button cancels the dialog and the activity finishes.
     */
    public static void startMessageDialog(Context context, String tag, String text, String okBtnText) {
        Intent activityIntent = new Intent(context, KarttaselainCoreDialogActivity.class);
        activityIntent.putExtra("extra_tag", tag);
        activityIntent.putExtra("dialog_text", text);
        activityIntent.putExtra("positive_button_text", okBtnText);

        launch(context, activityIntent);
    }

    /**
     * Does not finish here. The fragment calls dialog.cancel() right after, which reaches
     * onCancelled, so the caller receives code 2 and then code 3.
     */
    @Override
    public void onNegativeClicked(String tag, String extraData) {
        sendResult(2, tag, extraData, null);
    }

    /**
     * Besides the dismiss receiver, this is the only place the activity finishes itself; every
     * click that cancels the dialog ends up here.
     */
    @Override
    public void onCancelled(String tag, String extraData) {
        sendResult(3, tag, extraData, null);
        finish();
    }

    /**
     * Does not finish: when dismiss_with_ok_button is true, the fragment cancels next, sending
     * code 3 after code 1.
     */
    @Override
    public void onPositiveClicked(String tag, String extraData, String editTextContent) {
        sendResult(1, tag, extraData, editTextContent);
    }

    /**
     * Not relayed, but the cancel the fragment performs afterwards still sends code 3.
     */
    @Override
    public void onNeutralClicked(String tag, String extraData, String editTextContent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messenger = getIntent().getParcelableExtra("extra_messenger");
        cancellable = getIntent().getBooleanExtra("cancellable", true);
        dialogTag = getIntent().getStringExtra("extra_tag");

        // showDialog does nothing if a fragment with this tag already exists. After the activity
        // is recreated, the restored fragment is therefore kept rather than duplicated, and it
        // reattaches to this instance as its listener.
        MessageDialogFragment.showDialog(
                getSupportFragmentManager(),
                dialogTag,
                getIntent().getStringExtra("dialog_extra_data"),
                getIntent().getStringExtra("dialog_title"),
                getIntent().getStringExtra("dialog_subtitle"),
                getIntent().getStringExtra("dialog_text"),
                getIntent().getStringExtra("positive_button_text"),
                getIntent().getStringExtra("negative_button_text"),
                getIntent().getStringExtra("neutral_button_text"),
                getIntent().getStringExtra("edit_text_hint"),
                getIntent().getStringExtra("edit_text_default_value"),
                getIntent().getIntExtra("edit_text_input_type", InputType.TYPE_CLASS_TEXT),
                getIntent().getBooleanExtra("dismiss_with_ok_button", true),
                getIntent().getBooleanExtra("show_progress", false),
                cancellable);

        // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
        // activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_dismiss_dialog_activity");
        LocalBroadcast.getInstance(this).registerReceiver(dismissReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance(this).unregisterReceiver(dismissReceiver);
    }
}
