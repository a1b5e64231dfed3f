package com.melletor.karttaselain;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs each test on a fresh install, as a new app process on a device would start: before the
 * test's Application is made, the app's singletons that an earlier test in the same sandbox left
 * (settings and their broadcaster, sync database, the broadcast bus with that test's receivers, route session and
 * recorder) are dropped, so the new Application makes its own.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static final String[][] SINGLETONS = {
			{"app.core.SettingsStore", "preferences"},
			{"app.core.SettingsBroadcaster", "instance"},
			{"app.broadcast.LocalBroadcast", "instance"},
			{"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
			{"app.sync.SyncDatabase", "instance"},
			{"routes.RouteSession", "instance"},
			{"routes.RouteRecorder", "instance"},
	};

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	private ClassLoader loader;

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		loader = sandbox.getRobolectricClassLoader();
		dropSingletons();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	/** Tests run after this one, by other runners too, find no singleton of this test either. */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		super.afterTest(method, bootstrappedMethod);
		try {
			dropSingletons();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void dropSingletons() throws ReflectiveOperationException {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0], true, loader).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
