package app.ui.dialog;

import android.content.Context;

import java.util.UUID;

public abstract class InstallationIdProvider {

	// A new random id on every call; SettingsStore.getInstallationId stores the first one.
	public static String getInstallationId(Context context) {
		return UUID.randomUUID().toString();
	}
}
