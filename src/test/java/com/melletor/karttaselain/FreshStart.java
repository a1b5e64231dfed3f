package com.melletor.karttaselain;

import backend.BackendServer;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Each test as a fresh start of the app: the backend stand-in serves with fresh state, and the
 * app's process-wide caches, which would still hold the previous test's application and
 * preferences, are emptied as in a new process.
 */
public class FreshStart extends ExternalResource {

	private static final String[][] CACHES = {
			{"app.core.SettingsStore", "preferences", "selectedMapLayer", "featureTypeIdsCache", "mapLayerListCache"},
			{"app.map.MapPreferences", "preferences"},
			{"app.broadcast.LocalBroadcast", "instance"},
			{"app.core.SettingsBroadcaster", "instance"},
			{"app.sync.SyncDatabase", "instance"},
			{"app.offlinemap.OfflineMapStore", "instance"},
			{"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
	};

	@Override
	protected void before() throws Throwable {
		for (String[] cache : CACHES) {
			for (int i = 1; i < cache.length; i++) {
				Field field = Class.forName(cache[0]).getDeclaredField(cache[i]);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		BackendServer.start();
	}

	@Override
	protected void after() {
		BackendServer.stop();
	}
}
