package com.melletor.karttaselaincore.map_feedback;

import android.content.Context;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;

public class MapFeedbackRetryJobService extends JobService {

    /**
     * Scheduled by MapFeedbackUploadIntentService when a feedback failed to upload. The upload
     * runs again once a network is available, 30 s to 5 min later; a newer failure replaces a
     * retry that is still waiting.
     */
    static void schedule(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(MapFeedbackRetryJobService.class)
                .setTag("map_feedback_retry")
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setTrigger(Trigger.executionWindow(30, 300))
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        MapFeedbackUploadIntentService.enqueue(this);
        // Returns false because the upload runs in its own service, so the job is already
        // finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
