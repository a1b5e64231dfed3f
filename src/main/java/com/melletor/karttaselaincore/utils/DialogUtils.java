/*
 * Opens the app's modal prompts: text input, lists of collections, groups, recordings, annotations
 * and features, tracker menus, confirmations and notices. Most prompts built here start from
 * createDialogBuilder, which picks the theme from the custom-name setting and inflates a coloured
 * custom title. Tracker menus go through showLocationItemsDialog, and the tapped label text
 * decides the action in handleTrackerOption; the live-tracking, mode and interval dialogs branch
 * from there. Backend changes first open a progress dialog and then enqueue a request. Some
 * prompts instead go through MessageDialogFragment or KarttaselainCoreDialogActivity, and results
 * reach callers through the small listener interfaces.
 */
package com.melletor.karttaselaincore.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import annotation.ui.AnnotationListAdapter;
import annotation.ui.GroupListAdapter;
import app.broadcast.LocalBroadcast;
import app.sync.Annotation;
import app.sync.CollectionSummary;
import app.sync.SyncDatabase;
import app.ui.dialog.WeekPickerDialog;
import app.features.Feature2;
import ui.themed.ImageTintUtils;
import app.groups.AnnotationGroup;
import app.resources.ids.AppColors;
import app.resources.ids.DefaultValues;
import app.resources.ids.IdResources;
import app.resources.ids.LayoutResources;
import app.resources.ids.StringIds;
import resources.ThemeIds;
import routes.RouteRecorder;
import routes.RouteSession;
import routes.TrackerRouteRecorder;
import app.core.MapSelection;
import app.core.SettingsStore;
import app.trackers.Tracker2;

import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.SetTrackerModeRequest;
import com.melletor.karttaselaincore.backend.SetTrackingIntervalRequest;
import com.melletor.karttaselaincore.backend.StartLiveTrackingRequest;
import com.melletor.karttaselaincore.backend.StopLiveTrackingRequest;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.MapSessionManager;
import com.melletor.karttaselaincore.notifications.SnoozeNotifier;
import com.melletor.karttaselaincore.sync.SyncIntentService;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * DialogUtils provides methods that open a dialog prompt to the user
 */
public abstract class DialogUtils {

    /**
     * OnInputsConfirmedListener is an event handler listener interface for the input strings.
     *
     */
    public interface OnInputsConfirmedListener {
        /**
         * Receives one element from showInputDialog and two, names then number, from
         * showTwoFieldInputDialog; it is only called when every field is non-empty.
         */
        void accept(String[] inputs);
    }

    /**
     * OnStringSelectedListener is implemented to get the selection id.
     *
     */
    public interface OnStringSelectedListener {
        /**
         * In showRemovableListDialog this is called once per tapped row with the collection name,
         * before the row is removed from the list.
         */
        void select(String id);
    }

    /**
     * OnItemPickedListener is invoked on group selection
     */
    public interface OnItemPickedListener {
        /**
         * Called with the tapped group after any default-group setting has been written and before
         * the dialog is dismissed.
         */
        void pick(AnnotationGroup group);
    }

    /**
     * ShareFilterMode indicates, if this selection is for sharing or filtering
     */
    public enum ShareFilterMode {
        /**
         * Chooses which default group id is saved when the checkbox in showItemSelectionDialog is
         * ticked: Share writes the share default, Filter the filter default.
         */
        Share,
        Filter
    }

    /**
     * OnActionListener is called when the dialog is confirmed
     */
    public interface OnActionListener {
        /**
         * showHtmlDialog calls this after dismissing the dialog, and only for the positive button.
         */
        void run();
    }

    /**
     * ConfirmListener can be used to remove one or several items in an activity
     */
    public interface ConfirmListener {
        /**
         * showDeleteConfirmation calls this only on the positive (yes) answer; negative and cancel
         * do nothing.
         */
        void confirm();
    }

    /**
     * Shows dialog for inputting one text.
     *
     * @param context The context in which the dialog is shown.
     * @param listener Listener for confirming the input.
     */
    public static void showInputDialog(final Context context,
                                        final OnInputsConfirmedListener listener) {

        // Prepare dialog
        String title = context.getString(StringIds.inputDialogTitle);
        // The builder gets this message below the title, with no extra text and no title icon.
        String message = context.getString(StringIds.inputDialogMessage);
        final AlertDialog.Builder builder =
                createDialogBuilder(context, title, message, null, null);

        // Get the dialog layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root so the builder owns the view; it is kept final so the button
        // handler can find the input field later.
        final View view = inflater.inflate(LayoutResources.layoutInputDialog,
                null);
        builder.setView(view);

        // Positive button
        builder.setPositiveButton(StringIds.ok, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
                EditText inputText = (EditText)view.findViewById(IdResources.inputField);
                // An empty field skips the listener, but the AlertDialog button still closes the
                // dialog, so empty input is dropped without any error shown.
                if (inputText.getText().length() > 0) {
                    listener.accept(new String[] {inputText.getText().toString()});
                }
            }
        });

        // Negative button
        builder.setNegativeButton(StringIds.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
            }
        });

        // show() both creates and displays the dialog; the builder is not reused afterwards.
        builder.show();
    }

    /**
     * Shows collections that can be removed one at a time. Each tap reports the collection name
     * (keyword tokens hold only the name) and removes the row, and the dialog closes after the last
     * one.
     */
    public static void showRemovableListDialog(final Context context,
                                               final OnStringSelectedListener listener,
                                               final ArrayList<CollectionSummary> collections) {

        // Title only: the message and extra text are null, so createDialogBuilder hides both
        // views.
        final AlertDialog.Builder builder =
                createDialogBuilder(context, context.getString(StringIds.removableListTitle),
                        null, null, null);
        // A null or empty list takes the else branch, which shows a message and a close button
        // instead of a list.
        if (collections != null && !collections.isEmpty()) {
            // The list view is made in code and handed to the builder, so no layout resource is
            // involved.
            final ListView itemListView = new ListView(context);
            itemListView.setFocusable(false);
            builder.setView(itemListView);

            // Add cancel button
            builder.setPositiveButton(StringIds.close, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    dialog_.cancel();
                }
            });

            // Show the dialog
            final AlertDialog alertDialog = builder.show();

            // Create the collection list and adapter
            final AnnotationListAdapter adapter = new AnnotationListAdapter(context,
                    LayoutResources.layoutListItem,
                    ImageTintUtils.getTintedDrawable(context, DefaultValues.tintColor, Color.BLACK), collections);
            // The dialog is shown before the listener is attached, because the listener needs the
            // AlertDialog reference to dismiss it once the list runs out.
            itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The row position is used directly as an index into collections, so the
                    // adapter rows must stay in the same order as this list.
                    CollectionSummary clickedCollection = collections.get(position);
                    listener.select(clickedCollection.name);
                    // Remove the selected collection from the list
                    collections.remove(clickedCollection);
                    // The caller's list is changed in place. For example, with three collections,
                    // each tap reports one name and leaves two, then one; the third tap empties
                    // the list and closes the dialog.
                    adapter.notifyDataSetChanged();
                    // If the list is now empty, close the dialog
                    if (collections.isEmpty())
                        alertDialog.dismiss();
                }
            });
            // The adapter is attached last, after the dialog is showing and the click listener is
            // in place.
            itemListView.setAdapter(adapter);
        } else {
            builder.setPositiveButton(StringIds.close, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    dialog_.cancel();
                }
            });
            // With nothing to remove, only the empty-list message and the close button remain.
            builder.setMessage(context.getString(StringIds.removableListEmpty));
            builder.show();
        }
    }

    /**
     * Delegates to MessageDialogFragment under a fixed tag, forwarding the package name and the
     * disclaimer title, text and button labels as given.
     */
    public static void showNauticalMapsDisclaimer(FragmentManager fragmentManager,
                                                  Context context,
                                                  String package_name) {
        MessageDialogFragment.showDialogWithOptions(
                fragmentManager,
                "dialog_nautical_maps_disclaimer",
                package_name,
                context.getString(StringIds.nauticalDisclaimer),
                null,
                context.getString(StringIds.nauticalDisclaimerText),
                context.getString(StringIds.accept),
                context.getString(StringIds.close),
                null, null, false, true);
    }

    public static void showLocationOptionsDialog(final Context context, final LatLng location) {
        // There is only one entry, so the handler below acts when which is 0.
        CharSequence[] items = {context.getText(StringIds.locationOption)};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Moves the current map to the tapped location, then switches the stored state
                    // to annotation creation and clears the feedback-creation flag.
                    MapSessionManager.getCurrentMap().tryMoveTo(location, null);
                    SettingsStore.setCreatingAnnotation(context, true);
                    SettingsStore.setMapFeedbackIsCreating(context, false);
                }
                // Any tap closes the menu, including taps that do no work.
                dialog.dismiss();
            }
        };
        // The location is shown as the menu message, with decimal and grid coordinates formatted
        // by showLocationItemsDialog.
        showLocationItemsDialog(context, context.getString(StringIds.locationOptionsTitle),
                DefaultValues.locationIcon, location, items, listener);
    }

    /**
     * The labels are passed as close then sync now, and the sync is started from the negative
     * callback, so the sync-now button is the one wired to the negative slot.
     */
    public static void showSyncConfirmDialog(final Context context, String tag) {
        MessageDialogFragment.DialogListener listener = new MessageDialogFragment.DialogListener() {
            @Override
            public void onPositiveClicked(String dialogTag, String requestId, String input) {
                // Not used
            }

            @Override
            public void onNegativeClicked(String dialogTag, String requestId) {
                Intent syncIntent = new Intent(context, SyncIntentService.class);
                // Starts the sync through SyncIntentService's own enqueue helper.
                SyncIntentService.enqueueSync(context, false, true);
            }

            @Override
            public void onNeutralClicked(String dialogTag, String requestId, String s) {
                // Not used
            }

            @Override
            public void onCancelled(String dialogTag, String requestId) {
                // Not used
            }
        };

        // The caller's tag identifies this dialog instance to KarttaselainCoreDialogActivity.
        KarttaselainCoreDialogActivity.startDialog(
            context,
            tag,
            context.getString(StringIds.syncConfirmMessage),
            context.getString(StringIds.close),
            context.getString(StringIds.syncNow),
            listener);
    }

    public static void showSnoozeDialog(final Context context,
                                        final FragmentManager fragmentManager,
                                        final Annotation annotation) {
        // Compose the message
        SimpleDateFormat dateFormatter = new SimpleDateFormat("d.M.yy, HH:mm", Locale.getDefault());
        String message;
        // Expired annotations get the expired text and others get the reminder text; both format
        // strings take the annotation name.
        if (annotation.isExpired()) {
            message = String.format(context.getString(StringIds.snoozeExpiredMessage), annotation.name);
        }
        else {
            message = String.format(context.getString(StringIds.snoozeReminderMessage), annotation.name);
        }

        // Prepare the dialog
        final AlertDialog.Builder builder =
                createDialogBuilder(context, context.getString(StringIds.noticeTitle),
                        null, null, null);
        // The message is set on the builder because createDialogBuilder was given a null message,
        // which hides the title's message view.
        builder.setMessage(message);

        // Navigate to UI
        builder.setPositiveButton(StringIds.snoozeShow, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Show dismisses the dialog, selects the marker on the map, saves it as the stored
                // selection with its location, and clears its notification.
                dialogInterface.dismiss();
                MapSessionManager.selectMarker(context, annotation.id);
                SettingsStore.saveSelectedMarker(context, MapSelection.SelectionType.Annotation, annotation.id, annotation.location);
                SnoozeNotifier.cancelNotification(context, annotation.id);
            }
        });

        // Mark seen
        builder.setNeutralButton(StringIds.snoozeDismiss, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismiss only clears the notification and leaves the annotation unselected.
                dialogInterface.dismiss();
                SnoozeNotifier.cancelNotification(context, annotation.id);
            }
        });

        // Snooze for future
        builder.setNegativeButton(StringIds.snoozeLater, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                SnoozeNotifier.cancelNotification(context, annotation.id);
                // The current time in milliseconds is passed to the week picker together with the
                // annotation id, so the snooze time can be chosen from now onwards.
                long now = Calendar.getInstance().getTimeInMillis();
                WeekPickerDialog.show(fragmentManager, annotation.id, now, false);
            }
        });

        // Show the dialog
        builder.show();
    }

    /**
     * Lists the user's own recording first, if there is one, followed by trackers that are
     * currently recording; a tap zooms the map to the item and a row button stops its recording.
     */
    public static void showMapSelectionDialog(final Context context) {
        final AlertDialog.Builder builder = createDialogBuilder(context,
                context.getString(StringIds.recordingsTitle), null, null, null);

        // Collect recording IDs
        String selectedRouteId = SettingsStore.getRecordedRouteLocalId(context);
        final List<String> routeIds = new ArrayList<>();
        // The stored local id of the own recording is added first, so position 0 is the own route
        // whenever one exists.
        if (selectedRouteId != null)
            routeIds.add(selectedRouteId);
        List<Tracker2> trackers = SyncDatabase.getInstance(context).getAllTrackers();
        for (Tracker2 tracker : trackers) {
            // For trackers, the tracker id is added only when its recordingRouteId is non-empty;
            // the click and row code later look trackers up by this id.
            if (!TextUtils.isEmpty(tracker.recordingRouteId))
                routeIds.add(tracker.id);
        }

        final ListView listView = new ListView(context);
        listView.setFocusable(false);
        builder.setView(listView);
        builder.setNegativeButton(StringIds.close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The dialog is shown before the adapter is attached because the click handler and the
        // stop buttons both dismiss this instance.
        final AlertDialog alertDialog = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String clickedId = routeIds.get(position);
                // Own and tracker entries are told apart by comparing with the stored local route
                // id at click time, not by their position in the list.
                boolean isOwnRoute = TextUtils.equals(clickedId, SettingsStore.getRecordedRouteLocalId(context));
                // Both branches move the map at zoom level 10.
                final float animZoom = 10.0f;
                if (isOwnRoute) {
                    Annotation recording = SyncDatabase.getInstance(context).getAnnotation(
                            clickedId, true);
                    // When the recording or the tracker location cannot be found, the map stays
                    // put, but the dialog still closes.
                    if (recording != null)
                        MapSessionManager.getCurrentMap().tryMoveTo(recording.location, animZoom);
                }
                else {
                    Tracker2 tracker = SyncDatabase.getInstance(context).getTracker(clickedId);
                    if (tracker != null && tracker.location != null)
                        MapSessionManager.getCurrentMap().tryMoveTo(tracker.location, animZoom);
                }
                alertDialog.dismiss();
            }
        });

        // Each row shows an id string from routeIds; getView overrides the text and icon per row.
        listView.setAdapter(new ArrayAdapter<String>(context, LayoutResources.layoutSimpleItem,
                IdResources.itemText, routeIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills itemText with the raw id string, which is then replaced by a
                // readable name.
                View itemView = super.getView(position, convertView, parent);
                TextView itemText = itemView.findViewById(IdResources.itemText);
                ImageView itemIcon = itemView.findViewById(IdResources.itemIcon);
                final String id = getItem(position);
                final boolean isOwnRoute = TextUtils.equals(id, SettingsStore.getRecordedRouteLocalId(context));
                if (isOwnRoute) {
                    // A missing recording falls back to the own-recording label so the row still
                    // has a title.
                    Annotation recording = SyncDatabase.getInstance(context).getAnnotation(id, false);
                    if (recording != null)
                        itemText.setText(recording.name);
                    else
                        itemText.setText(StringIds.ownRecording);
                    itemIcon.setImageResource(DefaultValues.selectedIcon);
                }
                else {
                    // The tracker name is read without a null check, so each tracker id in the
                    // list must still resolve in the database.
                    Tracker2 tracker = SyncDatabase.getInstance(context).getTracker(id);
                    itemText.setText(tracker.name);
                    itemIcon.setImageResource(DefaultValues.unselectedIcon);
                }
                Button stopButton = itemView.findViewById(IdResources.itemButton);
                stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stops either the own recording or that tracker's recording,
                        // chosen by the same own-route comparison, and then closes the dialog.
                        if (isOwnRoute)
                            RouteRecorder.getInstance(context).stopRecording();
                        else
                            TrackerRouteRecorder.getInstance(context).stopTrackerRecording(context, id);
                        alertDialog.dismiss();
                    }
                });

                return itemView;
            }
        });
    }

    /**
     * A null tracker shows nothing. The menu is assembled from the tracker's state and type, and
     * each tap is routed by label text through handleTrackerOption.
     */
    public static void showTrackerOptions(final Context context, final Tracker2 tracker) {
        if (tracker == null)
            return;
        List<CharSequence> itemList = new ArrayList<>();

        itemList.add(context.getText(StringIds.hideTracker));

        // A non-null recordingRouteId offers stopping the recording; otherwise starting one is
        // offered.
        if (tracker.recordingRouteId != null)
            itemList.add(context.getText(StringIds.stopTrackerRecording));
        else
            itemList.add(context.getText(StringIds.startTrackerRecording));

        // One tracker type also gets live tracking and a power-saving entry whose label reflects
        // the current mode.
        if ("teltonika".equals(tracker.type)) {
            itemList.add(context.getText(StringIds.liveTracking));
            if ("power_saving".equals(tracker.mode))
                itemList.add(context.getText(StringIds.powerSavingOn));
            else
                itemList.add(context.getText(StringIds.powerSavingOff));
        }

        // Only the four listed type strings get the tracking-interval entry.
        if ("karttaselain".equals(tracker.type)          ||
            "h02".equals(tracker.type)                   ||
            "watch".equals(tracker.type)                 ||
            "yepzon_smart_tracker".equals(tracker.type))
            itemList.add(context.getText(StringIds.trackingInterval));

        // Manage trackers is always added last, after the type-dependent entries.
        itemList.add(context.getText(StringIds.manageTrackers));

        CharSequence[] items = itemList.toArray(new CharSequence[0]);
        // The handler compares label text rather than positions, so entries can be added or left
        // out without shifting any indexes.
        DialogInterface.OnClickListener listener = (dialog, which) -> handleTrackerOption(items, context, tracker, dialog, which);
        // The tracker location becomes the menu message; a null location gives an empty message.
        showLocationItemsDialog(context, tracker.name, DefaultValues.trackerIcon, tracker.location, items, listener);
    }

    public static void showTrackingIntervalDialog(Context context, Tracker2 tracker) {
        // The current interval is required because it is used to prefill the input field.
        if (tracker == null || tracker.reportingInterval == null)
            return;

        String description = context.getString(StringIds.trackingIntervalDescription);
        // Two tracker types get their own description text; all other types keep the general one.
        if ("h02".equals(tracker.type))
            description = context.getString(StringIds.trackingIntervalDescriptionH02);
        else if ("watch".equals(tracker.type))
            description = context.getString(StringIds.trackingIntervalDescriptionWatch);

        MessageDialogFragment.DialogListener listener = new MessageDialogFragment.DialogListener() {
            @Override
            public void onPositiveClicked(String dialogTag, String requestId, String input) {
                // The value is parsed as an int. An empty field reports the hint text instead, and
                // a number too large for an int does not parse either; such input is ignored and
                // the dialog stays open.
                int interval;
                try {
                    interval = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    return;
                }
                // Sends the tracker id together with the parsed interval. The value is not
                // range-checked here, so zero or negative numbers are sent as typed.
                SetTrackingIntervalRequest setTrackingIntervalRequest = new SetTrackingIntervalRequest(tracker.id,
                        interval);
                // The progress dialog is opened before the request is enqueued so a wait state is
                // on screen while the backend request runs.
                KarttaselainCoreDialogActivity.startProgressDialog(context, "dialog_set_tracking_interval_progress",
                        context.getString(StringIds.pleaseWait), null, null);
                KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_set_tracking_interval", setTrackingIntervalRequest);
            }

            @Override
            public void onNegativeClicked(String dialogTag, String requestId) {

            }

            @Override
            public void onNeutralClicked(String dialogTag, String requestId, String s) {
                // Not used
            }

            @Override
            public void onCancelled(String dialogTag, String requestId) {

            }
        };

        // The field is prefilled with the current interval and uses the number input type, so the
        // keyboard offers digits.
        KarttaselainCoreDialogActivity.startDialogWithInputType(
            context,
            "dialog_set_tracking_interval",
            context.getString(StringIds.trackingIntervalTitle),
            description,
            context.getString(StringIds.ok),
            context.getString(StringIds.cancel),
            context.getString(StringIds.trackingIntervalHint),
            tracker.reportingInterval.toString(),
            InputType.TYPE_CLASS_NUMBER,
            listener);
    }

    public static void showLiveTrackingDialog(final Context context, final Tracker2 tracker)
    {
        // Entry order is stop, 5, 15, 30 and 60 minutes, then until stopped; the handler matches
        // by label text rather than this order.
        final CharSequence[] options = {
            context.getText(StringIds.stopLiveTracking),
            context.getText(StringIds.liveTracking5Minutes),
            context.getText(StringIds.liveTracking15Minutes),
            context.getText(StringIds.liveTracking30Minutes),
            context.getText(StringIds.liveTracking60Minutes),
            context.getText(StringIds.liveTrackingUntilStopped)
        };

        // Prepare the dialog
        final AlertDialog.Builder builder =
                createDialogBuilder(context, context.getText(StringIds.liveTrackingTitle).toString(),
                        null, context.getText(StringIds.liveTrackingInfo).toString(), null);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String stop = context.getText(StringIds.stopLiveTracking).toString();
                // The tapped label is compared with the stop text; any other entry starts live
                // tracking for some duration.
                if (options[which].toString().equals(stop)){
                    StopLiveTrackingRequest stopLiveTrackingRequest = new StopLiveTrackingRequest(tracker.id);
                    KarttaselainCoreDialogActivity.startProgressDialog(context, "dialog_stop_live_tracking_progress",
                            context.getString(StringIds.pleaseWait), null, null);
                    KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_stop_live_tracking", stopLiveTrackingRequest);
                } else {
                    // The duration starts at 5 and is overwritten when the label matches a longer
                    // option. For example, the 30-minute label gives 30, and the until-stopped
                    // label gives 0.
                    int durationMin = 5;
                    if (options[which].toString().equals(context.getText(StringIds.liveTracking15Minutes).toString()))
                        durationMin = 15;
                    else if (options[which].toString().equals(context.getText(StringIds.liveTracking30Minutes).toString()))
                        durationMin = 30;
                    else if (options[which].toString().equals(context.getText(StringIds.liveTracking60Minutes).toString()))
                        durationMin = 60;
                    else if (options[which].toString().equals(context.getText(StringIds.liveTrackingUntilStopped).toString()))
                        durationMin = 0;

                    // The request carries the tracker id and the duration in minutes, where 0
                    // stands for tracking until stopped.
                    StartLiveTrackingRequest startLiveTrackingRequest = new StartLiveTrackingRequest(tracker.id, durationMin);
                    KarttaselainCoreDialogActivity.startProgressDialog(context, "dialog_start_live_tracking_progress",
                            context.getString(StringIds.pleaseWait), null, null);
                    KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_start_live_tracking", startLiveTrackingRequest);
                }
            }
        });
        // Close reopens the tracker options menu, so leaving this dialog returns the user to the
        // previous menu.
        builder.setNegativeButton(StringIds.close, (dialog, id) -> openTrackerOptions(context, tracker, dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showTrackerModeDialog(final Context context, final Tracker2 tracker) {
        if (tracker == null)
            return;

        // In power-saving mode, yes returns the tracker to the default mode; otherwise, yes
        // switches it to power saving. No closes the dialog without a request in either case.
        if (tracker.isPowerSaving()) {
            final AlertDialog.Builder builder =
                    createDialogBuilder(context, context.getText(StringIds.powerSavingOn).toString(),
                    null, null, null);
            // The message is set from a resource id because the builder got a null message.
            builder.setMessage(StringIds.powerSavingOnMessage);
            builder.setPositiveButton(StringIds.yes, (dialog, id) -> applyDefaultTrackerMode(tracker, context, dialog, id));
            builder.setNegativeButton(StringIds.no, (dialog, id) -> cancelDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            final AlertDialog.Builder builder =
                    createDialogBuilder(context, context.getText(StringIds.powerSavingOff).toString(),
                    null, null, null);
            builder.setMessage(StringIds.powerSavingOffMessage);
            builder.setPositiveButton(StringIds.yes, (dialog, id) -> applyPowerSavingMode(tracker, context, dialog, id));
            builder.setNegativeButton(StringIds.no, (dialog, id) -> dismissDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * A null mode in the request is what this code sends to leave power saving.
     */
    private static void applyDefaultTrackerMode(Tracker2 tracker, Context context, DialogInterface dialog, int id) {
        SetTrackerModeRequest setTrackingModeRequest = new SetTrackerModeRequest(tracker.id, null);
        KarttaselainCoreDialogActivity.startProgressDialog(context, "dialog_set_tracker_mode_progress",
                context.getString(StringIds.pleaseWait), null, null);
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_set_tracker_mode", setTrackingModeRequest);
    }

    /**
     * The options menu is opened first and then this dialog is cancelled.
     */
    private static void openTrackerOptions(Context context, Tracker2 tracker, DialogInterface dialog, int id) {
        showTrackerOptions(context, tracker);
        dialog.cancel();
    }

    /**
     * Used by the power-saving branch's no button; it only cancels the dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Matches the tapped text against each label in turn, so if two of these resources had the
     * same text, the earlier branch would always win.
     */
    private static void handleTrackerOption(CharSequence[] items, Context context, Tracker2 tracker, DialogInterface dialog, int which) {
        String pressedOption = items[which].toString();
        // Hiding is only a stored setting keyed by tracker id; nothing is sent to the backend.
        if (pressedOption.equals(context.getText(StringIds.hideTracker).toString())) {
            SettingsStore.setTrackerShown(context, tracker.id, false);
        } else if (pressedOption.equals(context.getText(StringIds.stopTrackerRecording).toString())) {
            TrackerRouteRecorder.getInstance(context).stopTrackerRecording(context, tracker.id);
        } else if (pressedOption.equals(context.getText(StringIds.startTrackerRecording).toString())) {
            // The whole tracker object is passed so the recorder can start a route for it.
            TrackerRouteRecorder.getInstance(context).startTrackerRecording(context, tracker);
        } else if (pressedOption.equals(context.getText(StringIds.liveTracking).toString())) {
            showLiveTrackingDialog(context, tracker);
        } else if (pressedOption.equals(context.getText(StringIds.powerSavingOff).toString()) ||
                    pressedOption.equals(context.getText(StringIds.powerSavingOn).toString())) {
            showTrackerModeDialog(context, tracker);
        } else if (pressedOption.equals(context.getText(StringIds.trackingInterval).toString())) {
            showTrackingIntervalDialog(context, tracker);
        } else if (pressedOption.equals(context.getText(StringIds.manageTrackers).toString())) {
            // Opens the tracker management screen directly from the given context.
            context.startActivity(new Intent(context, TrackersActivity.class));
        }
    }

    /**
     * Requests the power-saving mode; the progress dialog and task tags are the same as for the
     * default mode.
     */
    private static void applyPowerSavingMode(Tracker2 tracker, Context context, DialogInterface dialog, int id) {
        SetTrackerModeRequest setTrackingModeRequest = new SetTrackerModeRequest(tracker.id, "power_saving");
        KarttaselainCoreDialogActivity.startProgressDialog(context, "dialog_set_tracker_mode_progress",
                context.getString(StringIds.pleaseWait), null, null);
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_set_tracker_mode", setTrackingModeRequest);
    }

    /**
     * Used by the non-power-saving branch's no button; like cancelDialog, it only cancels.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Lists the annotations of one map cluster; a tap saves and selects that annotation on the
     * map.
     */
    public static void showAnnotationsDialog(final Context context, final CoordinateUtils.Cluster cluster) {
        final AlertDialog.Builder builder = createDialogBuilder(context,
                context.getString(StringIds.clusterListTitle), null, null, null);

        final ListView itemListView = new ListView(context);
        itemListView.setFocusable(false);
        builder.setView(itemListView);

        // Add cancel button
        builder.setNeutralButton(StringIds.close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Show the dialog
        final AlertDialog alertDialog = builder.show();

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cluster items are cast to Annotation, so this dialog expects a cluster built
                // only from annotations.
                Annotation clickedAnnotation = (Annotation) cluster.items.get(position);
                // The selection is saved with its location before the marker is selected on the
                // map.
                SettingsStore.saveSelectedMarker(context, MapSelection.SelectionType.Annotation, clickedAnnotation.id, clickedAnnotation.location);
                MapSessionManager.selectMarker(context, clickedAnnotation.id);
                alertDialog.dismiss();
            }
        });

        SettingsStore.getSelectedMarkerId(context, MapSelection.SelectionType.Annotation);
        // The adapter uses cluster.items directly, so rows and click positions refer to the same
        // list.
        itemListView.setAdapter(new ArrayAdapter(context, LayoutResources.layoutAnnotationItem,
                IdResources.listItemText, cluster.items) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The base view is reused, and its text views and icon are filled for the row's
                // annotation.
                View itemView = super.getView(position, convertView, parent);
                Annotation annotation = (Annotation) cluster.items.get(position);

                // Primary text is the date
                TextView primaryText = itemView.findViewById(IdResources.primaryText);
                // A zero modified timestamp hides the date line; otherwise the milliseconds are
                // shown as day.month.year, hours:minutes:seconds.
                if (annotation.modifiedTimestamp != 0) {
                    Date date = new Date(annotation.modifiedTimestamp);
                    SimpleDateFormat format = new SimpleDateFormat(
                            "dd.MM.yyyy, HH:mm:ss");
                    String formattedDate = format.format(date);
                    primaryText.setVisibility(View.VISIBLE);
                    primaryText.setText(formattedDate);
                } else {
                    primaryText.setVisibility(View.GONE);
                }

                // Secondary text is the description
                TextView secondaryText = itemView.findViewById(IdResources.secondaryText);
                // Empty or null descriptions hide the second line rather than leaving a blank row.
                if (!TextUtils.isEmpty(annotation.description)) {
                    secondaryText.setVisibility(View.VISIBLE);
                    secondaryText.setText(annotation.description);
                } else {
                    secondaryText.setVisibility(View.GONE);
                }

                ImageView add = itemView.findViewById(IdResources.itemImage);
                // The icon comes from the annotation itself, so rows can differ by type.
                add.setImageResource(annotation.getIconResId());

                return itemView;
            }
        });

    }

    /**
     * Shown under a fixed tag, so whatever handles the update and cancel buttons can recognise
     * this dialog by that tag.
     */
    public static void showUpdateRequiredDialog(FragmentManager fragmentManager, Context context) {
        MessageDialogFragment.showTitledDialog(
            fragmentManager,
            "dialog_update_required",
            context.getString(StringIds.noticeTitle),
            context.getString(StringIds.updateRequiredMessage),
            context.getString(StringIds.update),
            context.getString(StringIds.cancel));
    }

    public static void showHtmlDialog(Context context, String message, String okLabel,
                                      final OnActionListener listener) {
        // Uses a plain builder without the custom title, with the theme chosen by the same
        // custom-name rule as createDialogBuilder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                SettingsStore.hasCustomName(context) ? ThemeIds.customTheme : ThemeIds.defaultTheme);
        // The message is parsed as HTML, so markup in it is rendered rather than shown as text.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener runs, so the listener can open new
                // UI without this dialog on top.
                dialog.dismiss();
                listener.run();
            }
        });
        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Delete wording; it shares the count handling with showRemoveConfirmDialog.
     */
    public static void showDeleteConfirmDialog(Context context, int count, ConfirmListener listener) {
        showDeleteConfirmation(context, count, listener, context.getString(StringIds.deleteConfirmSingle),
                context.getString(StringIds.deleteConfirmMultiple));
    }

    /**
     * Same flow as the delete dialog, with remove wording.
     */
    public static void showRemoveConfirmDialog(Context context, int count, ConfirmListener listener) {
        showDeleteConfirmation(context, count, listener, context.getString(StringIds.removeConfirmSingle),
                context.getString(StringIds.removeConfirmMultiple));
    }

    /**
     * Picks singular or plural text from the count and asks yes or no through
     * KarttaselainCoreDialogActivity, calling the listener on yes.
     */
    public static void showDeleteConfirmation(Context context, int count,
                                              final ConfirmListener listener,
                                              String singularText, String pluralFormat) {
        // Count argument needs to be at least 1
        if (count < 1)
            return;

        // Set the message
        String message;
        // With count 3, the message is pluralFormat formatted with 3; with count 1, the singular
        // text is used unchanged. A count below 1 has already returned without any dialog.
        if (count > 1)
            message = String.format(pluralFormat, count);
        else
            message = singularText;

        // Every call uses the same fixed tag, whatever wording is shown.
        KarttaselainCoreDialogActivity.startDialog(
            context,
            "delete_confirm_dialog",
            message,
            context.getString(StringIds.yes),
            context.getString(StringIds.no),
            new MessageDialogFragment.DialogListener() {
                @Override
                public void onPositiveClicked(String dialogTag, String requestId, String input) {
                    listener.confirm();
                }

                @Override
                public void onNegativeClicked(String dialogTag, String requestId) {
                    // Not used
                }

                @Override
                public void onNeutralClicked(String dialogTag, String requestId, String s) {
                    // Not used
                }

                @Override
                public void onCancelled(String dialogTag, String requestId) {
                    // Not used
                }
            });
    }

    /**
     * Requires both fields to be filled before reporting them; the dialog stays open until then or
     * until it is cancelled.
     */
    public static void showTwoFieldInputDialog(final Context context,
                                        final OnInputsConfirmedListener listener) {

        // Prepare dialog
        String title = context.getString(StringIds.twoFieldDialogTitle);
        final AlertDialog.Builder builder =
                createDialogBuilder(context, title, null, null, null);

        // Get the dialog layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(LayoutResources.layoutTwoFieldInput,
                null);
        // The label and both fields are looked up once and kept final for the validating click
        // handler.
        TextView tvNodesLabel = view.findViewById(IdResources.labelText);
        tvNodesLabel.setText(StringIds.twoFieldDialogLabel);
        final EditText etNames = view.findViewById(IdResources.inputFirst);
        final EditText edNumber = view.findViewById(IdResources.inputSecond);
        builder.setView(view);

        // An empty handler is set only so the positive button exists; its behaviour is replaced
        // after show().
        builder.setPositiveButton(StringIds.twoFieldDialogConfirm, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
            }
        });

        // Negative button
        builder.setNegativeButton(StringIds.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
            }
        });

        // getButton only returns the button after the dialog has been shown, so the replacement
        // must follow show().
        final AlertDialog alertDialog = builder.show();

        // Replace the positive button handler so the dialog stays open while a field is empty
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name field is checked first. For example, with both fields empty, only the
                // name gets an error; once a name is filled, an empty number then gets its own
                // error.
                if (etNames.getText().length() == 0) {
                    etNames.setError(context.getString(StringIds.fieldRequired));
                } else {
                    etNames.setError(null);
                    if (edNumber.getText().length() == 0) {
                        edNumber.setError(context.getString(StringIds.fieldRequired));
                    } else {
                        edNumber.setError(null);
                        listener.accept(new String[] {etNames.getText().toString(), edNumber.getText().toString()});
                        // Because the replaced handler skips the automatic dismissal, the dialog
                        // is closed here explicitly after the inputs are reported.
                        alertDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * showOutdoorFeaturesDialog shows a dialog where user can choose an outdoor feature.
     *
     * @param context Context
     * @param cluster Cluster that has 0 to N features.
     */
    public static void showOutdoorFeaturesDialog(final Context context, final CoordinateUtils.Cluster cluster) {
        // Each cluster item is cast to Feature2, so an item of any other type makes the cast
        // throw.
        List<Feature2> features = new ArrayList<>();
        for (CoordinateUtils.Clusterable i : (List<CoordinateUtils.Clusterable>) cluster.items) {
            features.add((Feature2) i);
        }
        showOutdoorFeatureList(context, features);
    }

    /**
     * showOutdoorFeatureList shows a dialog where user can choose an outdoor feature.
     *
     * @param context Context
     * @param features List that contains all features.
     */
    public static void showOutdoorFeatureList(final Context context, final List<Feature2> features) {
        // Title only; the list, close and categories buttons are added below.
        final AlertDialog.Builder builder = createDialogBuilder(context,
                context.getString(StringIds.clusterListTitle),
                null,
                null,
                null);

        final ListView itemListView = new ListView(context);
        itemListView.setFocusable(false);
        builder.setView(itemListView);

        builder.setNeutralButton(StringIds.close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The positive button opens the layers screen with the show_feature_categories extra set
        // to true.
        builder.setPositiveButton(StringIds.featureCategories, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, LayersActivity.class);
                intent.putExtra("show_feature_categories", true);
                context.startActivity(intent);
            }
        });

        // Show the dialog
        final AlertDialog alertDialog = builder.show();

        // The dialog is shown before this listener so that the listener can dismiss it.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the stored selection is updated with the feature's id and position; unlike
                // the annotation list, no marker is selected on the map here.
                Feature2 clickedAnnotation = features.get(position);
                SettingsStore.saveSelectedMarker(context,
                        MapSelection.SelectionType.OutdoorFeature,
                        clickedAnnotation.id,
                        clickedAnnotation.getLatLng());
                alertDialog.dismiss();
            }
        });

        // Rows are built from features; getView fills the name, additional info and icon for each
        // row.
        itemListView.setAdapter(new ArrayAdapter<Feature2>(context, LayoutResources.layoutAnnotationItem, IdResources.listItemText, features) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                Feature2 feature = features.get(position);

                TextView primaryText = itemView.findViewById(IdResources.primaryText);
                // An empty name hides the first line and empty additional info hides the second,
                // so a row may show only its icon.
                if (!TextUtils.isEmpty(feature.name)) {
                    primaryText.setVisibility(View.VISIBLE);
                    primaryText.setText(feature.name);
                } else {
                    primaryText.setVisibility(View.GONE);
                }

                TextView secondaryText = itemView.findViewById(IdResources.secondaryText);
                if (!TextUtils.isEmpty(feature.additionalInfo)) {
                    secondaryText.setVisibility(View.VISIBLE);
                    secondaryText.setText(feature.additionalInfo);
                } else {
                    secondaryText.setVisibility(View.GONE);
                }

                ImageView add = itemView.findViewById(IdResources.itemImage);
                add.setImageResource(feature.getIconResId());

                return itemView;
            }
        });
    }

    /**
     * After route planning, offers to clear the planned route or just close the dialog.
     */
    public static void showRoutePlanningFinishedDialog(final Context context) {
        final AlertDialog.Builder builder = DialogUtils.createDialogBuilder(
                context,
                context.getString(StringIds.routePlanningTitle),
                        null,
                null,
                null);

        builder.setMessage(StringIds.routePlanningMessage);

        builder.setNegativeButton(StringIds.clearRoute, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the route session, closes the dialog, then sends a local broadcast named
                // route_planning_finished so listeners can react to the cleared route.
                RouteSession.getInstance(context).clear();
                dialog.cancel();
                Intent intent = new Intent("route_planning_finished");
                LocalBroadcast.getInstance(context).sendBroadcast(intent);
            }
        });

        builder.setNeutralButton(StringIds.close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Lets the user pick one group; in Share or Filter mode, a ticked checkbox also stores the
     * pick as that mode's default group.
     */
    public static void showItemSelectionDialog(final Context context,
                                               final String title,
                                               final OnItemPickedListener listener,
                                               final List<AnnotationGroup> items,
                                               final ShareFilterMode mode) {
        final AlertDialog.Builder builder =
                createDialogBuilder(context, title, null, null, null);

        // A null or empty list shows the no-groups message instead of the list.
        if (items != null && !items.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The list and the checkbox come from one inflated layout, which becomes the dialog
            // body.
            View dialogView = inflater.inflate(LayoutResources.layoutListDialog, null);
            builder.setView(dialogView);
            final ListView itemListView = dialogView.findViewById(IdResources.itemListView);
            itemListView.setFocusable(false);

            // Add cancel button
            builder.setPositiveButton(StringIds.close, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    dialog_.cancel();
                }
            });

            // Show the dialog
            final AlertDialog alertDialog = builder.show();

            // The adapter gets a null drawable, unlike the collection list, which passes a tinted
            // one.
            GroupListAdapter adapter = new GroupListAdapter(context,
                    LayoutResources.layoutListItem,
                    null,
                    items);
            final CheckBox checkBox = dialogView.findViewById(IdResources.checkbox);
            // With no mode there is no default to store, so the checkbox is hidden.
            if (mode == null) {
                checkBox.setVisibility(View.GONE);
            }
            itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The group is read back from the adapter by position.
                    AnnotationGroup clickedItem = (AnnotationGroup)adapter.getItem(position);
                    // When the box is ticked, the chosen group id is saved as the default for the
                    // current mode before the listener runs.
                    if (checkBox.isChecked()) {
                        switch (mode) {
                            case Filter:
                                SettingsStore.setDefaultFilterGroupId(context, clickedItem.id);
                                break;
                            case Share:
                                SettingsStore.setDefaultShareGroupId(context, clickedItem.id);
                                break;
                        }
                    }
                    // The listener is called whether or not a default was saved, and then the
                    // dialog closes.
                    listener.pick(clickedItem);
                    alertDialog.dismiss();
                }
            });
            itemListView.setAdapter(adapter);

        } else {
            builder.setPositiveButton(StringIds.close, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which) {
                    dialog_.cancel();
                }
            });
            builder.setMessage(context.getString(StringIds.noGroups));
            builder.show();
        }
    }

    /**
     * Plain notice with the message in the body and a single OK button that dismisses it.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        final AlertDialog.Builder builder =
                createDialogBuilder(context, title, null, null, null);

        builder.setMessage(message);
        builder.setPositiveButton(StringIds.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Creates a dialog builder for use in this class.
     *
     * @param context The context in which the dialog will be shown
     * @param titleText The title text
     * @param messageText Optional text below the title
     * @param extraText Optional additional text
     * @param iconResourceId Optional title icon
     * @return Returns an alert dialog builder
     */
    private static AlertDialog.Builder createDialogBuilder(Context context, String titleText,
                                                                      String messageText,
                                                                      String extraText,
                                                                      Integer iconResourceId) {
        // The custom theme is used when the custom-name setting is on and the default theme
        // otherwise; the same rule is applied again to the title inflater.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context,
                SettingsStore.hasCustomName(context) ?
                        ThemeIds.customTheme :
                        ThemeIds.defaultTheme);
        // The inflater is cloned onto a themed context so the title layout gets the same theme
        // attributes as the dialog.
        LayoutInflater newFlater = ((LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .cloneInContext(new ContextThemeWrapper(context,
                        SettingsStore.hasCustomName(context) ?
                                ThemeIds.customTheme :
                                ThemeIds.defaultTheme ));
        View view = newFlater.inflate(LayoutResources.layoutCustomTitle, null);
        LinearLayout titleContainer = (LinearLayout)view.findViewById(IdResources.titleContainer);
        // The title background uses the stored PrimaryDark custom colour, falling back to the
        // app's primary-dark colour resource.
        titleContainer.setBackground(new ColorDrawable(SettingsStore.getCustomColor(context,
                SettingsStore.ThemeColorKey.PrimaryDark,
                ContextCompat.getColor(context, AppColors.primaryDarkColor))));
        TextView title = (TextView)view.findViewById(IdResources.titleText);
        title.setText(titleText);

        // A null message hides the message view, while any non-null text, even an empty one, keeps
        // it.
        if (messageText != null) {
            TextView message = (TextView) view.findViewById(IdResources.messageText);
            message.setText(messageText);
        } else {
            View message = view.findViewById(IdResources.messageText);
            message.setVisibility(View.GONE);
        }

        // Extra text shows its whole container; null hides the container.
        if (extraText != null) {
            TextView extra = (TextView) view.findViewById(IdResources.extraText);
            extra.setText(extraText);
            view.findViewById(IdResources.extraContainer).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(IdResources.extraContainer).setVisibility(View.GONE);
        }

        // The icon only shows when one is given and the custom-name setting is off; otherwise the
        // icon view is hidden.
        if (iconResourceId != null && !SettingsStore.hasCustomName(context)) {
            ImageView icon = (ImageView) view.findViewById(IdResources.titleIcon);
            icon.setImageResource(iconResourceId);
        } else {
            view.findViewById(IdResources.titleIcon).setVisibility(View.GONE);
        }

        // The inflated view replaces the standard title, and the caller adds body, items and
        // buttons to the returned builder.
        builder.setCustomTitle(view);
        return builder;
    }

    /**
     * Builds a menu dialog whose message gives the location in decimal degrees and grid
     * coordinates, and returns the dialog after showing it.
     */
    private static AlertDialog showLocationItemsDialog(final Context context,
                                                                 String title,
                                                                 int iconResourceId,
                                                                 LatLng location,
                                                                 CharSequence[] items,
                                                                 DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder;
        // Without a location the text stays empty but non-null, so createDialogBuilder still keeps
        // the message view.
        String locationText = "";
        if (location != null) {
            // Latitude and longitude are printed with six decimals and Locale.US, which uses a dot
            // separator. For example, 60.17 becomes 60.170000.
            locationText = String.format(Locale.US, "%.6f", location.getLatitude()) + ", " +
                    String.format(Locale.US, "%.6f", location.getLongitude()) + "\n";
            // The same point is converted to grid row and column and added on a second line with
            // the projection name.
            CoordinateUtils.GridPoint gp = CoordinateUtils.latLngToGrid(location.getLatitude(), location.getLongitude());
            locationText += "N " + gp.row + ", E " + gp.column + " (ETRS-TM35FIN)";
        }
        builder = createDialogBuilder(context, title, locationText, null, iconResourceId);
        builder.setItems(items, listener);
        builder.setNegativeButton(StringIds.close, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
                dialog_.cancel();
            }
        });
        // create() and show() are called separately so the shown instance can be returned to the
        // caller.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * The what's-new notice is pending when the cloud settings name an app version
     * (WHATS_NEW_SINCE_APP_VERSION, -1 when none) that the installed app has reached, and the
     * notice for that version has not been shown yet.
     */
    public static boolean isDialogPending(Context context) {
        // -1 means no version is set, which makes the first check fail.
        int sinceVersion = SettingsStore.getWhatsNewSinceAppVersion(context);
        // For example, with version 42 set and the installed app at 45, the notice is pending
        // until the id dialog_whats_new_42 has been recorded as shown.
        return sinceVersion != -1
                && SettingsStore.getAppVersion(context) >= sinceVersion
                && !SettingsStore.isTutorialShown(context, "dialog_whats_new_" + sinceVersion);
    }

    /**
     * Shows the pending notice under the tag "dialog_whats_new", whose buttons the main activity
     * handles, and marks it shown so that it comes once. Returns false when nothing is pending.
     */
    public static boolean showPendingDialog(androidx.fragment.app.FragmentManager fragmentManager, Context context) {
        // Nothing is pending, so the caller learns no dialog was opened.
        if (!isDialogPending(context)) {
            return false;
        }
        // The version-specific id is recorded before the dialog opens, so even if it is closed at
        // once, it will not be shown again for that version.
        SettingsStore.addShownTutorialId(context, "dialog_whats_new_" + SettingsStore.getWhatsNewSinceAppVersion(context));
        MessageDialogFragment.showTitledDialog(
            fragmentManager,
            "dialog_whats_new",
            context.getString(com.melletor.karttaselaincore.R.string.whats_new_dialog_title),
            context.getString(com.melletor.karttaselaincore.R.string.whats_new_dialog_message),
            context.getString(com.melletor.karttaselaincore.R.string.read_more),
            context.getString(com.melletor.karttaselaincore.R.string.close));
        // True tells the caller that a dialog is now on screen.
        return true;
    }
}
