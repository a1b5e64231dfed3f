/*
 * Drives sign-up, logout, login, resend and profile deletion through the menu tab and the account
 * screen, then checks the results in SettingsStore, SyncDatabase and, through LoginTask, the
 * backend itself. A place inserted before logout shows which logout dialog ran: the one tagged to
 * retain user data while the e-mail is unconfirmed, and the plain one after setEmailConfirmed.
 * Dialogs are found by their fragment tags, so these strings must match the app's.
 */
package com.melletor.karttaselain.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ui.main.LoginActivity;
import com.melletor.karttaselain.ui.main.LoginActivityTest;
import com.melletor.karttaselain.ui.main.MainActivity;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.LoginTask;

import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing up, out and in again from the menu tab, and the account screen;
 * the logout of a confirmed account wipes the local places, an unconfirmed one's keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void registersLogsOutAndLogsInAgainFromTheMenu() throws Exception {
		MainActivity main = Screens.openMenu();
		// Before any login the account row opens the login form; true makes submit sign up, and an
		// accepted form finishes the login screen.
		assertTrue(LoginActivityTest.submit(Screens.tapMenu(main, R.string.account), "hiker@example.com", "secret123", true).isFinishing());

		String place = place();
		// Once signed in, the same menu row opens AccountActivity instead, so the cast picks the
		// screen that tapMenu returns.
		AccountActivity account = (AccountActivity) Screens.tapMenu(main, R.string.account);
		assertEquals("hiker@example.com", ((TextView) account.findViewById(R.id.email)).getText().toString());
		Screens.tap(account.findViewById(R.id.btn_logout));
		// A plain sign-up leaves the e-mail unconfirmed, so logout asks through the dialog that
		// retains user data.
		Screens.press(account, "dialog_confirm_logout_retain_user_data", AlertDialog.BUTTON_POSITIVE);
		assertTrue(account.isFinishing());
		assertFalse(SettingsStore.hasAuthToken(account));
		// The place inserted before logout must still be in the local database.
		assertNotNull(SyncDatabase.getInstance(account).getAnnotation(place, false));

		// false makes submit log in to the existing account rather than register it again.
		assertTrue(LoginActivityTest.submit(Screens.tapMenu(main, R.string.account), "hiker@example.com", "secret123", false).isFinishing());
		assertEquals("hiker@example.com", SettingsStore.getEmail(main));
	}

	/** A place stored in the local database; its id. */
	private static String place() {
		// Only the name, type and location are set; the id returned is whatever the annotation
		// holds after the insert.
		Annotation place = new Annotation();
		place.name = "Camp";
		place.type = "place";
		place.location = new LatLng(60.2, 24.9);
		SyncDatabase.getInstance(Screens.app()).insertAnnotation(place);
		return place.id;
	}

	@Test
	public void aConfirmedAccountsLogoutWipesTheLocalDatabase() throws Exception {
		MainActivity main = Screens.openMenu();
		LoginActivityTest.submit(Screens.tapMenu(main, R.string.account), "hiker@example.com", "secret123", true);
		// With the e-mail confirmed, the account screen hides the resend button and logout asks
		// through the plain dialog instead.
		SettingsStore.setEmailConfirmed(main, true);
		String place = place();

		AccountActivity account = (AccountActivity) Screens.tapMenu(main, R.string.account);
		assertFalse(account.findViewById(R.id.btn_resend).isShown());
		Screens.tap(account.findViewById(R.id.btn_logout));
		Screens.press(account, "dialog_confirm_logout", AlertDialog.BUTTON_POSITIVE);
		assertTrue(account.isFinishing());
		assertNull(SyncDatabase.getInstance(account).getAnnotation(place, false));
	}

	@Test
	public void resendsTheConfirmationAndDeletesTheProfile() throws Exception {
		// The sign-up and the account screen are built directly here, without the main screen or
		// its menu.
		LoginActivityTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), "hiker@example.com", "secret123", true);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

		Screens.tap(account.findViewById(R.id.btn_resend));
		// Resend opens a further screen, reached through AppDriver.next, whose dialog under this
		// tag has a button that reads Send.
		Screens.press(AppDriver.next(), "tag_resend_dialog", "Send");
		// The result arrives as another started screen carrying the dialog's tag in its extra_tag
		// extra.
		assertEquals("dialog_new_email_confirmation", Screens.nextStarted().getStringExtra("extra_tag"));

		Screens.tap(account.findViewById(R.id.btn_delete_proile));
		Screens.press(account, "dialog_confirm_delete_account", AlertDialog.BUTTON_POSITIVE);
		assertEquals("dialog_deleted_account", Screens.nextStarted().getStringExtra("extra_tag"));
		assertTrue(account.isFinishing());
		// Once the profile is deleted, the same credentials no longer log in, checked straight
		// against the backend.
		assertEquals(BackendResult.EmailOrPasswordInvalid, new LoginTask("hiker@example.com", "secret123").perform(account));
	}
}
