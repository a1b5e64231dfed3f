/*
 * Receives push messages and token changes. Intercom pushes go to the Intercom client. Other
 * messages become a local notification that opens MainActivity with the message data as extras, or
 * are dropped. A new token is passed to Intercom and stored in SettingsStore, and then topic
 * subscriptions and a settings sync are requested.
 */
package com.melletor.karttaselain.ks_core_support;

import app.notification.TopicSubscriber;
import app.core.SettingsStore;
import app.ui.dialog.DialogUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class KarttaselainFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * One client per service instance, used both to recognise pushes and to report new tokens.
     */
    private final IntercomPushClient intercomClient = new IntercomPushClient();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> messageData = remoteMessage.getData();
        if (intercomClient.isIntercomPush(messageData))
        {
            intercomClient.handlePush(getApplication(), messageData);
        }
        else
        {
            // Only messages whose getNotification() is non-null and whose getNotification().getChannelId() equals
            // default_notification_channel_id are shown. Other non-Intercom messages are dropped.
            if (remoteMessage.getNotification() != null)
            {
                if (getString(R.string.default_notification_channel_id).equals(remoteMessage.getNotification().getChannelId()))
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Add the key value data to the intent
                    for (Map.Entry<String, String> data : messageData.entrySet())
                    {
                        // Every data pair becomes a string extra under its own key, so
                        // MainActivity receives the payload keys unchanged.
                        intent.putExtra(data.getKey(), data.getValue());
                    }

                    // The same code serves as the PendingIntent request code and as the
                    // notification id. As long as nextRequestCode gives distinct values, each
                    // message keeps its own one-shot intent and does not replace an earlier
                    // notification.
                    int requestCode = TopicSubscriber.nextRequestCode();
                    PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
                    // Always equal to default_notification_channel_id at this point, because of
                    // the check above.
                    String channelId = remoteMessage.getNotification().getChannelId();

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setColor(getResources().getColor(R.color.kartta_main))
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(requestCode, notificationBuilder.build());
                }
            }
        }
    }

    @Override
    public void onNewToken(String token)
    {
        // The token is stored in SettingsStore before the topic and settings syncs are requested.
        intercomClient.sendTokenToIntercom(getApplication(), token);
        SettingsStore.setFirebaseRegistrationToken(getApplicationContext(), token);

        TopicSubscriber.syncTopics(getApplicationContext());
        SyncHelper.requestSettingsSync(getApplicationContext());
    }
}
