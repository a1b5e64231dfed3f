package routes;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import broadcast.LocalBroadcast;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import app.resources.ids.StringIds;
import app.core.SettingsStore;

import com.melletor.karttaselaincore.routes.RouteRecordingService;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

/**
 * Singleton that drives local route recording and announces progress to listeners through a local
 * "route_recording_progress" broadcast.
 */
public class RouteRecorder extends RouteRecorderBase {

    private static final String logTag = "RouteRecording";

    private static RouteRecorder instance;

    /**
     * Stores the application context, so the singleton never holds on to an Activity.
     */
    public static RouteRecorder getInstance(Context context) {
        if (RouteRecorder.instance == null) {
            RouteRecorder.instance = new RouteRecorder(context.getApplicationContext());
        }
        return RouteRecorder.instance;
    }

    public static String formatMaxDistance(Context context) {
        StringBuilder sb = new StringBuilder();
        float distance = SettingsStore.getRecordedRouteDistanceTraveled(context);
        // The stored distance is -1 while nothing is recording, so it is clamped and shown as 0 m
        // instead of a negative value.
        float clampedDistance = Math.max(0f, distance);
        // At 1000 m and above the kilometre format is used: 2500 m is passed as 2.5.
        if (clampedDistance >= 1000.0f) {
            String distanceKmTished = context.getString(StringIds.distanceKilometersFormat);
            sb.append(String.format(distanceKmTished, clampedDistance / 1000.0f));
        } else {
            String distanceMTished = context.getString(StringIds.distanceMetersFormat);
            sb.append(String.format(distanceMTished, clampedDistance));
        }
        return sb.toString();
    }

    public static String formatRecordingStatus(Context context, float speed) {
        StringBuilder sb = new StringBuilder();
        float distance = SettingsStore.getRecordedRouteDistanceTraveled(context);
        // A distance of -1 means that no route is being recorded
        if (distance == -1) {
           sb.append(context.getString(StringIds.routeRecordingInactive));
        } else {
           sb.append(context.getString(StringIds.routeRecordingActive))
            .append(" (")
            .append(formatMaxDistance(context));
            // A speed of zero or below adds no speed part. Otherwise m/s is converted to km/h, so
            // 10 m/s is shown as 36 km/h.
            if (speed > 0) {
                String speedTished = context.getString(StringIds.speedFormat);
                // m/s to km/h
                sb.append(", ")
                        .append(String.format(speedTished, speed * 3.6f));
            }
           sb.append(")");
        }
        return sb.toString();
    }

    private RouteRecorder(Context context) {
        super(context);
    }

    @Override
    void sendProgressBroadcast(Context context, String str, boolean mapUpdateNeeded, LatLng latLng) {
        Intent intent = new Intent("route_recording_progress");
        intent.putExtra("id", str);
        // The extra is only added when true, so receivers reading it with a false default see the
        // same value either way.
        if (mapUpdateNeeded) {
            intent.putExtra("map_update_needed", mapUpdateNeeded);
        }
        if (latLng != null) {
            intent.putExtra("location", (Parcelable) latLng);
        }
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Does nothing unless a recording id is stored. The writer is reopened with the points already
     * in that id's route file.
     */
    public void resumeRecording() {
        String str = SettingsStore.getRecordedRouteLocalId(this.context);
        if (!TextUtils.isEmpty(str)) {
            RouteRecorder.instance.ensureWriter(str);
            Intent serviceIntent = new Intent(this.context, RouteRecordingService.class);
            // From API 26 a service started this way must be started with startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                this.context.startForegroundService(serviceIntent);
            } else {
                this.context.startService(serviceIntent);
            }
        }
    }

    /**
     * A running recording is stopped first, so its route is saved before the stored id is
     * replaced.
     */
    public void startRecording(Annotation annotation) {
        if (this.writer != null) {
            Log.d(RouteRecorder.logTag, "Stopping current recording.");
            stopRecording();
        }
        // The annotation must exist before any location arrives, because the first point looks it
        // up to set its location.
        SyncDatabase.getInstance(this.context).insertAnnotation(annotation);
        SettingsStore.setRecordedRouteLocalId(this.context, annotation.id);
        ensureWriter(annotation.id);
        Intent serviceIntent = new Intent(this.context, RouteRecordingService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            this.context.startForegroundService(serviceIntent);
        } else {
            this.context.startService(serviceIntent);
        }
    }

    /**
     * Order matters: the stored id is read to save the route before it is cleared. A distance of
     * -1 marks recording as inactive. The broadcast has a null id and asks for a map update.
     */
    public void stopRecording() {
        Intent serviceIntent = new Intent(this.context, RouteRecordingService.class);
        this.context.stopService(serviceIntent);
        this.writer = null;
        saveRouteToDb(SettingsStore.getRecordedRouteLocalId(this.context));
        SettingsStore.setRecordedRouteLocalId(this.context, null);
        SettingsStore.setRecordedRouteDistanceTraveled(this.context, -1);
        sendProgressBroadcast(this.context, null, true, null);
    }
}
