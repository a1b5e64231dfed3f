/*
 * A full sync request is made for a user who signed in through the login screen and whose last
 * reminder is more than a day old. The test checks the notification text and then presses Send in
 * the dialog that the notification's intent opens. The notifications are then cleared, and a
 * second request made at once posts nothing.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import app.core.SettingsStore;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselaincore.sync.SyncHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The reminder to confirm the e-mail: a full sync request of a user whose address is
 * unconfirmed posts it, at most once a day; it asks whether to send the confirmation again, and its
 * Send button does.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendDialogNotifierTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void unconfirmedEmailIsRemindedOnceADay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), "maija@example.com", "secret123", true);
		// 25 hours ago is past the one-day gap, so the first request below may post the reminder.
		SettingsStore.setEmailLastConfirmRemindTime(app, System.currentTimeMillis() - 25 * 3600 * 1000L);
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		SyncHelper.requestFullSync(app);
		// The reminder is looked up by its notification id, 40.
		Notification shown = notifications.getNotification(40);
		assertEquals(app.getString(R.string.resend_notification_text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Starts the activity held by the notification's content intent and presses Send in the
		// dialog tagged "tag_resend_dialog".
		Screens.press(AppDriver.start(shadowOf(shown.contentIntent).getSavedIntent()), "tag_resend_dialog", "Send");
		assertEquals("dialog_new_email_confirmation", Screens.nextStarted().getStringExtra("extra_tag"));

		manager.cancelAll();
		SyncHelper.requestFullSync(app);
		// The reminder is now under a day old, so no new notification appears.
		assertEquals(0, notifications.size());
	}
}
