/*
 * Exercises the login form's refusals and its app-version gate under Robolectric, with the backend
 * that the AppDriver.Backend rule sets up for each test. Every submission goes through submit. It
 * fills the fields, taps the button and idles ShadowJobIntentService, so the backend reply is
 * handled before a dialog, a field error or SettingsStore is read. Expected error texts come from
 * BackendResult.getErrorDescription, so the assertions follow the texts the code defines.
 * Submissions within one test share backend state: the first registration is what makes the second
 * one a duplicate.
 */
package com.melletor.karttaselain.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.backend.BackendResult;

import app.core.SettingsStore;
import backend.BackendServer;
import backend.BackendState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The login form's refusals, each shown with the code's error text.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/**
	 * Fills in the form and presses its button; with register the form first switches to sign-up,
	 * where the button asks for the terms to be accepted before the tick on them.
	 */
	public static LoginActivity submit(LoginActivity activity, String email, String password, boolean register) throws Exception {
		((EditText) activity.findViewById(R.id.username)).setText(email);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// Switching to sign-up and pressing once without the tick must show the terms warning;
		// only after the tick does the final press submit.
		if (register) {
			Screens.tap(activity.findViewById(R.id.registerLink));
			Screens.tap(activity.findViewById(R.id.signIn));
			assertTrue(Screens.onScreen(activity.findViewById(R.id.checkBoxEnabledWarning)));
			Screens.tap(activity.findViewById(R.id.checkBox));
		}
		Screens.tap(activity.findViewById(R.id.signIn));
		// Lets the queued login or registration job run so its reply is shown before the caller
		// reads it.
		ShadowJobIntentService.idle();
		return activity;
	}

	/**
	 * Builds a new activity for each call, so every submission starts from an empty form.
	 */
	private static LoginActivity submit(String email, String password, boolean register) throws Exception {
		return submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password, register);
	}

	/**
	 * Returns the text of the dialog tagged dialog_login_failed.
	 */
	private static String shownError(LoginActivity activity) {
		return Screens.shownText(activity, "dialog_login_failed");
	}

	@Test
	public void refusalsShowTheCodesErrorTexts() throws Exception {
		// Registers the account; the same registration again must then fail as DuplicateUser, and
		// a wrong password as EmailOrPasswordInvalid.
		LoginActivity first = submit("hiker@example.com", "secret123", true);
		assertEquals(BackendResult.DuplicateUser.getErrorDescription(first),
				shownError(submit("hiker@example.com", "secret123", true)));
		assertEquals(BackendResult.EmailOrPasswordInvalid.getErrorDescription(first),
				shownError(submit("hiker@example.com", "wrong", false)));

		// A password of one space is expected to be stopped on the form with cant_be_empty on the
		// field.
		LoginActivity empty = submit("hiker@example.com", " ", false);
		Screens.tap(empty.findViewById(R.id.forgotPasswordLink));
		// The forgot-password link must start an intent whose data is the URL from the string
		// resource.
		assertEquals(empty.getString(R.string.login_forgot_password_url), Screens.nextStarted().getDataString());
		assertEquals(first.getString(R.string.cant_be_empty), ((EditText) empty.findViewById(R.id.password)).getError().toString());

		// With the server stopped, the next login can only end in NetworkError.
		BackendServer.stop();
		assertEquals(BackendResult.NetworkError.getErrorDescription(first),
				shownError(submit("hiker@example.com", "secret123", false)));
	}

	@Test
	public void aTooOldAppClosesTheFormAndAsksForTheUpdate() throws Exception {
		// No app version reaches Integer.MAX_VALUE, so the backend's minimum always counts as
		// newer.
		BackendState.minimumAppVersion = Integer.MAX_VALUE;
		assertTrue(submit("hiker@example.com", "secret123", false).isFinishing());
		assertTrue(SettingsStore.isAppConfigurationUpdateRequired(Screens.app()));

		// A new form reads the stored update flag and shows dialog_update_required; its positive
		// button must start a view intent and finish the form.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.press(again, "dialog_update_required", android.app.AlertDialog.BUTTON_POSITIVE);
		Intent store = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(again.isFinishing());
	}
}
