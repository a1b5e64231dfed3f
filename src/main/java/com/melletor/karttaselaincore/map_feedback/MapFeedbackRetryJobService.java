package com.melletor.karttaselaincore.map_feedback;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MapFeedbackRetryJobService extends JobService {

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
