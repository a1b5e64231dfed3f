/*
 * Keeps snooze reminders for annotations on a single daily repeating alarm and posts a
 * notification for each annotation whose snooze time has passed. refreshSnoozeAlarm reads the
 * snoozed annotations from SyncDatabase, arms the alarm for the earliest future snooze time
 * through scheduleSnooze, and hands the due ones to onSnoozeDue. When the alarm fires,
 * SnoozeAlarmReceiver enqueues SnoozeNotifierJobIntentService, which posts notifications and calls
 * refreshSnoozeAlarm again, so each handled firing re-arms the alarm for the next pending snooze.
 * Notification ids are the hash of the annotation id, and cancelNotification relies on that.
 */
package com.melletor.karttaselaincore.notifications;

import app.ui.dialog.DialogUtils;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.sync.Annotation;
import app.sync.SyncDatabase;

import app.core.SettingsStore;

public abstract class SnoozeNotifier {
    /**
     * A fixed request code means every scheduleSnooze call builds a matching PendingIntent, so
     * AlarmManager replaces the earlier alarm instead of adding a second one.
     */
    private static final int snoozeRequestCode = SnoozeNotifier.class.getName().hashCode();
    private static final int jobRequestCode = SnoozeNotifierJobIntentService.class.getName().hashCode();
    private static final String logTag = SnoozeNotifier.class.getSimpleName();

    /**
     * The alarm's target does no database work itself; it hands the work to the job service, which
     * runs it off the receiver.
     */
    public static class SnoozeAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, SnoozeNotifierJobIntentService.class);
            SnoozeNotifierJobIntentService.enqueueWork(context, serviceIntent);
        }
    }

    /**
     * Arms an RTC_WAKEUP alarm at nextTimeMillis (wall-clock milliseconds) that repeats every day.
     * Because each handled firing calls refreshSnoozeAlarm and reschedules, the daily repeat only
     * matters when no earlier snooze gets scheduled.
     */
    private static void scheduleSnooze(Context context, long nextTimeMillis) {
        Intent intent = new Intent(context, SnoozeAlarmReceiver.class);
        PendingIntent pIntent = DialogUtils.getBroadcastIntentCompat(context, snoozeRequestCode, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        // Fire at the earliest upcoming snooze time, then repeat daily
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextTimeMillis);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pIntent);

        Log.d(logTag, "Scheduled snooze notification to " + new Date(nextTimeMillis).toString());
    }

    /**
     * Clears the notification posted under the hash of notificationTag. Passing an annotation id
     * matches the id that onSnoozeDue uses, because both sides hash the same string.
     */
    public static void cancelNotification(Context context, String notificationTag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationTag.hashCode());
    }

    public static void refreshSnoozeAlarm(Context context) {
        // When the snooze feature is off or nothing is snoozed, the method returns early, with no
        // alarm set and no notification posted.
        if (!SettingsStore.isFeatureEnabled(context, SettingsStore.FeatureKey.Snooze))
            return;

        List<String> snoozeIds = SyncDatabase.getInstance(context).getSnoozedAnnotationIds();
        if (snoozeIds.isEmpty())
            return;

        List<Annotation> annotations = SyncDatabase.getInstance(context).getAnnotationsByIds(snoozeIds, false);
        List<Annotation> filteredAnnotations = new ArrayList<>();
        // Long.MAX_VALUE marks that no snooze lies in the future, and then no alarm is scheduled.
        // For example, with now at 1000 and timestamps 900, 1500 and 1200, the 900 annotation is
        // due and the alarm is set for 1200. Annotations with a null timestamp are skipped.
        long nextSnoozeTime = Long.MAX_VALUE;
        for (Annotation annotation : annotations) {
            if (annotation.snoozeUntilTimestamp != null)
                if (annotation.snoozeUntilTimestamp <= new Date().getTime()){
                    filteredAnnotations.add(annotation);
                }
                else
                    nextSnoozeTime = Math.min(nextSnoozeTime, annotation.snoozeUntilTimestamp);
        }
        if (nextSnoozeTime != Long.MAX_VALUE)
            scheduleSnooze(context, nextSnoozeTime);

        // This call is reached even when the list is empty, and in that case nothing is posted.
        onSnoozeDue(context, filteredAnnotations);
    }

    /**
     * Posts one notification per due annotation, under the id that cancelNotification clears.
     * Tapping it opens the main activity with snooze_end_id, whose intent handler shows the
     * snooze dialog.
     */
    public static void onSnoozeDue(Context context, List<Annotation> annotations) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Annotation annotation : annotations) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(SettingsStore.getMainActivityPackageName(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("snooze_end_id", annotation.id);
            // The request code is per annotation, so each notification keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extra when a matching PendingIntent
            // already exists.
            PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(context, annotation.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(DefaultValues.defaultSmallIcon)
                    .setContentTitle(context.getString(StringIds.noticeTitle))
                    .setContentText(String.format(context.getString(StringIds.snoozeReminderMessage), annotation.name))
                    .setChannelId(context.getString(StringIds.importantChannelId));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);

            // Posting again for the same annotation replaces its earlier notification rather than
            // adding another.
            notificationManager.notify(annotation.id.hashCode(), builder.build());
            Log.d(logTag, "Snooze due for " + annotation.id);
        }
    }
}
