package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;

public class SyncRetryJobService extends JobService {

    /**
     * Scheduled by SyncIntentService.handleSyncFailure with the extra of its failure broadcast.
     * The sync runs again once a network is available, 30 s to 5 min later; a newer failure
     * replaces a retry that is still waiting.
     */
    static void schedule(Context context, boolean settingsSync) {
        Bundle extras = new Bundle();
        extras.putBoolean("broadcast_sync_failed_extra_settings_sync", settingsSync);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(SyncRetryJobService.class)
                .setTag("sync_retry")
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setTrigger(Trigger.executionWindow(30, 300))
                .setExtras(extras)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Passes the failure cause on to the retried sync. If the key is missing, it reads as
        // false.
        boolean syncFailedDueToSettingsSync = job.getExtras().getBoolean("broadcast_sync_failed_extra_settings_sync");
        SyncIntentService.enqueueSync(getApplicationContext(), syncFailedDueToSettingsSync, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
