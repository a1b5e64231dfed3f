package com.melletor.karttaselain;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the device's job scheduler, which Robolectric's keeps but never runs: each
 * JobIntentService.enqueueWork creates the service once the main thread is free, hands the work to
 * onHandleWork on a background thread, as the platform does, and destroys the service afterwards.
 * {@link #idle()} runs the main looper until all enqueued work is done.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService extends ShadowService {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static Future<?> last;
	private static final AtomicInteger posted = new AtomicInteger();

	@Implementation
	protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
		// As on a device, the service is created on the main thread once it is free: the work that a
		// screen's onCreate enqueues answers after the screen has registered its receivers.
		posted.incrementAndGet();
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			posted.decrementAndGet();
			start(component, work);
		});
	}

	private static void start(ComponentName component, Intent work) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends JobIntentService> type = (Class<? extends JobIntentService>) Class.forName(component.getClassName());
			ServiceController<? extends JobIntentService> controller = Robolectric.buildService(type, work).create();
			Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
			handle.setAccessible(true);
			last = worker.submit(() -> {
				try {
					handle.invoke(controller.get(), work);
				} catch (Exception e) {
					e.printStackTrace();
				}
				new android.os.Handler(Looper.getMainLooper()).post(controller::destroy);
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the enqueued work, and the work it enqueues, is done. */
	public static void idle() throws Exception {
		for (int i = 0; i < 200; i++) {
			Future<?> waiting = last;
			if (waiting != null) {
				waiting.get(30, TimeUnit.SECONDS);
			}
			ShadowLooper.idleMainLooper();
			if (waiting == last && (last == null || last.isDone()) && posted.get() == 0) {
				return;
			}
		}
	}
}
