/*
 * Sends the sync POST to the backend and records what the server answers. perform builds form
 * parameters from push-notification settings and, for full syncs, the last journal timestamp per
 * group, then reads response headers for server time, sync type, subscription status and a journal
 * download id, and keeps the raw body. Callers read these results through the getters after
 * perform returns Success.
 */
package com.melletor.karttaselaincore.sync;

import android.content.ContentValues;
import android.content.Context;

import subscription.SubscriptionStatus;
import app.core.SettingsStore;
import app.notification.TopicSubscriber;
import app.sync.SyncDatabase;
import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.map.MapSessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends BackendRequest {
	private boolean settingsOnly;
	/**
	 * Raw response body, read in full before perform returns Success.
	 */
	private byte[] responseBody;
	private String syncType;
	/**
	 * Set only when the sync type header is "journal".
	 */
	private String downloadId;

	public String getToken() {
		return token;
	}

	private String token;

	public byte[] getResponseBody() {
		return responseBody;
	}

	public SubscriptionStatus getSubscriptionStatus() {
		return subscriptionStatus;
	}

	private SubscriptionStatus subscriptionStatus;

	public String getDownloadId() {
		return downloadId;
	}

	public String getSyncType() {
		return syncType;
	}

	public SyncRequest(boolean settingsOnly) {
		this.settingsOnly = settingsOnly;
	}

	/**
	 * Used with an explicit subscription token; such requests always ask for settings only.
	 */
	public SyncRequest(String token) {
		this.token = token;
		this.settingsOnly = true;
	}

	/**
	 * Reads the stream to its end into memory in 1 KB chunks; the stream is not closed here.
	 */
	public byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int i = 0;
		byte[] b = new byte[1024];

		while ((i = is.read(b)) != -1)
		{
			bo.write(b, 0, i);
		}
		return bo.toByteArray();
	}

	@Override
	public BackendResult perform(Context context) {
		HttpURLConnection urlConnection = null;
		try {
			String appId = SyncHelper.getSyncEndpoint(context, settingsOnly);
			// A token given to the constructor takes precedence over the one stored in settings.
			String token = this.token == null ? SettingsStore.getEnteredSubscriptionToken(context) : this.token;
			urlConnection = getHttpUrlConnection(context, appId, true, token, MapSessionManager.getMarkers());
			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setReadTimeout(CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (SettingsStore.getAuthToken(context) != null) {
				urlConnection.setRequestProperty("Authorization", "Token " + SettingsStore.getAuthToken(context));
			}

			urlConnection.connect();
			ContentValues params = new ContentValues();
			if (SettingsStore.getFirebaseRegistrationToken(context) != null) {
				params.put("firebase_registration_token", SettingsStore.getFirebaseRegistrationToken(context));
			}
			params.put("push_notifications_allowed", TopicSubscriber.isChannelEnabled(context) ? "1" : "0");
			params.put("current_topics_push_enabled", SettingsStore.isPushCurrentTopicsEnabled(context) ? "1" : "0");
			params.put("benefits_and_offers_push_enabled", SettingsStore.isPushBenefitsAndOffersEnabled(context) ? "1" : "0");
			params.put("subscription_reminders_push_enabled", SettingsStore.isPushSubscriptionRemindersEnabled(context) ? "1" : "0");

			if (!settingsOnly) {
				JSONObject journalIds = new JSONObject();
				// Each group id maps to its last timestamp sent as a string, e.g. {"a":"42"}.
				Map<String, Long> ts = SyncDatabase.getInstance(context).getGroupLastTimestamps();
				for (String groupId : ts.keySet()) {
					journalIds.put(groupId, String.valueOf(ts.get(groupId)));
				}
				params.put("group_journal_ids", journalIds.toString());
			}
			writeToConnection(context, urlConnection, params, null);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {

				String serverTimeSeconds = urlConnection.getHeaderField("x-ks-current-time");
				if (serverTimeSeconds != null) {
					// Header is in seconds; e.g. "1000" gives 1,000,000 ms, and a local clock
					// reading 1,000,500 stores a difference of 500 ms, positive when the local
					// clock is ahead.
					long serverTime = Long.valueOf(serverTimeSeconds) * 1000;
					SettingsStore.setServerTimeDifference(context, System.currentTimeMillis() - serverTime);
				}

				syncType = urlConnection.getHeaderField("x-ks-sync-type");

				String subscriptionStatus = urlConnection.getHeaderField("x-ks-subscription-token-status");
				if (subscriptionStatus != null) {
					// valueOf needs the header to match a SubscriptionStatus constant name
					// exactly.
					this.subscriptionStatus = SubscriptionStatus.valueOf(subscriptionStatus);

					// Any other status resets the flag to false, so it reflects the latest answer
					// that carried the header.
					if (this.subscriptionStatus.equals(SubscriptionStatus.subscription_attached_to_another_account)) {
						SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(context, true);
					} else {
						SettingsStore.setSubscriptionTokenAttachedToAnotherAccount(context, false);
					}
				}

				responseBody = readStream(urlConnection.getInputStream());

				if (syncType.equals("journal")) {
					downloadId = urlConnection.getHeaderField("x-ks-sync-download-id");
				}

			} else {
				return getErrorResponse(urlConnection);
			}

			urlConnection.disconnect();

			return BackendResult.Success;

		} catch (SocketTimeoutException e) {
			return BackendResult.NetworkError;
		} catch (IOException e) {
			return BackendResult.NetworkError;
		} catch (JSONException e) {
			return BackendResult.InvalidData;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
