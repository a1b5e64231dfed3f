package com.melletor.karttaselaincore.sync;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SyncRetryJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        // Passes the failure cause on to the retried sync. If the key is missing, it reads as
        // false.
        boolean syncFailedDueToSettingsSync = job.getExtras().getBoolean("broadcast_sync_failed_extra_settings_sync");
        SyncIntentService.startSync(getApplicationContext(), syncFailedDueToSettingsSync, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
