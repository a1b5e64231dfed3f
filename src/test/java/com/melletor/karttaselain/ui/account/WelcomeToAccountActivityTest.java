/*
 * Opens the menu's Contact us row, checks that the notifications request title is on screen, taps
 * the button that asks for the permission, and answers the recorded request with a denial.
 */
package com.melletor.karttaselain.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.melletor.karttaselain.AppDriver;
import com.melletor.karttaselain.R;
import com.melletor.karttaselain.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import permission.NotificationPermissionStore;

/**
 * The menu's Contact us, while notifications are not allowed, opens the screen that
 * asks for them; a refusal is remembered and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeToAccountActivityTest {

	@Rule
	public final AppDriver.Backend backend = new AppDriver.Backend();

	@Test
	public void contactUsAsksForNotifications() throws Exception {
		WelcomeToAccountActivity welcome = Screens.tapMenu(Screens.openMenu(), R.string.contact_us);
		// The title must be shown whole within the window, not merely present in the view tree.
		assertTrue(Screens.onScreen(AppDriver.withText(welcome.getWindow().getDecorView(), welcome.getString(R.string.need_user_title))));

		Screens.tap(welcome.findViewById(R.id.next_and_location_permission));
		// Robolectric only records the request; the test reads its first permission and replies as
		// the platform would after a refusal.
		ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
		welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// The refusal is remembered in NotificationPermissionStore, and the screen then finishes.
		assertTrue(NotificationPermissionStore.wasShown(welcome));
		assertTrue(welcome.isFinishing());
	}
}
