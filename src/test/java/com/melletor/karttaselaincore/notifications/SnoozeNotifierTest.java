/*
 * One test stores a place whose snooze time has already passed and fires SnoozeAlarmReceiver
 * directly, in place of a real alarm. The receiver's work runs through the job intent service,
 * which ShadowJobIntentService.idle drains. After that, the notification manager's shadow must
 * hold exactly one notification, with the place's reminder text.
 */
package com.melletor.karttaselaincore.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.melletor.karttaselain.AppDriver;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.ShadowJobIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Snooze reminders: when the alarm of a snoozed place goes off while the map is open,
 * the place's reminder is shown as a notification, on the channel for important notices.
 */
@RunWith(RobolectricTestRunner.class)
public class SnoozeNotifierTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void dueSnoozeShowsItsNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppDriver.startMain();
		Annotation place = new Annotation();
		place.name = "Cabin";
		place.type = "place";
		place.location = new LatLng(60.2, 24.9);
		SyncDatabase.getInstance(app).insertAnnotation(place);
		// One second in the past, so the snooze is already due when the receiver runs.
		place.snoozeUntilTimestamp = System.currentTimeMillis() - 1000;
		SyncDatabase.getInstance(app).updateAnnotation(place, false);

		// The intent carries no extras, so which place is due has to come from the database.
		new SnoozeNotifier.SnoozeAlarmReceiver().onReceive(app, new Intent());
		ShadowJobIntentService.idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Exactly one: the only place stored has a due snooze.
		assertEquals(1, shown.size());
		// The main screen made the channel it goes to.
		assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(shown.get(0).getChannelId()).getImportance());
		assertEquals(app.getString(R.string.snooze_reminder_message, "Cabin"),
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
