// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served): a job
// is started at its trigger window's start on the main thread by starting its service with the
// job's extras; JobService hands them to onStartJob. A job with the tag of a waiting one replaces
// it when replaceCurrent is set. Network constraints are not watched.
package com.firebase.jobdispatcher;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> waiting = new HashMap<>();

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        synchronized (waiting) {
            Runnable current = waiting.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler.removeCallbacks(current);
            }
            Runnable start = new Runnable() {
                @Override
                public void run() {
                    synchronized (waiting) {
                        waiting.remove(job.tag);
                    }
                    Intent intent = new Intent(driver.context, job.service);
                    intent.putExtras(job.extras);
                    driver.context.startService(intent);
                }
            };
            waiting.put(job.tag, start);
            handler.postDelayed(start, job.trigger.windowStart * 1000L);
        }
    }
}
