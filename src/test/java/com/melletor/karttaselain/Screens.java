package com.melletor.karttaselain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselain.ui.main.MainActivity;

import app.core.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Reaches the screens as a user does: from the start to the menu tab, its rows and dialogs. */
public final class Screens {

	private Screens() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The first start: MainActivity stores the app's version and, with no settings synced yet,
	 * hands over to InitialDownloadPendingActivity, which syncs them and starts MainActivity again.
	 */
	public static Intent firstStart() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		AppDriver.start(nextStarted());
		return nextStarted();
	}

	/** The main screen after the first start's settings sync, on its menu tab. */
	public static MainActivity openMenu() throws Exception {
		MainActivity main = AppDriver.startMain();
		main.findViewById(R.id.main_activity_menu).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Taps the menu row of that title and returns the screen it starts, created and resumed. */
	public static <T extends Activity> T tapMenu(MainActivity main, int title) throws Exception {
		ListView list = main.findViewById(R.id.drawerList);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals(main.getString(title))) {
				list.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		return AppDriver.start(nextStarted());
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Presses a button of the dialog fragment shown under that tag. */
	public static void press(FragmentActivity activity, String tag, int button) throws Exception {
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		ShadowJobIntentService.idle();
	}

	/** Presses the button of the dialog fragment shown under that tag that reads that label. */
	public static void press(FragmentActivity activity, String tag, String label) throws Exception {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			Button shown = dialog.getButton(button);
			if (shown != null && shown.isShown() && label.equals(shown.getText().toString())) {
				press(activity, tag, button);
				return;
			}
		}
		throw new AssertionError("No button reads " + label);
	}

	/**
	 * Whether the view, scrolled into sight as a user would, is shown whole in its window. The
	 * window is laid out as its next frame would be, without running the work that waits in the
	 * main looper.
	 */
	public static boolean onScreen(View view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Rect shown = new Rect();
		return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(shown)
				&& shown.height() == view.getHeight() && shown.bottom <= view.getRootView().getHeight();
	}

	/** Taps the view as a user does, once it is on screen. */
	public static void tap(View view) {
		assertTrue(view + " is not on screen", onScreen(view));
		view.performClick();
	}

	/** The message of the dialog fragment shown under that tag. */
	public static String shownText(FragmentActivity activity, String tag) {
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Signs up through the login form (unless email is null); then, as only a test may, confirms
	 * the e-mail and sets a valid subscription, the gates in front of groups and trackers.
	 */
	public static void signUpBehindTheGates(String email) throws Exception {
		if (email != null) {
			LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, "secret123", true);
		}
		SettingsStore.setEmailConfirmed(app(), true);
		long expiry = System.currentTimeMillis() / 1000 + 3600;
		SettingsStore.updateCoreSettings(app(), "[{\"key\":\"subscription_status\",\"stringValue\":\"valid\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expiry + "\"}]");
	}

	/** The latest plain dialog, its first text field filled in, confirmed with its positive button. */
	public static void confirmDialog(String... texts) throws Exception {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] fields = {R.id.input_field, R.id.input_first, R.id.input_second};
		for (int i = 0; i < texts.length; i++) {
			((EditText) dialog.findViewById(fields[i + (texts.length > 1 ? 1 : 0)])).setText(texts[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowJobIntentService.idle();
	}
}
