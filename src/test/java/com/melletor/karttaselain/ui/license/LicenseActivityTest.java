/*
 * Drives the licence screen under Robolectric, with the backend that the AppDriver.Backend rule
 * sets up for each test. It checks that activation codes and plan purchases are refused, and that
 * a coupon link fills in a known coupon's offer. Each test builds or reaches LicenseActivity and
 * acts through Screens helpers. It then runs ShadowJobIntentService.idle() so queued background
 * jobs finish before the screen or SettingsStore is read. The coupon test polls with
 * AppDriver.idleUntil, because the coupon text only settles after the screen re-renders.
 */
package com.melletor.karttaselain.ui.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;
import com.melletor.karttaselain.ShadowJobIntentService;

import app.core.SettingsStore;
import app.ui.dialog.DialogUtils;
import backend.BackendState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The licence side stays in force; no code or purchase is ever accepted. A coupon
 * link opens the licence screen, which tells a known coupon's offer.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

	/**
	 * JUnit applies this rule around each test, so every test in the class runs with its backend
	 * in place.
	 */
	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	/**
	 * Types the code into the activation field, taps activate, lets the background job finish,
	 * then returns the text of the dialog the code is expected to end in.
	 */
	private static String activate(LicenseActivity license, String code) throws Exception {
		((EditText) license.findViewById(R.id.activate_code_text)).setText(code);
		Screens.tap(license.findViewById(R.id.activate_button));
		ShadowJobIntentService.idle();
		// The length picks the dialog tag: "abc" (3 characters) is expected to be refused at once
		// in dialog_purchace_failed, and "abcd-1234" (9) goes through dialog_activating_code.
		return Screens.shownText(license, code.length() < 6 ? "dialog_purchace_failed" : "dialog_activating_code");
	}

	@Test
	public void showsNoSubscriptionAndRefusesAnActivationCode() throws Exception {
		Screens.firstStart();
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		// Idling first lets the licence status load, so the subscription text read below is the
		// settled one.
		ShadowJobIntentService.idle();
		assertEquals(license.getString(R.string.license_no_license), ((TextView) license.findViewById(R.id.subscription_type_text)).getText().toString());
		assertTrue(Screens.onScreen(license.findViewById(R.id.subscription_type_text)));

		assertEquals(license.getString(R.string.activate_code_too_short), activate(license, "abc"));
		assertEquals(license.getString(R.string.subscription_status_invalid), activate(license, "abcd-1234"));
		// Neither refused code may leave a valid subscription in SettingsStore.
		assertFalse(SettingsStore.isSubscriptionValid(license));

		// A subscription, as only a test may set one, shows its expiry.
		Screens.signUpBehindTheGates(null);
		// A fresh activity is built because the first one rendered before the subscription was
		// set.
		LicenseActivity subscribed = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		assertTrue(Screens.onScreen(subscribed.findViewById(R.id.subscription_expiry_text)));
		assertTrue(Screens.onScreen(((ViewGroup) subscribed.findViewById(R.id.plan_buttons_layout)).getChildAt(0)));
	}

	/** The licence screen that a coupon link opens, as a browser hands the link to the app. */
	private static LicenseActivity followCouponLink(String code) throws Exception {
		// A view intent on the app's coupon_code URI, started through AppDriver; AppDriver.next()
		// returns the licence screen that it opened.
		AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("karttaselain://coupon_code/" + code)));
		LicenseActivity license = AppDriver.next();
		// A later re-render asks for the coupon again.
		ShadowJobIntentService.idle();
		return license;
	}

	@Test
	public void aCouponLinkOpensTheLicenceScreenWithTheCoupon() throws Exception {
		AppDriver.startMain();
		// An unknown code is dropped and the plans are offered as without one.
		LicenseActivity license = followCouponLink("UNKNOWN1");
		// The unknown code is only cleared after the backend lookup, so the test polls until
		// SettingsStore no longer holds it.
		AppDriver.idleUntil(() -> SettingsStore.getCouponCode(license) == null);
		assertNull(SettingsStore.getCouponCode(license));
		assertFalse(license.findViewById(R.id.coupon_result_text).isShown() || license.findViewById(R.id.coupon_code_text).isShown());
		assertTrue(Screens.onScreen(license.findViewById(R.id.plan_buttons_layout)));

		// The coupon goes into the backend state before the link is followed, so the lookup finds
		// its offer text and expiry millis.
		BackendState.coupons.put("SPRING24", new BackendState.Coupon("30 % off", 1893456000000L));
		LicenseActivity known = followCouponLink("SPRING24");
		// The expected text uses the same resource, the offer and DialogUtils.formatDateTime of
		// the same expiry millis, so it matches only when the backend's values reach the screen.
		String offer = known.getString(R.string.dialog_coupon_code_success_text, "30 % off", DialogUtils.formatDateTime(new Date(1893456000000L), false));
		// Each settings sync re-renders the screen and asks for the coupon again.
		AppDriver.idleUntil(() -> offer.equals(((TextView) known.findViewById(R.id.coupon_result_text)).getText().toString()));
		assertEquals(offer, ((TextView) known.findViewById(R.id.coupon_result_text)).getText().toString());
		assertTrue(Screens.onScreen(known.findViewById(R.id.coupon_result_text)));
	}

	@Test
	public void aPurchaseIsNeverPaid() throws Exception {
		Screens.firstStart();
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		ShadowJobIntentService.idle();
		ViewGroup plans = license.findViewById(R.id.plan_buttons_layout);
		// Tapping the first plan starts a purchase attempt as a background job, which the idle
		// below runs to its end.
		Screens.tap(plans.getChildAt(0));
		ShadowJobIntentService.idle();

		// The refusal arrives as a started activity that carries its message in the dialog_text
		// extra, not as a dialog on this screen.
		Intent failed = Screens.nextStarted();
		assertEquals(license.getString(R.string.error_purchase_not_available), failed.getStringExtra("dialog_text"));
		assertFalse(SettingsStore.isSubscriptionValid(license));
	}
}
