/*
 * Shows one message dialog on behalf of route recording and closes itself once the user answers
 * it. The static launchers start it with a dialog_type extra, and onCreate picks the message and
 * tag from that type. The tag comes back through the DialogListener callbacks and selects the
 * action: for the cancel dialog, stop whichever recorder owns the route in the "id" extra; for the
 * GPS dialog, open the location settings. Every answer except the neutral button ends in finish().
 */
package com.melletor.karttaselaincore.routes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.core.SettingsStore;
import app.resources.ids.StringIds;

import com.melletor.karttaselaincore.utils.MessageDialogFragment;

import routes.RouteRecorder;
import routes.TrackerRouteRecorder;

public class RouteRecordingDialogActivity extends FragmentActivity implements MessageDialogFragment.DialogListener {

    /**
     * Travels in the dialog_type intent extra as a Serializable and selects the message, the
     * buttons and the fragment tag in onCreate.
     */
    public enum DialogType { CANCEL_DIALOG, GPS_DIALOG, ERROR_DIALOG };

    /**
     * Comes from the "id" extra and is read only when the cancel dialog is confirmed; it stays
     * null when the extra is absent, as with the GPS and error launchers.
     */
    private String routeId;

    public static void showErrorDialog(Context context, String error) {
        Intent intent = new Intent(context, RouteRecordingDialogActivity.class);
        intent.putExtra("dialog_type", DialogType.ERROR_DIALOG);
        intent.putExtra("error_message", error);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as a service, which is how these launchers can be called from the recording
        // code.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showGpsDialog(Context context) {
        Intent intent = new Intent(context, RouteRecordingDialogActivity.class);
        intent.putExtra("dialog_type", DialogType.GPS_DIALOG);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Dismissing the dialog closes the activity, so no empty window stays on screen.
     */
    @Override
    public void onCancelled(String tag, String data) {
        finish();
    }

    @Override
    public void onNegativeClicked(String tag, String data) {
        finish();
    }

    @Override
    public void onNeutralClicked(String tag, String data1, String data2) {

    }

    /**
     * The tag is the one passed to showTextDialog in onCreate, so it identifies which dialog was
     * confirmed.
     */
    @Override
    public void onPositiveClicked(String tag, String data1, String data2) {
        if (tag.equals("dialog_cancel_route_recording")) {
            // Decide which route recorder is responsible for this dialog
            if (TextUtils.equals(routeId, SettingsStore.getRecordedRouteLocalId(this))) {
                // Normal recording is stopped
                RouteRecorder.getInstance(this).stopRecording();
            } else {
                // Tracker recording is stopped
                TrackerRouteRecorder.getInstance(this).stopTrackerRecording(this, routeId);
            }
        } else if (tag.equals("dialog_turn_on_gps")) {
            // Opens the system location settings screen so the user can turn location on; this
            // activity still finishes right after.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        // Runs for every positive answer, including the error dialog, whose only action is to
        // close.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must supply dialog_type; switching on a null enum throws a NullPointerException.
        DialogType type = (DialogType)getIntent().getSerializableExtra("dialog_type");
        routeId = getIntent().getStringExtra("id");

        switch (type) {
            case CANCEL_DIALOG:
                // Cancel dialog
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_cancel_route_recording",
                        getString(StringIds.cancelRouteRecordingMessage),
                        getString(StringIds.dialogPositiveButton),
                        getString(StringIds.dialogNegativeButton));
                break;
            case GPS_DIALOG:
                // GPS dialog
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_turn_on_gps",
                        getString(StringIds.turnOnGpsMessage),
                        getString(StringIds.dialogPositiveButton),
                        getString(StringIds.dialogNegativeButton));
                break;
            case ERROR_DIALOG:
                // Error dialog
                MessageDialogFragment.showTextDialog(getSupportFragmentManager(), "dialog_error",
                        getIntent().getStringExtra("error_message"),
                        getString(StringIds.errorDialogButton),
                        null);
                break;
        }
    }

}
