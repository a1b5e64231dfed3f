/*
 * Wraps construction of a platform notification channel from an id, a label and an importance
 * level.
 */
package app.notification;

import android.app.NotificationChannel;

public abstract class ChannelFactory {

    public static NotificationChannel createChannel(String channelId, CharSequence label, int importance) {
        return new NotificationChannel(channelId, label, importance);
    }
}
