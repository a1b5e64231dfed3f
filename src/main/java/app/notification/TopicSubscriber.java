/*
 * Keeps Firebase Cloud Messaging topic subscriptions in line with the user's push settings and
 * sets up the app's notification channels. syncTopics first makes sure a registration token is
 * stored, fetching it and calling itself again if needed. It then queues the topic registration
 * service and reconciles the subscription-reminder topic, the "current-topics" topic and the
 * "benefits-and-offers" topic against the stored subscription flags. Each completion callback
 * updates a flag in the settings store only on success. A failure just logs, so the flag still
 * differs from the setting and the next sync tries again.
 */
package app.notification;

import app.core.SettingsStore;
import app.resources.ids.StringIds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melletor.karttaselaincore.sync.sync_notifications.FcmPushTopicsRegistrationIntentService;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TopicSubscriber {

    /**
     * Starts at 1000 and increments atomically, so the first nextRequestCode call returns 1001 and
     * concurrent callers never get the same value.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(1000);

    private static void onCurrentTopicsSubscribed(Context context, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Subscribed to current topics");
            SettingsStore.setPushCurrentTopicsSubscribed(context, true);
        }
        else {
            Log.e("FCM", "Error subscribing to current topics: " + task.getException().getMessage());
        }
    }

    /**
     * A null topic is ignored. The stored topic is written only once Firebase reports success.
     */
    private static void subscribeTopic(Context context, String topic) {

        if (topic != null) {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(topic)
                    .addOnCompleteListener(task -> onNewTopicSubscribed(topic, context, task));
        }
    }

    private static void onNewTopicSubscribed(String topic, Context context, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Subscribed to new topic: " + topic);
            SettingsStore.setSubscribedToSubscriptionTopic(context, topic);
        }
        else {
            Log.e("FCM", "Error subscribing to new topic: " + task.getException().getMessage());
        }
    }

    /**
     * The new topic is subscribed only after the old one is confirmed removed. If the unsubscribe
     * fails, the stored old topic stays, so the next sync tries the same swap again.
     */
    private static void onSubscriptionTopicUnsubscribed(String unSubTopic, Context context, String subTopic, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Unsubscribed from subscription topic: " + unSubTopic);
            SettingsStore.setSubscribedToSubscriptionTopic(context, null);
            subscribeTopic(context, subTopic);
        }
        else {
            Log.e("FCM", "Error unsubscribing from subscription topic: " + task.getException().getMessage());
        }
    }

    private static boolean areNotificationsEnabled(Context context) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O onward the framework manager is asked directly; older versions go through
        // the compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return notificationManager.areNotificationsEnabled();
        }
        else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    private static void onCurrentTopicsUnsubscribed(Context context, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Unsubscribed from current topics");
            SettingsStore.setPushCurrentTopicsSubscribed(context, false);
        }
        else {
            Log.e("FCM", "Error unsubscribing from current topics: " + task.getException().getMessage());
        }
    }

    private static void onBenefitsSubscribed(Context context, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Subscribed to benefits and offers");
            SettingsStore.setPushBenefitsAndOffersSubscribed(context, true);
        }
        else {
            Log.e("FCM", "Error subscribing to benefits and offers: " + task.getException().getMessage());
        }
    }

    /**
     * Does nothing below Android O, where channels do not exist. Creating a channel whose id
     * already exists does not reset the importance the user has chosen for it.
     */
    public static void createNotificationChannels(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            final String importantChannelId = context.getString(StringIds.importantChannelId);
            final String importantChannelLabel = context.getString(StringIds.importantChannelName);

            // High importance: the push messages that KarttaselainFirebaseMessagingService shows
            // (default_notification_channel_id) post to this channel.
            NotificationChannel importantChannel = ChannelFactory.createChannel(importantChannelId,
                    importantChannelLabel, NotificationManager.IMPORTANCE_HIGH);

            importantChannel.setDescription(context.getString(StringIds.importantChannelDescription));

            // The important channel is created at high importance, unlike the other two, which are
            // created at low importance.
            notificationManager.createNotificationChannel(importantChannel);

            final String promotionChannelId = context.getString(StringIds.promotionChannelId);
            final String promotionChannelLabel = context.getString(StringIds.promotionChannelName);

            NotificationChannel promotionChannel = ChannelFactory.createChannel(promotionChannelId,
                    promotionChannelLabel, NotificationManager.IMPORTANCE_LOW);

            promotionChannel.setDescription(context.getString(StringIds.promotionChannelDescription));
            promotionChannel.enableLights(false);
            promotionChannel.enableVibration(false);

            // The promotion channel also has lights and vibration turned off.
            notificationManager.createNotificationChannel(promotionChannel);

            // Low importance: the foreground services' ongoing notifications (route recording,
            // offline map download, map feedback upload, data migration) post to this channel.
            NotificationChannel serviceChannel = ChannelFactory.createChannel(context.getString(StringIds.serviceChannelId),
                    context.getString(StringIds.serviceChannelName), NotificationManager.IMPORTANCE_LOW);

            serviceChannel.setDescription(context.getString(StringIds.serviceChannelDescription));

            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    private static void onBenefitsUnsubscribed(Context context, Task<Void> task) {

        if (task.isSuccessful()) {
            Log.d("FCM", "Unsubscribed from benefits and offers");
            SettingsStore.setPushBenefitsAndOffersSubscribed(context, false);
        }
        else {
            Log.e("FCM", "Error unsubscribing from benefits and offers: " + task.getException().getMessage());
        }
    }

    /**
     * Hands out increasing request codes shared across the whole process.
     */
    public static int nextRequestCode() {
        return requestCodeCounter.incrementAndGet();
    }

    /**
     * Checks only the important channel. Below Android O there are no channels, so the app-wide
     * setting decides alone.
     */
    public static boolean isChannelEnabled(Context context) {

        boolean notificationsEnabled = areNotificationsEnabled(context);

        if (!notificationsEnabled) {
            return false;
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = notificationManager
                        .getNotificationChannel(context.getString(StringIds.importantChannelId));

                // A channel that was never created is treated as disabled, as is one the user has
                // set to no importance.
                return notificationChannel != null &&
                        notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                return true;
            }
        }
    }

    public static void syncTopics(final Context context) {

        // The token is what tells this method whether setup has happened; topic work waits until a
        // token is stored.
        if (SettingsStore.getFirebaseRegistrationToken(context) == null) {

            // Fetch the registration token first, then sync again.
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                // On failure nothing is stored and no retry is scheduled; a later
                                // syncTopics call fetches the token again.
                                Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            String token = task.getResult();
                            SettingsStore.setFirebaseRegistrationToken(context, token);
                            // The second pass finds the stored token and runs the topic branch
                            // below.
                            syncTopics(context);
                        }
                    });
        }
        else {
            // The user and global topics are swapped by their own service.
            FcmPushTopicsRegistrationIntentService.enqueue(context);

            String subscriptionToken;
            String newTopic;

            // Example: with reminders on and a stored token "abc", the wanted topic is
            // "subscription_abc". With reminders off or an empty token, no subscription topic is
            // wanted.
            if (SettingsStore.isPushSubscriptionRemindersEnabled(context) &&
                    !TextUtils.isEmpty(subscriptionToken = SettingsStore.getActiveSubscriptionToken(context))) {
                newTopic = "subscription_" + subscriptionToken;
            } else {
                newTopic = null;
            }

            String oldTopic = SettingsStore.getSubscribedToSubscriptionTopic(context);

            // Nothing is sent when the wanted topic matches the one already recorded, including
            // when both are null.
            if (!Objects.equals(newTopic, oldTopic)){

                if (oldTopic != null) {

                    // Copied into a final local so the completion lambda can pass it to the
                    // subscribe step that follows the unsubscribe.
                    final String subTopic = newTopic;
                    FirebaseMessaging.getInstance()
                            .unsubscribeFromTopic(oldTopic)
                            .addOnCompleteListener(task -> onSubscriptionTopicUnsubscribed(oldTopic, context, subTopic, task));
                } else {
                    // Runs only when no old topic is recorded; subscribeTopic does nothing if
                    // newTopic is null as well.
                    subscribeTopic(context, newTopic);
                }
            }

            // A request is sent only when the setting and the recorded subscription state
            // disagree, so repeated syncs with matching state cost no network calls.
            if (SettingsStore.isPushCurrentTopicsEnabled(context)) {
                if (!SettingsStore.isPushCurrentTopicsSubscribed(context)) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("current-topics")
                            .addOnCompleteListener(task -> onCurrentTopicsSubscribed(context, task));
                }
            }
            else if (SettingsStore.isPushCurrentTopicsSubscribed(context)) {
                FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic("current-topics")
                        .addOnCompleteListener(task -> onCurrentTopicsUnsubscribed(context, task));
            }

            // Follows the same rule as the current-topics block, for the benefits and offers topic
            // and its own pair of flags.
            if (SettingsStore.isPushBenefitsAndOffersEnabled(context)) {
                if (!SettingsStore.isPushBenefitsAndOffersSubscribed(context)) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("benefits-and-offers")
                            .addOnCompleteListener(task -> onBenefitsSubscribed(context, task));
                }
            }
            else if (SettingsStore.isPushBenefitsAndOffersSubscribed(context)) {
                FirebaseMessaging.getInstance().
                        unsubscribeFromTopic("benefits-and-offers")
                        .addOnCompleteListener(task -> onBenefitsUnsubscribed(context, task));
            }
        }
    }
}
