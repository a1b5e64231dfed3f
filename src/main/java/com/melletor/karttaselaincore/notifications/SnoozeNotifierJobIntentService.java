/*
 * Handles an alarm firing in the background. While a map is open, it posts a notification for
 * every expired snooze and then re-arms the alarm through refreshSnoozeAlarm.
 */
package com.melletor.karttaselaincore.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.List;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import com.melletor.karttaselaincore.map.MapSessionManager;

public class SnoozeNotifierJobIntentService extends JobIntentService {
    private static final String logTag = SnoozeNotifierJobIntentService.class.getSimpleName();

    /**
     * The job id is fixed and derived from the class name, since JobIntentService expects one id
     * per service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SnoozeNotifierJobIntentService.class,
                SnoozeNotifierJobIntentService.class.getName().hashCode(), work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(logTag, "onHandleWork");

        // When no map is open, nothing is posted and the alarm is not refreshed, so the next check
        // waits for the daily repeat.
        if (MapSessionManager.isCurrentMapOpen()) {
            List<String> expiredIds = SyncDatabase.getInstance(this).getExpiredSnoozeIds();
            List<Annotation> annotations = new ArrayList<>();
            for (String id : expiredIds) {
                Annotation annotation = SyncDatabase.getInstance(this).getAnnotation(id, true);
                // Ids whose annotation is missing or has no snooze time are dropped.
                if (annotation != null && annotation.snoozeUntilTimestamp != null)
                    annotations.add(annotation);
            }
            SnoozeNotifier.onSnoozeDue(SnoozeNotifierJobIntentService.this, annotations);
            // refreshSnoozeAlarm may post the same due annotations again, but they use the same
            // ids, so they replace the notifications just posted.
            SnoozeNotifier.refreshSnoozeAlarm(this);
        } else {
            Log.d(logTag, "Skip notifications since app is on background.");
        }
    }
}
