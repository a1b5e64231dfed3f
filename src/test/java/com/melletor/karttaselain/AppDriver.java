package com.melletor.karttaselain;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.ui.main.MainActivity;

import backend.BackendServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in tests as a user does: starts it from the launcher through the screens it goes
 * on to (as StartApp does), runs the queued work, and finds what the screens and dialogs show.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** The backend stand-in, serving while each test runs: {@code @Rule public final Backend backend = new Backend();} */
	public static class Backend extends ExternalResource {
		@Override
		protected void before() throws Throwable {
			BackendServer.start();
		}

		@Override
		protected void after() {
			BackendServer.stop();
		}
	}

	/**
	 * The launcher's MainActivity, then each screen it starts, until the main screen is shown.
	 */
	public static MainActivity startMain() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (int hop = 0; hop < 4; hop++) {
			Activity shown = start(intent);
			if (shown instanceof MainActivity && !shown.isFinishing()) {
				return (MainActivity) shown;
			}
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		throw new AssertionError("The main screen was not reached");
	}

	/**
	 * Starts the activity the intent names (MainActivity without a component), as a device does:
	 * one that finishes in onCreate is not resumed, and one that has finished once its work is run
	 * is destroyed, so its receivers go.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) (intent.getComponent() == null ? MainActivity.class : Class.forName(intent.getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		idle();
		if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		return controller.get();
	}

	/** The next activity the app started, started in turn. */
	public static <T extends FragmentActivity> T next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return start(shadowOf(app).getNextStartedActivity());
	}

	/** Runs the enqueued service work and what the main looper holds. */
	public static void idle() throws Exception {
		ShadowJobIntentService.idle();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the queued work until what the screen shows meets the condition, or 30 s have passed:
	 * for outcomes that wait on the backend stand-in's pushes, which arrive on their own threads.
	 */
	public static void idleUntil(BooleanSupplier condition) throws Exception {
		for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Fails unless the app shows notifications, each on a channel that the app has made. */
	public static void assertShownOnMadeChannels() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		Assert.assertFalse(shown.isEmpty());
		for (Notification notification : shown) {
			Assert.assertNotNull(notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));
		}
	}

	/** Clicks the view of that id in the dialog fragment that holds it. */
	public static void clickInDialog(FragmentActivity activity, int id) throws Exception {
		dialogView(activity, id).performClick();
		idle();
	}

	/** The text of the message the showing dialog fragment holds, or null. */
	public static String dialogMessage(FragmentActivity activity) {
		View message = dialogView(activity, android.R.id.message);
		return message == null ? null : ((TextView) message).getText().toString();
	}

	private static View dialogView(FragmentActivity activity, int id) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().isShowing()
					&& ((DialogFragment) f).getDialog().findViewById(id) != null) {
				return ((DialogFragment) f).getDialog().findViewById(id);
			}
		}
		return null;
	}

	/** The first shown view under root whose text is the given one. */
	public static View withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
