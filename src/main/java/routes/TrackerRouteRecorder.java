/*
 * Starts and stops server-side route recording for a tracker through backend requests and applies
 * the results locally. The start and stop methods show a progress dialog and enqueue a request
 * tagged with a task name. A receiver, registered by the single instance, listens for the backend
 * completion broadcast, dismisses the matching dialog by tag, and on success writes the route
 * annotation and the tracker's recording route to the sync database. Success sends a
 * "route_recording_progress" broadcast with the tracker id; failure sends a start or stop error
 * broadcast.
 */
package routes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.broadcast.LocalBroadcast;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.resources.ids.StringIds;
import app.trackers.Tracker2;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.RecordRouteRequest;
import com.melletor.karttaselaincore.backend.StopRecordingRouteRequest;
import com.melletor.karttaselaincore.backend.json.RouteResponse;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerRouteRecorder {

    private static final String TAG = "TrackerRoutes";

    /**
     * Created with the instance and registered on the application-context local broadcaster;
     * nothing in this class unregisters it, so it lives as long as the singleton.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncDatabase db = SyncDatabase.getInstance(context);
            if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                String str = intent.getStringExtra("extra_tag");
                // The task tag chooses the branch; completions with other tags are ignored.
                if ("task_start_recording_tracker".equals(str)) {
                    // The dialog is dismissed before the result is checked, so it closes on both
                    // success and failure.
                    KarttaselainCoreDialogActivity.sendDismissBroadcast(context, "task_start_recording_tracker_progress");
                    RecordRouteRequest recordRouteRequest = (RecordRouteRequest) intent.getSerializableExtra("extra_request");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                    if (result.equals(BackendResult.Success)) {
                        RouteResponse route = recordRouteRequest.getRoute();
                        // The local annotation is built field by field from the server's route
                        // response.
                        Annotation annotation = new Annotation(route.id);
                        annotation.type = route.type;
                        annotation.userId = route.user_id;
                        annotation.name = route.name;
                        annotation.createdTimestamp = Long.valueOf(route.created_timestamp);
                        annotation.modifiedTimestamp = Long.valueOf(route.modified_timestamp);
                        annotation.geometry = route.geometry;
                        annotation.geometryPointProperties = route.geometry_point_properties;
                        annotation.keywords = route.keywords;
                        try {
                            // GeoJSON coordinates are [longitude, latitude]
                            JSONArray position = new JSONObject(route.location).getJSONArray("coordinates");
                            // Example: coordinates [24.9, 60.1] give LatLng(60.1, 24.9). A
                            // malformed location returns before anything is stored, and no error
                            // broadcast is sent.
                            annotation.location = new LatLng(position.getDouble(1), position.getDouble(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The annotation is stored first, then linked to the tracker as its
                        // recording route and made visible.
                        db.insertAnnotation(annotation);
                        db.setTrackerRecordingRoute(recordRouteRequest.getTrackerId(), route.id);
                        db.setAnnotationVisible(annotation.id, true);
                        Log.d(TAG, "Tracker route recording started.");
                        Intent prgressIntent = new Intent("route_recording_progress");
                        // Unlike RouteRecorder, the progress id here is the tracker id, not a
                        // route id.
                        prgressIntent.putExtra("id", recordRouteRequest.getTrackerId());
                        LocalBroadcast.getInstance(context).sendBroadcast(prgressIntent);
                    } else {
                        Log.d(TAG, "Failed to start tracker route recording: " + result.name());
                        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("route_recording_start_error"));
                    }
                } else if ("task_stop_recording_tracker".equals(str)) {
                    KarttaselainCoreDialogActivity.sendDismissBroadcast(context, "task_stop_recording_tracker_progress");
                    BackendResult result = (BackendResult) intent.getSerializableExtra("extra_result");
                    if (result.equals(BackendResult.Success)) {
                        Log.d(TAG, "Stopped recording tracker route.");
                        StopRecordingRouteRequest stopRouteRequest = (StopRecordingRouteRequest) intent.getSerializableExtra("extra_request");
                        // Clearing the tracker's recording route marks it as not recording; this
                        // branch leaves the route annotation untouched.
                        db.setTrackerRecordingRoute(stopRouteRequest.getTrackerId(), null);
                        Intent progressIntent = new Intent("route_recording_progress");
                        progressIntent.putExtra("id", stopRouteRequest.getTrackerId());
                        LocalBroadcast.getInstance(context).sendBroadcast(progressIntent);
                    } else {
                        Log.d(TAG, "Failed to stop recording tracker route: " + result.name());
                        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("route_recording_stop_error"));
                    }
                }
            }
        }
    };

    /**
     * Private, so only getInstance creates it and a single receiver is registered.
     */
    private TrackerRouteRecorder(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("karttaselain_backend_request_complete");
        LocalBroadcast.getInstance(context).registerReceiver(this.receiver, intentFilter);
    }

    private static TrackerRouteRecorder instance;

    public static TrackerRouteRecorder getInstance(Context context) {
        // The first call's application context is used for the registration; later contexts are
        // ignored.
        if (instance == null) {
            instance = new TrackerRouteRecorder(context.getApplicationContext());
        }
        return instance;
    }

    public void startTrackerRecording(Context context, Tracker2 tracker) {
        // The route name combines the tracker name with the current time in day.month.year,
        // hour:minute form.
        String date = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date());
        String trackerIssuerTished = context.getString(StringIds.trackerRouteNameFormat);
        String str = String.format(trackerIssuerTished, tracker.name, date);

        RecordRouteRequest request = new RecordRouteRequest(str, tracker.id);

        String recordingStartingTished = context.getString(StringIds.progressMessage);
        // This dialog tag must match the one the receiver dismisses when the
        // "task_start_recording_tracker" result arrives.
        KarttaselainCoreDialogActivity.startProgressDialog(context, "task_start_recording_tracker_progress", recordingStartingTished, null, null);

        // The backend intent service runs the request; its completion broadcast carries this tag,
        // the request and the result.
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_start_recording_tracker", request);
    }

    public void stopTrackerRecording(Context context, String trackerId) {
        // Same flow as starting: a progress dialog tagged for dismissal, then a request whose tag
        // routes its result to the receiver's stop branch.
        StopRecordingRouteRequest request = new StopRecordingRouteRequest(trackerId);
        String stopRecordingTished = context.getString(StringIds.progressMessage);
        KarttaselainCoreDialogActivity.startProgressDialog(context, "task_stop_recording_tracker_progress", stopRecordingTished,null,null);
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_stop_recording_tracker", request);
    }
}
