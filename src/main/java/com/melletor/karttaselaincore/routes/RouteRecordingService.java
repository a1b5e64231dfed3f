package com.melletor.karttaselaincore.routes;

import app.ui.dialog.DialogUtils;
import app.ui.dialog.LocationSettings;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;
import app.core.SettingsStore;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import routes.RouteRecorder;

/**
 * Foreground service that records fixes into the route whose id SettingsStore holds. It keeps the
 * traveled distance in SettingsStore, so a restarted service continues the total.
 */
public class RouteRecordingService extends Service implements LocationListener {

    private static final String TAG = RouteRecordingService.class.getSimpleName();

    private NotificationCompat.Builder notificationBuilder;

    /**
     * -1 means nothing has been recorded yet for this route, and the first accepted fix turns it
     * into 0. onCreate and onStartCommand overwrite it with the stored value.
     */
    private float distanceMeters = -1;
    private Location lastLocation;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * Record the given location to the recorded route and update the traveled distance.
     * Update the location to the notification.
     * @param loc location
     */
    private void recordLocation(Location loc) {
        // Read on every fix, so clearing the stored id elsewhere stops the service at the next
        // location.
        String id = SettingsStore.getRecordedRouteLocalId(this);
        if (id == null) {
            // No recorded route found
            Log.d(TAG, "Recorded route ID not found. Stopping.");
            stopSelf();
            return;
        }

        // Record new locations only when accuracy is enough
        if (loc != null && loc.getAccuracy() < 50) {
            // Fixes of 50 m accuracy or worse, and null fixes, are not recorded but still update
            // the notification. lastLocation is not persisted, so after a restart the first
            // accepted fix only sets the base. Example: 100 m so far and a fix 12 m from
            // lastLocation gives 112 m.
            if (distanceMeters == -1) {
                // New route => distance is 0
                distanceMeters = 0;
            } else if (lastLocation != null) {
                // Add distance traveled from last record
                distanceMeters += loc.distanceTo(lastLocation);
            }
            // Set after distanceTo so the next fix is measured from this one.
            lastLocation = loc;
            RouteRecorder.getInstance(this).recordLocation(id, loc, distanceMeters);

            // Store the distance traveled
            SettingsStore.setRecordedRouteDistanceTraveled(this, distanceMeters);
        }

        updateNotification(loc);
    }

    /**
     * Set the initial location and start location requests.
     * @param task task
     */
    private void onLastLocation(Task task) {
        // The service may have been destroyed before the last location arrived.
        if (locationClient == null) {
            return;
        }

        if (task.isSuccessful()) {
            Location loc = (Location)task.getResult();
            // Record first location immediately (as long as it's not too old)
            if (loc != null && System.currentTimeMillis() - loc.getTime() < 2000) {
                // Set before recordLocation so that, on a resumed route, distanceTo measures the
                // fix against itself and adds 0. It stays set even if the fix then fails the
                // accuracy check.
                lastLocation = loc;
                recordLocation(loc);
            }
        }

        // Store the distance traveled
        SettingsStore.setRecordedRouteDistanceTraveled(this, distanceMeters);

        // Runs even without a fresh fix. lastLocation may then be null, and the notification shows
        // speed 0.
        updateNotification(lastLocation);

        // Start request updates to all locations. New locations are recorded to recorded
        // location and traveled distance is updated. Also location is shown on the notification.
        LocationRequest req = new LocationRequest();
        // Updates come about every 2000 ms, at most every 500 ms, and only after 3 m of movement.
        // The callback runs on the main looper, so recordLocation never overlaps the lifecycle
        // methods.
        req.setInterval(2000);
        req.setFastestInterval(500);
        req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        req.setSmallestDisplacement(3.0F);
        locationClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
    }

    /**
     * Check that location permission is granted. If not, stop recording and service
     * with an error dialog.
     * @return true if location permission is granted
     */
    private boolean checkLocationPermission() {
        // On denial this stops the recorder, shows an error and leaves the foreground before
        // stopping. The caller must return right after false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Stop recording if location permission is not granted anymore
            RouteRecorder.getInstance(RouteRecordingService.this).stopRecording();
            RouteRecordingDialogActivity.showErrorDialog(RouteRecordingService.this, getString(StringIds.locationPermissionError));
            stopForeground(true);
            stopSelf();
            return false;
        }

        return true;
    }

    /**
     * Update speed etc. info on the notification.
     * @param loc latest location
     * @return true if notification successfully updated
     */
    private boolean updateNotification(Location loc) {
        // Intent that launches the app
        Intent intent = getPackageManager().getLaunchIntentForPackage(SettingsStore.getMainActivityPackageName(this));
        // Clears activities above an existing instance of the launch activity instead of stacking
        // a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces the PendingIntent (request code 0) on every update.
        PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Update notification contents
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        if (loc != null) {
            notificationBuilder.setContentText(RouteRecorder.formatRecordingStatus(this, loc.getSpeed())); // meters per second
        } else {
            // Without a fix the status is formatted for speed 0.
            notificationBuilder.setContentText(RouteRecorder.formatRecordingStatus(this, 0));
        }

        try {
            // Start the service in a foreground state
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Called on every update. The first call makes the service foreground, and later
                // calls with the same id 30 replace the shown notification. The location type is
                // passed only from Q, where foreground service types exist.
                startForeground(30, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(30, notificationBuilder.build());
            }
            return true;
        } catch (RuntimeException e) {
            // Failure is only logged and returned; recording goes on.
            Log.d(TAG, "Could not start RouteRecordingService:\n" + e);
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create notification
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(DefaultValues.recordingNotificationIcon)
                .setContentTitle(getString(StringIds.recordingNotificationTitle))
                .setChannelId(getString(StringIds.recordingNotificationChannel));

        // Init location services
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Batched fixes are recorded in delivery order, so distance accumulates fix by
                // fix.
                for (Location loc : locationResult.getLocations()) {
                    recordLocation(loc);
                }
            }
        };

        // Restore the stored distance traveled
        distanceMeters = SettingsStore.getRecordedRouteDistanceTraveled(this);

        // Show the notification of a started route
        updateNotification(lastLocation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Updates are removed before the references are dropped. Once they are null, this block is
        // skipped.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationClient = null;
            locationCallback = null;
        }

        // Stop service in a foreground state and remove notification
        stopForeground(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        recordLocation(location);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Show the notification of a started route
        updateNotification(lastLocation);

        // Check that location permission is granted
        if (!checkLocationPermission()) {
            // checkLocationPermission has already stopped the service. Not sticky, so it is not
            // recreated.
            return START_NOT_STICKY;
        }

        // Runs after updateNotification, so the service is briefly foreground even when it stops
        // here for lack of a route.
        if (SettingsStore.getRecordedRouteLocalId(this) == null) {
            // No recorded route found
            stopSelf();
            return START_NOT_STICKY;
        }

        // Restore the stored distance traveled
        distanceMeters = SettingsStore.getRecordedRouteDistanceTraveled(this);

        // Only prompts the user. The last location and updates are requested regardless.
        if (!LocationSettings.isLocationEnabled(getContentResolver())) {
            // Ask user to turn on GPS
            RouteRecordingDialogActivity.showGpsDialog(this);
        }

        // Updates start only after this completes, in onLastLocation. Each start command requests
        // them again with the same callback.
        locationClient.getLastLocation().addOnCompleteListener(task -> onLastLocation(task));

        // If the service is killed, the system recreates it and the intent may then be null. This
        // method never reads the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

}
