/*
 * Shows a dialog about the spot at the current map centre: a real-estate record from the backend
 * for subscribers, and the nearest geocoded place for every user. show() adds one instance under a
 * fixed tag, and onCreateDialog builds the themed layout and starts MapInfoLoadTask. The task does
 * both lookups off the main thread, then fills dialogView in onPostExecute. The fragment and the
 * task share dialogView and loadTask. dialogView must be inflated before the task starts, and
 * onCreateDialog does this by building the view first.
 */
package com.melletor.karttaselaincore.map;

import app.ui.dialog.FeatureSubscriptionDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.RealEstateInfoTask;
import com.melletor.karttaselaincore.backend.json.RealEstateInfoResponse;
import com.melletor.karttaselaincore.search.GeocodeSearchProvider;
import com.melletor.karttaselaincore.search.SearchResult;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import app.resources.ids.AppColors;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import app.resources.ids.StyleRes;

import java.util.List;

import app.core.SettingsStore;

public class MapInfoDialogFragment extends DialogFragment {

    /**
     * Inflated in onCreateDialog and written by the load task when its results arrive; null until
     * the dialog is built.
     */
    View dialogView;
    /**
     * Set when the dialog is built and cleared at the end of showResult, so it refers to a task
     * only while a lookup is running.
     */
    MapInfoLoadTask loadTask;

    private static final String TAG = "MapInfoDialogFragment";

    public MapInfoDialogFragment() {
    }

    /**
     * Adds the dialog only if no fragment with TAG exists, so repeated calls leave a single
     * instance. commitAllowingStateLoss lets the add go through even after the activity state is
     * saved. executePendingTransactions applies it at once, so a second call made right after
     * already finds the tag.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            DialogFragment newFragment = new MapInfoDialogFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(newFragment, TAG);
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A different dialog theme is used when a custom name is stored in settings.
        int titleColor = SettingsStore.hasCustomName(getContext())? StyleRes.dialogThemeAlt : StyleRes.dialogTheme;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), titleColor);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleLayout = inflater.inflate(LayoutResources.dialogTitle, null);
        LinearLayout titleContainer = titleLayout.findViewById(IdResources.titleBackground);
        // The title background takes the user's custom PrimaryDark colour, and falls back to the
        // primaryDark resource colour when none is set.
        titleContainer.setBackground(new ColorDrawable(SettingsStore.getCustomColor(getContext(), SettingsStore.ThemeColorKey.PrimaryDark, androidx.core.content.ContextCompat.getColor(getContext(), AppColors.primaryDark))));

        TextView titleView = titleLayout.findViewById(IdResources.titleText);
        titleView.setText(StringIds.mapInfoTitle);
        // The shared title layout has a button that this dialog does not use, so it is hidden.
        titleLayout.findViewById(IdResources.titleButton).setVisibility(View.GONE);

        builder.setCustomTitle(titleLayout);
        dialogView = inflater.inflate(LayoutResources.mapInfoDialog, null);
        builder.setView(dialogView);

        ImageButton howToLoadButton = dialogView.findViewById(IdResources.buttonHowToLoad);
        howToLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(StringIds.areaInfoText);
                String dismiss = getString(StringIds.close);

                // Opens a separate text dialog, tagged dialog_area_info, on the same fragment
                // manager, with a close label as its only button text.
                com.melletor.karttaselaincore.utils.MessageDialogFragment.showTextDialog(getFragmentManager(), "dialog_area_info", title, dismiss, null);
            }
        });

        builder.setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Started here, after dialogView exists, because showResult writes into it. The
        // application context is handed to the task for its settings, backend and search calls.
        loadTask = new MapInfoLoadTask(getContext().getApplicationContext());
        loadTask.execute();

        // Non-subscribers get a tappable notice that opens the subscription dialog. The task also
        // skips the real-estate lookup for them.
        if (!SettingsStore.isSubscriptionValid(getContext())) {
            dialogView.findViewById(IdResources.subscriptionInfo).setVisibility(View.VISIBLE);
            dialogView.findViewById(IdResources.subscriptionInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeatureSubscriptionDialog.showIfFeatureRestricted(getContext(), getFragmentManager(), FeatureSubscriptionDialog.FeatureContext.ModifyUserMapLayers);
                }
            });
        }

        return dialog;
    }

    /**
     * Runs both lookups in doInBackground and updates the UI in onPostExecute on the main thread.
     * The response and searchManager fields carry the data between the two.
     */
    private class MapInfoLoadTask extends AsyncTask<Void, Void, BackendResult> {

        private Context context;
        private RealEstateInfoTask request;
        private RealEstateInfoResponse response;
        private GeocodeSearchProvider searchManager;
        LatLng location;

        MapInfoLoadTask(Context context) {
            this.context = context;
            // Captured on the main thread when the task is built, and used for the geocode search
            // both as the search point and as the reference location.
            location = MapSessionManager.getCurrentMap().getTarget();
        }

        @Override
        protected BackendResult doInBackground(Void... params) {
            // Stays null when the subscription is not valid. The response field stays null unless
            // the backend reports Success.
            BackendResult result = null;

            if (SettingsStore.isSubscriptionValid(context)) {
                // The real-estate request reads the map target again here instead of using the
                // captured field.
                LatLng location = MapSessionManager.getCurrentMap().getTarget();
                request = new RealEstateInfoTask(location);

                result = request.perform(context);
                if (result.equals(BackendResult.Success)) {
                    response = request.getRealEstateInfo();
                }
            }

            searchManager = new GeocodeSearchProvider();
            // Runs for every user, whether or not the subscription is valid. showResult reads its
            // results back with getResults.
            searchManager.search(context, null, location, location);

            return result;
        }

        @Override
        protected void onPostExecute(BackendResult result) {
            showResult(result);
        }

        private void showResult(BackendResult result) {
            super.onPostExecute(result);

            // The dialog may have been closed while the task ran. Without this check, the view and
            // activity calls below would act on a detached fragment.
            if (isAdded() && getActivity() != null) {

                dialogView.findViewById(IdResources.progress).setVisibility(View.GONE);

                // The real-estate fields are filled only when a record with an id came back;
                // otherwise they keep their layout defaults.
                if (response != null && response.real_estate_id != null) {
                    ((TextView)dialogView.findViewById(IdResources.realEstateId)).setText(response.real_estate_id);
                    ((TextView)dialogView.findViewById(IdResources.realEstateArea)).setText(response.getAreaString(context, false));

                }

                TextView nearestResultTitle = (TextView) dialogView.findViewById(IdResources.nearestResultTitle);
                View nearestResultContainer = dialogView.findViewById(IdResources.nearestResultContainer);
                TextView nearestResultTextView1 = (TextView) dialogView.findViewById(IdResources.nearestResultText1);
                TextView nearestResultTextView2 = (TextView) dialogView.findViewById(IdResources.nearestResultText2);
                TextView nearestResultDistanceView = (TextView) dialogView.findViewById(IdResources.nearestResultDistance);

                List<SearchResult> resultList = searchManager.getResults(context);

                // Show nearest POI
                if (resultList != null) {
                    // Only the first result is shown, because the loop body runs once and then
                    // breaks. An empty or null list leaves the nearest-result views as the layout
                    // set them.
                    for (final SearchResult result2 : resultList) {
                        nearestResultTitle.setVisibility(View.VISIBLE);
                        nearestResultContainer.setVisibility(View.VISIBLE);

                        nearestResultTextView1.setText(result2.name);
                        if (!TextUtils.isEmpty(result2.subtitle)) {
                            nearestResultTextView2.setText(result2.subtitle);
                        } else {
                            // Hidden rather than cleared, so the second line takes no space when
                            // there is no subtitle.
                            nearestResultTextView2.setVisibility(View.GONE);
                        }
                        nearestResultDistanceView.setText(result2.distanceText);

                        nearestResultContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Hands the chosen result and the activity to the search provider,
                                // then closes this dialog.
                                searchManager.onResultSelected(getActivity(), result2);
                                dismiss();
                            }
                        });

                        break;
                    }
                }
            }

            // Cleared even when the fragment is no longer added, so the field never keeps a
            // finished task.
            loadTask = null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

    }
}
