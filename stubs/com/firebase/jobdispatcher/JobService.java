// Stand-in for firebase-jobdispatcher's JobService (the library is not served): the service that
// a scheduled job runs in. The stand-in FirebaseJobDispatcher starts it with the job's extras,
// which onStartCommand hands to onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * Returns true while the job still works on after returning.
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Returns true when the stopped job should be retried.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        boolean working = onStartJob(new JobParameters() {
            @Override
            public Bundle getExtras() {
                return extras;
            }
        });
        if (!working) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
