/*
 * Runs a one-time upgrade job in the background after an app update. onHandleWork shows a
 * foreground progress notification, then upgrades the sync database, deletes the offline map
 * database and applies the version-gated settings and channel steps in runVersionMigrations,
 * stopping at the first step that fails. The outcome is published three ways: the static state, a
 * result notification and a local broadcast named migration_succeeded or migration_failed. On
 * success the notification opens the main screen; on failure it opens the migration screen.
 * Callers use needsMigration to decide whether to run and enqueue to queue the work; both read the
 * stored version through SettingsStore.
 */
package com.melletor.karttaselain.db_migration;

import app.broadcast.LocalBroadcast;
import app.sync.SyncDatabase;
import app.notification.TopicSubscriber;
import app.offlinemap.OfflineMapStore;
import app.core.SettingsStore;
import app.ui.dialog.DialogUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselain.ui.welcome.AppVersionMigrationActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * JobIntentService runs onHandleWork on its own worker thread, one queued intent at a time, so the
 * static state changes on that thread while other code reads it.
 */
public class AppVersionMigrationIntentService extends JobIntentService
{
    /**
     * Same value as the threshold of the last step in runVersionMigrations, so needsMigration asks
     * for a run exactly when that step's own gate would pass, once the version and first-install
     * checks are passed.
     */
    private static int legacyVersionCode = 2000616;

    /**
     * Values reported by getState; there is no success value, since a finished run returns to
     * NOT_STARTED.
     */
    public enum MigrationState
    {
        NOT_STARTED,
        ONGOING,
        FAILED
    }

    /**
     * Builders are kept per service instance; after the first call only their content text is
     * replaced.
     */
    private NotificationCompat.Builder foregroundBuilder;
    private NotificationCompat.Builder failureBuilder;
    /**
     * Fixed id passed on every enqueueWork call for this service, as JobIntentService expects one
     * id per service class.
     */
    static final int jobId = 1713785794;
    /**
     * Static so callers can read getState without a service instance. It is set back to
     * NOT_STARTED on success and in onStopCurrentWork(), and stays FAILED after a failed run.
     */
    private static MigrationState state = MigrationState.NOT_STARTED;

    public static MigrationState getState()
    {
        return state;
    }

    /**
     * Removes a result notification left by an earlier run; it shares id 51 with
     * showResultNotification.
     */
    private void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(51);
    }

    /**
     * Passing true also removes the ongoing progress notification.
     */
    private void stopForegroundService()
    {
        stopForeground(true);
    }

    /**
     * Returns false on a first install (stored version -1), when getAppVersionDifference for the
     * installed code is 0, or when the package lookup fails; otherwise the answer depends only on
     * the legacyVersionCode threshold.
     */
    public static boolean needsMigration(Context context)
    {
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int appVersionDifference = SettingsStore.getAppVersionDifference(context, pInfo.versionCode);
            if (appVersionDifference == 0)
                return false;

            int previousVersionCode = SettingsStore.getAppVersion(context);
            if (previousVersionCode == -1)
                return false;

            return SettingsStore.getAppVersionDifference(context, legacyVersionCode) > 0;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The intent carries no extras; onHandleWork does not read it.
     */
    public static void enqueue(Context context)
    {
        Intent intent = new Intent(context, AppVersionMigrationIntentService.class);
        JobIntentService.enqueueWork(context, AppVersionMigrationIntentService.class, jobId, intent);
    }

    /**
     * Returns true when nothing needs to run or every step ran, and false on a failed package
     * lookup or a failed sync database call. On false the stored version is left unchanged, so the
     * next run repeats all gated steps, including ones that already ran.
     */
    private boolean runVersionMigrations()
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int appVersionDifference = SettingsStore.getAppVersionDifference(this, pInfo.versionCode);
            if (appVersionDifference == 0)
                return true;

            int previousVersionCode = SettingsStore.getAppVersion(this);
            // A stored -1 is treated as a fresh install: no gated step runs, the current version
            // is recorded and the update flag is cleared.
            if (previousVersionCode == -1)
            {
                SettingsStore.setApplicationUpdateRequired(this, false);
                SettingsStore.setAppVersion(this, pInfo.versionCode);
                return true;
            }

            // Each block below runs only when getAppVersionDifference against its threshold is
            // positive; blocks run in increasing threshold order.
            int versionDpiScaling = 219;
            if (SettingsStore.getAppVersionDifference(this, versionDpiScaling) > 0)
            {
                // Enable DPI scaling when the clamped screen density is above 1.0
                float dpiScaling = Math.min(getResources().getDisplayMetrics().density, 2.5f);
                // Only a density above 1.0 turns scaling on: 3.0 becomes 2.5 and enables it, while
                // 0.75 and 1.0 both end at 1.0 and leave the setting as it was.
                dpiScaling = Math.max(1.0f, dpiScaling);

                if (dpiScaling > 1.0f)
                    SettingsStore.setDpiScalingEnabled(this, true);
            }

            int versionMapCenterMode = 251;
            if (SettingsStore.getAppVersionDifference(this, versionMapCenterMode) > 0)
            {
                // Stores the integer preference again as its decimal string through
                // setMapCenterMode, using 2 when the key is absent; a stored 1 becomes "1".
                int value = SettingsStore.getPreferences(this).getInt("map_center_mode", 2);
                SettingsStore.setMapCenterMode(this, Integer.toString(value));
            }

            int versionOSMLite = 302;
            if (SettingsStore.getAppVersionDifference(this, versionOSMLite) > 0)
            {
                Set<String> ids = SettingsStore.getShownAnnotationIds(this);
                // Only a set larger than 400 ids is replaced; 400 or fewer are kept as they are.
                if (ids.size() > 400)
                {
                    // Clean the shown annotation ids
                    SettingsStore.addShownAnnotationIds(this, new HashSet<>());
                }
            }

            int versionInvalidateCollectionAnnotationSyncIds = 337;
            if (SettingsStore.getAppVersionDifference(this, versionInvalidateCollectionAnnotationSyncIds) > 0)
            {
                try
                {
                    SyncDatabase.getInstance(this).relinkCollectionAnnotations();
                } catch (jsqlite.Exception e)
                {
                    e.printStackTrace();
                    // Returning here skips the remaining steps and the version update at the end,
                    // so the whole sequence repeats on the next run.
                    return false;
                }
            }

            int versionActiveTrackUUID = 2000383;
            if (SettingsStore.getAppVersionDifference(this, versionActiveTrackUUID) > 0)
            {
                try
                {
                    SyncDatabase.getInstance(this).clearNoneGroupIds();
                }
                catch (jsqlite.Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }

            int versionSupportNotificationChannel = 2000386;
            if (SettingsStore.getAppVersionDifference(this, versionSupportNotificationChannel) > 0)
            {
                // Notification channels exist only from API 26 (O); on older devices these channel
                // steps do nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel("karttaselain_support_notification_channel");
                }
            }

            int versionInternalOnlyNotificationChannel = 2000418;
            if (SettingsStore.getAppVersionDifference(this, versionInternalOnlyNotificationChannel) > 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel("karttaselain_notification_channel");
                }
            }

            int versionAppNotificationChannel = 2000419;
            if (SettingsStore.getAppVersionDifference(this, versionAppNotificationChannel) > 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel("karttaselain_app_notification_channel");
                }
            }

            int version2000616 = 2000616;
            if (SettingsStore.getAppVersionDifference(this, version2000616) > 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.deleteNotificationChannel("karttaselain_app_notification_channel_local");
                    mNotificationManager.deleteNotificationChannel("karttaselain_app_notification_channel_remote");
                    mNotificationManager.deleteNotificationChannel("karttaselain_snooze_notification_channel");
                    // The three old channels are removed before
                    // TopicSubscriber.createNotificationChannels builds the channel set again.
                    TopicSubscriber.createNotificationChannels(this);
                }
            }

            // Reached only after every gated step has run or been skipped by its threshold; the
            // installed version recorded here becomes the base for later version checks.
            SettingsStore.setApplicationUpdateRequired(this, false);
            SettingsStore.setAppVersion(this, pInfo.versionCode);

            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the progress notification once and afterwards only updates its text. Each call goes
     * through startForeground with id 50, which keeps the service in the foreground while the job
     * runs. Tapping it opens AppVersionMigrationActivity.
     */
    private void showOngoingNotification(String text)
    {
        if (foregroundBuilder == null)
        {
            foregroundBuilder = new NotificationCompat.Builder(this).
                    setSmallIcon(R.drawable.ic_notification_icon).
                    setContentTitle(getString(R.string.service_info_migration_title)).
                    setChannelId(getString(R.string.service_notification_channel_id));
            foregroundBuilder.setOngoing(true);

            Intent notificationIntent = new Intent(this, AppVersionMigrationActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            foregroundBuilder.setContentIntent(pendingIntent).setContentText(text);
        } else
        {
            foregroundBuilder.setContentText(text);
        }

        // From API 29 (Q) the three-argument form also passes a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(50, foregroundBuilder.build(), 1);
        else
            startForeground(50, foregroundBuilder.build());
    }

    /**
     * Posts a dismissible notification under id 51, which cancelNotification clears when the next
     * run starts; the tap target is the activityClass given on the first call for this service
     * instance.
     */
    private void showResultNotification(String text, Class activityClass)
    {
        if (failureBuilder == null)
        {
            failureBuilder = new NotificationCompat.Builder(this).
                    setSmallIcon(R.drawable.ic_notification_icon).
                    setContentTitle(getString(R.string.service_info_migration_title)).
                    setChannelId(getString(R.string.service_notification_channel_id));
            failureBuilder.setOngoing(false);
            failureBuilder.setAutoCancel(true);

            Intent notificationIntent = new Intent(this, activityClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, 0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            failureBuilder.setContentIntent(pendingIntent).setContentText(text);
        } else
        {
            failureBuilder.setContentText(text);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(51, failureBuilder.build());
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        int delayMillis = 1500;

        // Set before any work, so getState reports ONGOING during the delay and the database
        // steps.
        state = MigrationState.ONGOING;

        cancelNotification();
        showOngoingNotification(getString(R.string.migration_in_progress_progress_formatted));

        try
        {
            // Waits 1.5 seconds before starting; an interruption is logged and the work goes on.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        SyncDatabase db = SyncDatabase.getInstance(this);
        // The three steps are chained: a false from any of them skips the rest and falls through
        // to the failure path below.
        if (db.upgradeDatabase())
        {
            if (OfflineMapStore.getInstance(this).deleteDatabase(this))
            {
                if (runVersionMigrations())
                {
                    state = MigrationState.NOT_STARTED;
                    // Foreground is dropped before the result notification is posted, which
                    // removes the progress notification first.
                    stopForegroundService();

                    showResultNotification(getString(R.string.migration_complete_info), MainActivity.class);
                    Intent intentSuccess = new Intent("migration_succeeded");
                    LocalBroadcast.getInstance(this).sendBroadcast(intentSuccess);

                    return;
                }
            }
        }

        // FAILED stays set until another run starts or onStopCurrentWork resets it.
        state = MigrationState.FAILED;
        stopForegroundService();

        showResultNotification(getString(R.string.migration_complete_error_info), AppVersionMigrationActivity.class);
        Intent intentSuccess = new Intent("migration_failed");
        LocalBroadcast.getInstance(this).sendBroadcast(intentSuccess);
    }

    /**
     * Called by JobIntentService when the system stops the job. The state is reset so a stopped
     * run does not read as FAILED, and returning false means the work is not rescheduled.
     */
    @Override
    public boolean onStopCurrentWork()
    {
        stopForegroundService();
        state = MigrationState.NOT_STARTED;
        return false;
    }
}
