package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The subscription validity that gates the paid features, as the cloud settings set it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	private static String settings(String status, long expirySeconds) {
		return "[{\"key\":\"subscription_status\",\"stringValue\":\"" + status + "\"},"
				+ "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + expirySeconds + "\"}]";
	}

	@Test
	public void subscriptionIsValidOnlyUntilItsExpiryUnlessFixed() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis() / 1000;

		SettingsStore.updateCoreSettings(context, settings("valid", now + 3600));
		assertTrue(SettingsStore.isSubscriptionValid(context));

		// Expiring while valid raises the pending notice of the ended subscription.
		SettingsStore.updateCoreSettings(context, settings("valid", now - 3600));
		assertFalse(SettingsStore.isSubscriptionValid(context));
		assertTrue(SettingsStore.isSubscriptionExpirationNotifyPending(context));

		SettingsStore.updateCoreSettings(context, settings("fixed_valid", now - 3600));
		assertTrue(SettingsStore.isSubscriptionValid(context));

		SettingsStore.updateCoreSettings(context, settings("invalid", now + 3600));
		assertFalse(SettingsStore.isSubscriptionValid(context));
	}

	/** A cloud false turns off a setting that was never stored and reads true by default. */
	@Test
	public void cloudFalseTurnsOffADefaultOnSetting() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(SettingsStore.isFullSyncEnabled(context));
		SettingsStore.updateCoreSettings(context, "[{\"key\":\"full_sync_enabled\",\"boolValue\":false}]");
		assertFalse(SettingsStore.isFullSyncEnabled(context));
	}
}
