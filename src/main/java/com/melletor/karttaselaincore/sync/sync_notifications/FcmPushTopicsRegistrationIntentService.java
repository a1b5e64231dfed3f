/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in line with stored settings: a
 * user topic built from the user id and a global topic built from the subscription type. Work runs
 * in the background once enqueue queues it, and onHandleWork handles each topic on its own, first
 * unsubscribing the recorded old topic and clearing its record, then subscribing to the current
 * one. The stored pending topic names record what is subscribed; they are written only after a
 * successful subscribe and cleared only after a successful unsubscribe. Both operations are
 * asynchronous Tasks, so their callbacks may run after onHandleWork returns.
 */
package com.melletor.karttaselaincore.sync.sync_notifications;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.melletor.karttaselaincore.sync.SyncHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import settings.AppSettings;
import app.core.SettingsStore;

/**
 * Unsubscribes from the pending user and global FCM topics (if any are set) and then subscribes
 * to the current ones.
 */
public class FcmPushTopicsRegistrationIntentService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = FcmPushTopicsRegistrationIntentService.class.getSimpleName().hashCode();

    /**
     * Common part of the global topic name.
     */
    private static final String STORAGE_KEY =
            "kscore_global.subscription";

    /**
     * A failed subscribe leaves the record unchanged, so a later run has no new name to
     * unsubscribe.
     */
    private void onTopicSubscribed(
            String topicName,
            Task<Void> task) {
        if (task.isSuccessful()) {
            AppSettings.setPendingGlobalTopic(this, topicName);
        }
    }

    /**
     * The full name is the shared prefix, a dot and the subscription type; for example, type
     * "free" gives "kscore_global.subscription.free". A null or empty type subscribes to nothing.
     */
    private void subscribeGlobalTopic() {
        final String topicName = SettingsStore.getSubscriptionType(this);
        if (!TextUtils.isEmpty(topicName)) {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(STORAGE_KEY + "." + topicName)
                    .addOnCompleteListener(task -> onTopicSubscribed(topicName, task));
        }
    }

    /**
     * User topics are "kscore.u." plus the user id, so id "42" gives "kscore.u.42". SyncHelper is
     * told only after that subscribe succeeds.
     */
    private void subscribeUserTopic() {
        final String topicName = SettingsStore.getUserId(this);
        if (!TextUtils.isEmpty(topicName)) {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("kscore.u." + topicName)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                AppSettings.setPendingUserTopic(
                                        FcmPushTopicsRegistrationIntentService.this, topicName);
                                SyncHelper.onUserTopicSubscribed(FcmPushTopicsRegistrationIntentService.this);
                            }
                        }
                    });
        }
    }

    /**
     * Every call uses the same JOB_ID; the intent carries no extras because onHandleWork reads
     * everything from settings.
     */
    public static void enqueue(Context context) {
        Intent intent = new Intent(context, FcmPushTopicsRegistrationIntentService.class);
        JobIntentService.enqueueWork(context, FcmPushTopicsRegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // When an old user topic is recorded, the current one is subscribed only after the
        // unsubscribe succeeds; on failure the old record stays, so the next run retries the
        // unsubscribe and nothing new is subscribed this time.
        final String pendingOld = AppSettings.getPendingUserTopic(this);
        if (!TextUtils.isEmpty(pendingOld)) {
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("kscore.u." + pendingOld)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // The old topic is gone, so clear it and subscribe to the current one
                            if (task.isSuccessful()) {
                                AppSettings.setPendingUserTopic(
                                        FcmPushTopicsRegistrationIntentService.this, null);
                                subscribeUserTopic();
                            }
                        }
                    });
        } else {
            subscribeUserTopic();
        }

        // The global topic runs the same sequence separately from the user topic, so a failure in
        // one chain does not stop the other.
        final String pendingGlobal = AppSettings.getPendingGlobalTopic(this);
        if (!TextUtils.isEmpty(pendingGlobal)) {
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(STORAGE_KEY + "." + pendingGlobal)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // The old topic is gone, so clear it and subscribe to the current one
                            if (task.isSuccessful()) {
                                AppSettings.setPendingGlobalTopic(
                                        FcmPushTopicsRegistrationIntentService.this, null);
                                subscribeGlobalTopic();
                            }
                        }
                    });
        } else {
            subscribeGlobalTopic();
        }
    }

}
