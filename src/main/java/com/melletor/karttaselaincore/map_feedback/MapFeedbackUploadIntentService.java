/*
 * Uploads locally stored map feedback entries that have status pending, as background work queued
 * through JobIntentService. enqueue sets the static pending flag and queues the work. onHandleWork
 * reads the pending entries, sends each with sendFeedback and marks each success as sent. It then
 * broadcasts locally, posts a notification with the count, and schedules
 * MapFeedbackRetryJobService when any entry failed. Harvest feedback is POSTed as JSON, and all
 * other feedback is sent as a GET with query parameters.
 */
package com.melletor.karttaselaincore.map_feedback;

import app.ui.dialog.DialogUtils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.melletor.karttaselain.R;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.resources.ids.DefaultValues;
import app.resources.ids.StringIds;

import app.offlinemap.MapFeedback;
import app.offlinemap.OfflineMapStore;
import app.core.SettingsStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFeedbackUploadIntentService extends JobIntentService {

    /**
     * Static, so they can be read without a service instance. pending is set by enqueue, and
     * processing is true only while the send loop runs. onDestroy clears both.
     */
    public static boolean pending = false;
    public static boolean processing = false;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Derived from the class's simple name, so it stays the same across runs; JobIntentService
     * needs one fixed id per service class.
     */
    static final int JOB_ID = MapFeedbackUploadIntentService.class.getSimpleName().hashCode();

    /**
     * Maps a retry number from 1 to 4 to an upper delay bound in seconds. The map uses raw types,
     * so each lookup is cast to Integer.
     */
    private static Map retryDelays = new HashMap();
    private static final String TAG = "MapFeedbackUploadIntentService";

    static {
        retryDelays.put(1, 5);
        retryDelays.put(2, 10);
        retryDelays.put(3, 15);
        retryDelays.put(4, 30);
    }

    /**
     * Returns a random whole number of seconds, from half the bound (integer division) up to one
     * less than the bound. For retry 1 the bound is 5: min is 2 and nextInt(3) gives 0 to 2, so
     * the delay is 2 to 4 seconds. For retry 4 the bound is 30, giving 15 to 29. An index outside
     * 1 to 4 has no entry, and unboxing it throws NullPointerException.
     */
    private int getRetryDelay(int retryIdx) {
        int retryMin = (Integer)retryDelays.get(retryIdx) / 2;
        int retryMax = (Integer)retryDelays.get(retryIdx);
        return new Random().nextInt(retryMax-retryMin) + (Integer)retryDelays.get(retryIdx) / 2;
    }

    private void showNotification(String contentText) {

        // The builder is created once per service instance, with icon, title, channel id and tap
        // action. Later calls change only the text, so the same notification is updated in place.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(DefaultValues.notificationIcon)
                    .setContentTitle(getString(StringIds.notificationTitle))
                    .setChannelId(getString(StringIds.notificationText));

            notificationBuilder
                    .setOngoing(false)
                    .setAutoCancel(true);

            Intent intent = new Intent(this, OfflineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping opens OfflineActivity and clears the activities above it.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent of this kind.
            PendingIntent contentIntent = DialogUtils.getActivityIntentCompat(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder
                    .setContentIntent(contentIntent)
                    .setContentText(contentText);
        }
        else {
            notificationBuilder
                    .setContentText(contentText);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 makes each post replace the one before it.
        mNotificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Returns true only when a response arrives with a successful HTTP code and a body other than
     * "Error". Network failures and a null response give false. A JSONException from building the
     * harvest body is rethrown as an unchecked exception.
     */
    private boolean sendFeedback(MapFeedback feedback) {

        String url = null;

        try {
            // Retrying interceptor; the builder is not used to create the client below
            new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Response response = null;
                            boolean responseOK = false;

                            int tryCount = 0;
                            // Allows up to five attempts: the first runs without delay, and
                            // retries 1 to 4 each sleep for getRetryDelay seconds first. The loop
                            // also stops when the thread is found interrupted at the check. If
                            // every attempt throws, null is returned.
                            while (!Thread.interrupted() && (responseOK == false) && tryCount <= 4) {

                                try {
                                    if (tryCount > 0) {
                                        try {
                                            Thread.sleep(getRetryDelay(tryCount) * 1000);
                                        }
                                        catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    response = chain.proceed(request);
                                    responseOK = response.isSuccessful();
                                } catch (Exception e) {
                                    Log.d(TAG, "Offline map tile request failed - retry count " + tryCount);
                                } finally {
                                    tryCount++;
                                }
                            }

                            return response;
                        }
                    });
            // Requests are sent through this default client, which has no interceptors.
            OkHttpClient httpClient = new OkHttpClient();

            Request request = null;
            // Formats coordinates with at most six decimals and US symbols, so the separator is a
            // dot whatever the device locale. For example, 61.1234567 becomes 61.123457 and 24.5
            // stays 24.5.
            DecimalFormat formFour = new DecimalFormat("#.######");
            formFour.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));

            // Harvest feedback is POSTed as JSON with position, species name, amount and an
            // optional description. The installation id, app version and app type go in the query
            // string.
            if (feedback.getFeedbackType().equals(MapFeedback.FeedbackType.HARVEST)) {
                url = com.melletor.karttaselaincore.sync.SyncHelper.getDeviceId() + "/harvest-map-feedback" + "?i=" + SettingsStore.getInstallationId(MapFeedbackUploadIntentService.this)
                        + "&c_ver=" + SettingsStore.getAppVersion(MapFeedbackUploadIntentService.this) + "&c_type=" + SettingsStore.getAppType(MapFeedbackUploadIntentService.this);

                JSONObject json = new JSONObject();
                json.put("lat", feedback.lat);
                json.put("lon", feedback.lon);
                json.put("type", feedback.targetSpecies.name());
                json.put("harvest_amount", feedback.harvestAmount);
                // The description key is left out rather than sent empty.
                if (feedback.description != null && !feedback.description.isEmpty()) {
                    json.put("description", feedback.description);
                }
                String jsonString = json.toString();
                RequestBody body = RequestBody.create(jsonString, MediaType.get("application/json; charset=utf-8"));
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
            }
            else {
                // Falls back to the free-use token when there is no active subscription token.
                String tokenParam = (SettingsStore.getActiveSubscriptionToken(MapFeedbackUploadIntentService.this));
                if (TextUtils.isEmpty(tokenParam))
                    tokenParam = SettingsStore.getFreeUseToken(this);
                // Each value is URL-encoded with the platform default charset. Contact fields that
                // are null are sent as empty parameters.
                url = getString(R.string.map_feedback_publish_url) + "?token=" + tokenParam + "&target=" + URLEncoder.encode(feedback.target)
                        + "&reason=" + URLEncoder.encode(feedback.reason)
                        + "&description=" + URLEncoder.encode(feedback.description)
                        + "&latitude=" + URLEncoder.encode(formFour.format(feedback.lat))
                        + "&longitude=" + URLEncoder.encode(formFour.format(feedback.lon))
                        + "&phonenumber=" + (feedback.contactPhone != null ? URLEncoder.encode(feedback.contactPhone) : "")
                        + "&email=" + (feedback.contactEmail != null ? URLEncoder.encode(feedback.contactEmail) : "")
                        + "&name=" + (feedback.contactName != null ? URLEncoder.encode(feedback.contactName) : "");
                // No body is set, so this request is sent as a GET.
                request = new Request.Builder()
                        .url(url)
                        .build();
            }

            // Runs through the Firebase Performance wrapper, so the call is recorded for
            // monitoring. It runs on the worker thread that calls onHandleWork.
            Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
            if (response != null) {
                // An unsuccessful HTTP code counts as failure. Any other response counts as success
                // unless the body is exactly "Error".
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Sending map feedback failed due to HTTP " + response.code());
                    // The body is closed on both paths to release the connection.
                    response.body().close();
                    return false;
                } else {
                    String jsonData = response.body().string();
                    response.body().close();
                    if ("Error".equals(jsonData)) {
                        Log.d(TAG, "Sending map feedback failed due to error response");
                        return false;
                    }
                    return true;
                }
            }
        }
        catch (IOException e) {
            // Thread.interrupted also clears the interrupt flag. The error is logged only when the
            // thread was not interrupted.
            if (!Thread.interrupted()) {
                Log.e(TAG, "Error sending map feedback: " + e);
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    private void broadcastUpdated() {
        Intent intent = new Intent("map_feedbacks_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastFailed() {
        Intent intent = new Intent("map_feedbacks_upload_failed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public static void enqueue(Context context)
    {
        // Set before queuing, so it is already true when enqueueWork returns.
        pending = true;
        Class<MapFeedbackUploadIntentService> jobClass = MapFeedbackUploadIntentService.class;
        Intent work = new Intent(context, MapFeedbackUploadIntentService.class);
        JobIntentService.enqueueWork(context, jobClass, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only feedbacks with status "pending" are fetched. Failed ones are not updated, so the
        // next run, which MapFeedbackRetryJobService starts after a failure, retries them.
        ArrayList<MapFeedback> queue = OfflineMapStore.getInstance(MapFeedbackUploadIntentService.this).getFeedbacks(new String[] { "pending" }, null);

        // sentCount feeds the notification text, and feedbackFailed records whether any entry
        // needs a retry.
        int sentCount = 0;
        boolean feedbackFailed = false;
        if (queue.size() > 0) {
            // Covers only the send loop, so it stays false when the queue is empty.
            processing = true;
            for (MapFeedback feedback : queue) {
                if (sendFeedback(feedback)) {
                    OfflineMapStore.getInstance(MapFeedbackUploadIntentService.this).updateFeedbackStatus(
                            feedback.id, "sent");
                    sentCount++;
                }
                else {
                    feedbackFailed = true;
                }
            }
            processing = false;
        }
        // Listeners and the notification are told only when at least one entry went out. For
        // example, 3 sent and 1 failed gives both broadcasts, a notification for 3 and a scheduled
        // retry.
        if (sentCount != 0) {
            broadcastUpdated();
            showNotification(String.format(getString(StringIds.feedbacksSent), sentCount));
        }
        if (feedbackFailed) {
            broadcastFailed();
            MapFeedbackRetryJobService.schedule(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clears both static flags and cancels a notification when the service stops.
        processing = false;
        pending = false;
        cancelNotification();
        super.onDestroy();
    }


    public MapFeedbackUploadIntentService() {

    }
}
