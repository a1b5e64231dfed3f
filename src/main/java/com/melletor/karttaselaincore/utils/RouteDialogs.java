package com.melletor.karttaselaincore.utils;

import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.R;

/**
 * Dialogs of route planning. The activity gets the answer as a MessageDialogFragment listener,
 * under the dialog's tag.
 */
public class RouteDialogs {

    /**
     * Asks whether to end route planning and drop the planned route. The tag is the one MapFragment
     * uses for the same question.
     */
    public static void showCancelRoutePlanningDialog(FragmentActivity activity) {
        MessageDialogFragment.showTextDialog(activity.getSupportFragmentManager(), "dialog_confirm_cancel_route_planning",
                activity.getString(R.string.route_edit_cancel_item), activity.getString(R.string.button_text_yes),
                activity.getString(R.string.button_text_no));
    }
}
