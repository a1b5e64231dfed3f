/*
 * Runs sync passes end to end against a local backend server and push broker. Each test registers
 * one account first; install wipes the local preferences and database, restores the subscription
 * and logs in, so a second install sees only what the server holds. settle drains the job queue
 * that sync passes run on. The tests cover upload and download through the journal, deletion, a
 * push message starting a sync, the retry after a network failure, the subscription gate, and how
 * parseSyncData merges incoming rows with local ones.
 */
package com.melletor.karttaselaincore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.protobuf.nano.MessageNano;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselain.ShadowJobIntentService;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.LoginTask;
import com.melletor.karttaselaincore.backend.RegisterTask;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf;
import com.melletor.karttaselaincore.map.MapSessionManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;
import app.sync.Annotation;
import app.sync.SyncDatabase;
import backend.BackendServer;
import backend.BackendState;
import push.mqtt.MqttPushHelper;

/**
 * Sync passes against the backend stand-in and its push broker (Debian's mosquitto). The e-mail
 * confirmation and the subscription that full sync and uploads need are set by the test; an
 * install is simulated by clearing the preferences and resetting the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

	/**
	 * The single application context that every store, database and task call here shares.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		BackendServer.start();
		// Every test registers the same account, which install later logs into.
		assertEquals(BackendResult.Success, new RegisterTask("hiker@example.com", "secret123").perform(context));
	}

	@After
	public void stop() {
		// JUnit runs this even after a failed test, so the next test's start never finds the
		// server or push client still running.
		MqttPushHelper.stop();
		BackendServer.stop();
	}

	/** Runs the enqueued sync passes and those that push messages start meanwhile. */
	private static void settle() throws Exception {
		// Three rounds of idling with 300 ms pauses, about 0.9 s in all, give push messages from
		// the broker's thread time to enqueue further passes; the last idle runs any enqueued
		// during the final pause.
		for (int i = 0; i < 3; i++) {
			ShadowJobIntentService.idle();
			Thread.sleep(300);
		}
		ShadowJobIntentService.idle();
	}

	/** A fresh install: the settings sync of the start, then the login of the user. */
	private String install() throws Exception {
		// Clearing both leaves no local trace of earlier passes, while the server keeps the
		// account's rows.
		SettingsStore.getPreferences(context).edit().clear().commit();
		SyncDatabase.getInstance(context).resetDatabase(context);
		subscription("fixed_valid");
		SyncHelper.requestSettingsSync(context);
		settle();
		LoginTask login = new LoginTask("hiker@example.com", "secret123");
		assertEquals(BackendResult.Success, login.perform(context));
		// Stores the new user id and token, so the passes that settle then runs are made as this
		// user.
		MapSessionManager.applySettings(context, login.getLoginResponse().user_id, login.getLoginResponse().auth_token,
				"hiker@example.com", true);
		settle();
		// Tests pass this id to BackendState to read the server's rows for the account.
		return login.getLoginResponse().user_id;
	}

	private void subscription(String status) {
		// Writes one key/value entry; for "invalid" the JSON is
		// [{"key":"subscription_status","stringValue":"invalid"}].
		SettingsStore.updateCoreSettings(context, "[{\"key\":\"subscription_status\",\"stringValue\":\"" + status + "\"}]");
	}

	private static Annotation place(String name) {
		Annotation place = new Annotation();
		place.name = name;
		place.type = "place";
		place.location = new LatLng(60.2, 24.9);
		return place;
	}

	/** A place created and synced. */
	private Annotation syncedPlace(String name) throws Exception {
		Annotation place = place(name);
		// No explicit sync call follows, yet the server holds the row afterwards, so inserting
		// plus the settle below is enough to upload it.
		SyncDatabase.getInstance(context).insertAnnotation(place);
		settle();
		return place;
	}

	private List<Intent> receive(String action) {
		List<Intent> received = new ArrayList<>();
		// The list is returned empty and fills in as broadcasts arrive, so callers read it only
		// after idling.
		LocalBroadcast.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	@Test
	public void aPlaceCreatedOnOneInstallReachesAnotherAndSoDoesItsDeletion() throws Exception {
		String userId = install();
		Annotation place = syncedPlace("Hut");
		assertTrue(BackendState.syncRows(userId, "annotations").containsKey(place.id));

		MqttPushHelper.stop();
		// The second install wipes the local database, so the place read next can only have come
		// down from the server.
		install();
		SyncDatabase db = SyncDatabase.getInstance(context);
		Annotation received = db.getAnnotation(place.id, true);
		assertEquals("Hut", received.name);
		assertEquals(60.2, received.location.getLatitude(), 1e-6);

		// A synced row is only marked deleted, uploaded, and removed by the journal that follows.
		db.deleteAnnotation(place.id);
		settle();
		JsonObject entry = BackendState.syncRows(userId, "annotations").get(place.id);
		assertTrue(entry.get("deleted").getAsBoolean());
		assertNull(db.getAnnotation(place.id, false));
		assertTrue(SyncHelper.hasNoUnsyncedChanges());
	}

	@Test
	public void aPushMessageOnTheBrokerStartsASync() throws Exception {
		String userId = install();
		List<Intent> synced = receive("broadcast_sync_succeeded");
		// The broker that the settings named.
		MqttClient client = new MqttClient(SettingsStore.getPreferences(context).getString("mqtt_broker_url", null), MqttClient.generateClientId(), null);
		client.connect();
		// The app's client subscribes in the background, so the message is sent until it is seen.
		for (int i = 0; i < 20 && synced.isEmpty(); i++) {
			// Up to 20 attempts 500 ms apart, about 10 s, each published with QoS 1 and not
			// retained.
			client.publish("kscore/u/" + userId, "{\"type\":\"kscore.journal_update\"}".getBytes(StandardCharsets.UTF_8), 1, false);
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			ShadowJobIntentService.idle();
		}
		client.disconnect();
		assertFalse(synced.isEmpty());
		// A push message starts a journal sync, not a settings one.
		assertEquals("journal", synced.get(0).getStringExtra("broadcast_sync_type"));
	}

	@Test
	public void aSyncFailedForTheNetworkIsRetriedByTheRetryJob() throws Exception {
		// With the server down before the request, the pass fails with a network error, the case
		// the retry job handles.
		BackendServer.stop();
		List<Intent> failed = receive("broadcast_sync_failed");
		List<Intent> synced = receive("broadcast_settings_sync_succeeded");
		SyncHelper.requestSettingsSync(context);
		ShadowJobIntentService.idle();
		assertEquals(BackendResult.NetworkError, SyncHelper.getLastFailure());
		// A single failed pass sends exactly one failure broadcast.
		assertEquals(1, failed.size());

		BackendServer.start();
		// Thirty simulated seconds on the main looper let the scheduled retry start its service.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Application app = RuntimeEnvironment.getApplication();
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(SyncRetryJobService.class.getName(), retry.getComponent().getClassName());
		// Robolectric only records the started service, so the test builds and starts it itself.
		Robolectric.buildService(SyncRetryJobService.class, retry).create().startCommand(0, 1);
		ShadowJobIntentService.idle();
		assertEquals(1, synced.size());
	}

	@Test
	public void withoutASubscriptionOnlyDeletionsAreUploaded() throws Exception {
		String userId = install();
		Annotation deleted = syncedPlace("Deleted");
		SyncDatabase db = SyncDatabase.getInstance(context);

		// The status changes after the first place is already on the server, so its deletion is
		// the only change allowed up.
		subscription("invalid");
		Annotation kept = place("Kept");
		db.insertAnnotation(kept);
		db.deleteAnnotation(deleted.id);
		settle();
		Map<String, JsonObject> rows = BackendState.syncRows(userId, "annotations");
		assertTrue(rows.get(deleted.id).get("deleted").getAsBoolean());
		assertFalse(rows.containsKey(kept.id));
		// The new place stays local and unchanged although it was not uploaded.
		assertEquals("Kept", db.getAnnotation(kept.id, false).name);
	}

	/** The local version wins while its upload awaits the server; once confirmed, the server's. */
	@Test
	public void aJournalKeepsARowWhoseUploadIsPendingAndReplacesAConfirmedOne() throws Exception {
		SyncDatabase db = SyncDatabase.getInstance(context);
		Annotation sending = place("Sending");
		Annotation confirmed = place("Confirmed");
		db.insertAnnotationRow(sending, false);
		db.insertAnnotationRow(confirmed, false);
		for (Annotation row : new Annotation[] {sending, confirmed}) {
			// sync_status is set straight in the table: "upload" for the row still awaiting the
			// server, "download" for the one already confirmed.
			jsqlite.Stmt stmt = SyncHelper.getDatabase().prepare("UPDATE annotations SET sync_status = ? WHERE id = ?");
			stmt.bind(1, row == sending ? "upload" : "download");
			stmt.bind(2, row.id);
			stmt.step();
			stmt.close();
		}
		SyncDataProtobuf.SyncData journal = new SyncDataProtobuf.SyncData();
		journal.annotations = new SyncDataProtobuf.SyncData.Annotation[] {journalRow(sending.id), journalRow(confirmed.id)};
		// Each journal row carries the name "Theirs", so the names read back show which side won.
		SyncDownloader.parseSyncData(context, MessageNano.toByteArray(journal));
		assertEquals("Sending", db.getAnnotation(sending.id, false).name);
		assertEquals("Theirs", db.getAnnotation(confirmed.id, false).name);
	}

	@Test
	public void aMalformedJournalRowIsSkippedAndTheRowsAfterItAreStored() throws Exception {
		SyncDataProtobuf.SyncData.Annotation malformed = journalRow("malformed");
		malformed.syncMethod = "append";
		// A text that is not a list where an append expects one makes this row unreadable.
		malformed.geometryPointProperties = "not a list";
		SyncDataProtobuf.SyncData journal = new SyncDataProtobuf.SyncData();
		journal.annotations = new SyncDataProtobuf.SyncData.Annotation[] {malformed, journalRow("after")};
		SyncDownloader.parseSyncData(context, MessageNano.toByteArray(journal));
		// The row after the malformed one is still stored.
		assertEquals("Theirs", SyncDatabase.getInstance(context).getAnnotation("after", false).name);
	}

	private static SyncDataProtobuf.SyncData.Annotation journalRow(String id) {
		SyncDataProtobuf.SyncData.Annotation row = new SyncDataProtobuf.SyncData.Annotation();
		row.id = id;
		row.name = "Theirs";
		row.type = "place";
		// Both timestamps are "1" and the method is replace, so each row replaces the local one
		// unless a pending upload keeps it.
		row.createdTimestamp = "1";
		row.modifiedTimestamp = "1";
		row.syncMethod = "replace";
		return row;
	}
}
