package com.melletor.karttaselain;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new Application with empty files and preferences, but the app's classes stay
 * loaded for the whole run: the singletons that hold an earlier test's preferences, databases or
 * broadcast receivers are forgotten before each test, as on a freshly started process. Registered in
 * META-INF/services for Robolectric.
 */
public class ForgetAppStatics implements TestEnvironmentLifecyclePlugin {

	private static final String[][] FIELDS = {
			{"app.core.SettingsStore", "preferences"},
			{"app.core.SettingsStore", "selectedMapLayer"},
			{"app.core.SettingsStore", "featureTypeIdsCache"},
			{"app.core.SettingsStore", "mapLayerListCache"},
			{"app.map.MapPreferences", "preferences"},
			{"app.sync.SyncDatabase", "instance"},
			{"app.features.FeatureDatabase", "instance"},
			{"app.offlinemap.OfflineMapStore", "instance"},
			{"legacydb.LegacyDatabase", "instance"},
			{"app.core.SettingsBroadcaster", "instance"},
			{"app.broadcast.LocalBroadcast", "instance"},
			{"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
			{"routes.RouteSession", "instance"},
			{"routes.RouteRecorder", "instance"},
			{"routes.TrackerRouteRecorder", "instance"},
			{"com.melletor.karttaselain.ui.main.Tutorials", "currentTutorial"},
			{"com.melletor.karttaselain.ui.main.MainActivity", "pendingIntent"},
	};

	@Override
	public void onSetupApplicationState() {
		for (String[] field : FIELDS) {
			try {
				ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
