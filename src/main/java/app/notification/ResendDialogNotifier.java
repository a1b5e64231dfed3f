/*
 * Reminds a user with an unconfirmed email address, either by notification or by dialog, to get
 * the confirmation resent. Both paths build the same dialog with the same four strings and
 * listener. Only the notification path checks the stored email state and limits itself to one
 * reminder per day, using a timestamp kept in the settings store. In both dialogs, pressing the
 * negative button enqueues a sync; the other three callbacks do nothing.
 */
package app.notification;

import app.core.SettingsStore;
import app.ui.dialog.DialogUtils;
import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melletor.karttaselaincore.sync.SyncIntentService;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.MessageDialogFragment;

public abstract class ResendDialogNotifier {

    /**
     * Derived from the class name's hash code, so it is fixed for a given class name. It is used
     * only as the pending intent's request code.
     */
    public static final int NOTIFICATION_ID = ResendDialogNotifier.class.getName().hashCode();

    public static void showResendNotification(final Context context) {

        String email = SettingsStore.getEmail(context);

        // Nothing is shown when no email is stored or when it is already confirmed.
        if (email != null && !SettingsStore.getEmailConfirmed(context)) {

            long lastConfirmRemindTime = SettingsStore.getEmailLastConfirmRemindTime(context);

            final long now = System.currentTimeMillis();

            // Remind at most once a day.
            if (now - lastConfirmRemindTime < 24*3600*1000) {
                return;
            }

            // The time is saved before the notification is built, so if anything after this point
            // fails, the next attempt is still blocked for a day.
            SettingsStore.setEmailLastConfirmRemindTime(context, now);

            final String dialogTag = "tag_resend_dialog";

            Intent dialogIntent = KarttaselainCoreDialogActivity.createIntent(context, dialogTag,
                    context.getString(StringIds.resendNotificationTitle),
                    context.getString(StringIds.resendDialogMessage),
                    context.getString(StringIds.resendDialogPositiveButton),
                    context.getString(StringIds.resendDialogNegativeButton),
                    new MessageDialogFragment.DialogListener() {
                        @Override
                        public void onCancelled(String dialogTag, String message) {
                        }

                        @Override
                        public void onNegativeClicked(String dialogTag, String message) {
                            SyncIntentService.enqueueSync(context, false, true);
                        }

                        @Override
                        public void onPositiveClicked(String dialogTag, String message, String button) {
                        }

                        @Override
                        public void onNeutralClicked(String dialogTag, String message, String button) {
                        }
                    });

            // FLAG_UPDATE_CURRENT makes a matching pending intent that already exists take the new
            // intent's extras instead of keeping the old ones.
            PendingIntent pendingIntent = DialogUtils.getActivityIntentCompat(context, NOTIFICATION_ID, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Posts on the promotion channel, which TopicSubscriber creates at low importance with
            // lights and vibration off.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(DefaultValues.defaultSmallIcon)
                    .setContentTitle(context.getResources().getString(StringIds.resendNotificationTitle))
                    .setChannelId(context.getResources().getString(StringIds.promotionChannelId));

            builder.setContentIntent(pendingIntent);
            builder.setContentText(context.getResources().getString(StringIds.resendNotificationText));

            // Auto-cancel removes the notification when the user taps it to open the dialog.
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the fixed id 40, so a later reminder replaces the one already shown
            // rather than adding a second.
            notificationManager.notify(40, builder.build());
        }
    }

    /**
     * Opens the dialog straight away, with no title and without the email check or once-a-day
     * limit used by the notification path.
     */
    public static void showResendDialog(final Context context) {

        final String dialogTag = "tag_resend_dialog";

        KarttaselainCoreDialogActivity.startDialog(context, dialogTag,
                context.getString(StringIds.resendDialogMessage),
                context.getString(StringIds.resendDialogPositiveButton),
                context.getString(StringIds.resendDialogNegativeButton),
                new MessageDialogFragment.DialogListener() {
                    @Override
                    public void onCancelled(String dialogTag, String message) {
                    }

                    @Override
                    public void onNegativeClicked(String dialogTag, String message) {
                        SyncIntentService.enqueueSync(context, false, true);
                    }

                    @Override
                    public void onPositiveClicked(String dialogTag, String message, String button) {
                    }

                    @Override
                    public void onNeutralClicked(String dialogTag, String message, String button) {
                    }
                });
    }
}
