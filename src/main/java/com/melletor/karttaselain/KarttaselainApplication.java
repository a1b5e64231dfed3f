/*
 * Application object that gives SyncHelper its settings, the sync database and a protobuf decoder,
 * and tracks the current activity through lifecycle callbacks. The sync URL, device identifier and
 * account token are read from string resources. onCreate starts Mapbox, Intercom and network
 * observation, then registers itself as SyncHelper's data provider and as its own activity
 * lifecycle listener. Both static weak references are set together when an activity starts.
 * startedActivity is cleared when that activity stops, but activeActivity only when it is
 * destroyed, so getActivity can return an activity that is stopped but not yet destroyed.
 */
package com.melletor.karttaselain;

import app.base.BaseApplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.sync.SyncDatabase;

import app.ui.dialog.NetworkUtils;

import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf;
import com.melletor.karttaselaincore.sync.SyncHelper;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.mapbox.mapboxsdk.Mapbox;

import io.intercom.android.sdk.Intercom;

import java.lang.ref.WeakReference;

import jsqlite.Database;

public class KarttaselainApplication extends BaseApplication implements SyncHelper.SyncDataProvider, Application.ActivityLifecycleCallbacks {
	/**
	 * Replaced on every activity start and cleared only when that same activity stops, so an older
	 * activity stopping after a newer one started leaves it set.
	 */
	public static WeakReference startedActivity;

	public static WeakReference activeActivity;

	public static Activity getActivity() {
		return activeActivity != null ? (Activity) activeActivity.get() : null;
	}

	/**
	 * Checks only that the reference exists; its referent may already have been collected.
	 */
	public static boolean isActivityStarted() {
		return startedActivity != null;
	}

	@Override
	public String getAccountToken() {
		return getString(R.string.karttaselain_intercom_account_token);
	}

	@Override
	public Database getDatabase() {
		return SyncDatabase.getInstance(this).getDatabase();
	}

	@Override
	public String getSyncUrl() {
		return getString(R.string.karttaselain_sync_url);
	}

	@Override
	public String getDeviceIdentifier() {
		return getString(R.string.karttaselain_device_id);
	}

	@Override
	public Object decodeBytes(byte[] bytes) {
		// Invalid bytes print a stack trace and yield null, so callers must handle a null result.
		try {
			return SyncDataProtobuf.SyncData.parseFrom(bytes);
		} catch (InvalidProtocolBufferNanoException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The identity check means that destroying an older activity does not clear the reference
		// to a newer one.
		if (activeActivity != null && activeActivity.get() == activity) {
			activeActivity = null;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivity = new WeakReference(activity);
		activeActivity = new WeakReference(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (startedActivity != null && startedActivity.get() == activity) {
			startedActivity = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Mapbox.getInstance(getApplicationContext());

		Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
		Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
		NetworkUtils.startObserving(this);
		SyncHelper.setDataProvider(this);
		// Without this registration the lifecycle methods are never called, the static references
		// stay null and getActivity always returns null.
		registerActivityLifecycleCallbacks(this);
	}
}
