// Stand-in for firebase-jobdispatcher's JobService (the library is not served): the service that
// a scheduled job runs in. Nothing in the app schedules one, so no dispatcher binds to it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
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
    public IBinder onBind(Intent intent) {
        return null;
    }
}
