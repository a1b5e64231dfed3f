/*
 * Runs one sync pass as queued background work, in a fixed order. It first waits for the result of
 * an earlier upload and marks its rows as sent. It then uploads local changes and waits for a
 * prepared download id. Next it fetches settings or journal data, then downloads any prepared sync
 * data, and ends by broadcasting success. An intent carrying the email-confirmation extra only
 * requests a new confirmation mail. The static volatile running and lastFailure fields are shared
 * with SyncHelper and onStopCurrentWork. Failures go through handleSyncFailure, which sets both.
 */
package com.melletor.karttaselaincore.sync;

import app.ui.dialog.DialogUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.JsonReader;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.melletor.karttaselaincore.backend.BackendResult;
import com.melletor.karttaselaincore.backend.ResendEmailConfirmationRequest;
import com.melletor.karttaselaincore.backend.SyncDownloadInfoTask;
import com.melletor.karttaselaincore.backend.SyncUploadInfoTask;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;

import app.broadcast.LocalBroadcast;
import app.core.SettingsStore;
import app.resources.ids.StringIds;
import app.sync.SyncDatabase;
import model.RowSyncStatus;
import model.SyncDownloadInfo;
import model.SyncUploadResult;
import app.ui.dialog.AppFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jsqlite.Stmt;

public class SyncIntentService extends JobIntentService {

    /**
     * Passed to enqueueWork on every call, so all sync work shares one job id.
     */
    static final int JOB_ID = -2058720898;
    /**
     * Request code for the PendingIntent that opens the email confirmation dialog.
     */
    private final static int REQUEST_CODE = -318123570;

    /**
     * Set when a sync pass starts and cleared on each exit path that is taken after it starts.
     * onStopCurrentWork returns it, so a job stopped mid-sync asks to be rescheduled.
     */
    private static volatile boolean running = false;
    /**
     * Reset at the start of each job and set only by handleSyncFailure; SyncHelper.getLastFailure
     * reads it from other threads.
     */
    private static volatile BackendResult lastFailure = null;

    public static void clearLastFailure() {
        lastFailure = null;
    }

    public static BackendResult getLastFailure() {
        return lastFailure;
    }

    /**
     * On success it sends a PendingIntent that opens the confirmation dialog, and
     * FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code. On failure it
     * goes through handleSyncFailure with settingsSynced true.
     */
    private void requestEmailConfirmation() {
        Log.d("SyncIntentService", "Requesting new email confirmation message.");
        ResendEmailConfirmationRequest request = new ResendEmailConfirmationRequest();
        BackendResult result = request.perform(this);
        if (result.equals(BackendResult.Success)) {
            Context context = this;
            String title = getString(StringIds.emailConfirmationDialogTitle);
            String message = getString(StringIds.emailConfirmationDialogMessage);
            String primaryText = getString(StringIds.emailConfirmationDialogPrimaryText);
            Intent intent = KarttaselainCoreDialogActivity.createIntent(context, "dialog_new_email_confirmation", title, message, primaryText, null, null);
            PendingIntent pi = DialogUtils.getActivityIntentCompat(this, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException exception) {
                exception.printStackTrace();
            }
        } else {
            handleSyncFailure(this, result,true);
        }
    }

    /**
     * Reads the stored upload file, a JSON object mapping table names to arrays of row objects;
     * only each row's "id" is used and other fields are skipped. For {"places":[{"id":"a1"}]} it
     * sets sync_status to download on places row a1, but only if that row is still marked upload.
     */
    private static void applyPendingUpdates(Context context) throws IOException {
        File file = AppFolders.getSyncUploadFile(context);
        FileInputStream in = new FileInputStream(file);
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
        reader.beginObject();
        while (reader.hasNext()) {
            String table = reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("id")) {
                        String id = reader.nextString();
                        if (id != null) {
                            try {
                                Stmt stmt = SyncHelper.getDatabase().prepare("UPDATE " + table + " SET sync_status = ? WHERE id = ? AND sync_status = ?");
                                stmt.bind(1, RowSyncStatus.download.name());
                                stmt.bind(2, id);
                                stmt.bind(3, RowSyncStatus.upload.name());
                                stmt.step();
                                stmt.close();
                            } catch (jsqlite.Exception e) {
                                // A failed update is logged and the loop goes on with the next
                                // row, so one bad table or id doesn't stop the rest.
                                e.printStackTrace();
                            }
                            Log.d("SyncIntentService", "updated sent to service: " + table + " : " + id);
                        } else {
                            Log.e("SyncIntentService", "failed to update sent to service: " + table);
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            reader.endArray();
        }
        } finally {
            // Closing the reader also closes the file stream, including when parsing throws.
            reader.close();
        }
    }

    /**
     * Every failure path ends here: it clears running, keeps the result for getLastFailure and
     * broadcasts the failure. A network failure is retried later by SyncRetryJobService.
     */
    public static void handleSyncFailure(Context context, BackendResult result, boolean settingsSynced) {
        Log.d("SyncIntentService", "handleSyncFailure: " + result.name());
        running = false;
        lastFailure = result;
        Intent intent = new Intent("broadcast_sync_failed");
        // An outdated application is also recorded in settings, besides being reported in the
        // broadcast.
        if (result == BackendResult.TooOldApplicationVersion) {
            SettingsStore.setApplicationUpdateRequired(context, Boolean.TRUE);
        }
        // Tells receivers whether the failed pass was a settings sync.
        if (settingsSynced) {
            intent.putExtra("broadcast_sync_failed_extra_settings_sync", true);
        }
        if (result == BackendResult.NetworkError) {
            // Only network errors get a scheduled retry; other results just stay in lastFailure
            // and go out in the broadcast.
            SyncRetryJobService.schedule(context, settingsSynced);
        }
        LocalBroadcast.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Extras are added only when true, and onHandleWork treats a missing extra as false.
     */
    public static void enqueueSync(Context context, boolean onlySettings, boolean requestNewEmailConfirmationMessage) {
        Intent intent = new Intent(context, SyncIntentService.class);
        if (onlySettings) {
            intent.putExtra("extra_download_settings_only", true);
        }
        if (requestNewEmailConfirmationMessage) {
            intent.putExtra("extra_request_new_email_confirmation_message", true);
        }
        JobIntentService.enqueueWork(context, SyncIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        lastFailure = null;

        // A confirmation-mail request ends the job here without syncing, and running is never set
        // on this path.
        if (intent.hasExtra("extra_request_new_email_confirmation_message")) {
            requestEmailConfirmation();
            return;
        }

        running = true;
        boolean settingsOnly = false;

        // When AppFolders reports no sync database, the database is opened once before the steps
        // below query it through SyncHelper.
        if (!AppFolders.hasSyncDb(this)) {
            SyncDatabase synchandler = SyncDatabase.getInstance(this);
            synchandler.getDatabase();
        }

        // An unconfirmed email forces a settings-only pass whatever the intent asked for.
        if (!SettingsStore.getEmailConfirmed(this)) {
            settingsOnly = true;
        } else if (intent.hasExtra("extra_download_settings_only") && intent.getBooleanExtra("extra_download_settings_only", false)) {
            settingsOnly = true;
        }

        // Will download only settings unless this feature is enabled
        if (!settingsOnly && !SettingsStore.isFullSyncEnabled(this)) {
            running = false;
            return;
        }

        BackendResult result = BackendResult.Success;

        // Maximum number of one-second waits for a pending upload
        int limit = 600;

        // check if there's a pending upload
        SyncUploadResult upload = SyncHelper.getUpload(SettingsStore.getPendingSyncUploadId(this));
        // The wait stops when the pending upload id is cleared, when the push cache yields a
        // result, or after 600 one-second rounds, about ten minutes. At rounds 15, 30 and so on
        // without a result, the info service is asked directly, and a successful answer ends the
        // wait.
        int count = 0;
        try {
            while (SettingsStore.getPendingSyncUploadId(this) != null) {
                if (upload != null || count >= limit) {
                    break;
                }
                Log.d("SyncIntentService", "Upload pending...");
                upload = SyncHelper.getUpload(SettingsStore.getPendingSyncUploadId(this));
                // Once in a while check info service if upload is done
                if (count != 0 && count % 15 == 0 && upload == null) {
                    SyncUploadInfoTask infoTask = new SyncUploadInfoTask(SettingsStore.getPendingSyncUploadId(this));
                    if (infoTask.perform(this) == BackendResult.Success) {
                        upload = new SyncUploadResult();
                        upload.uploadId = infoTask.getSyncUploadInfo().sync_upload_id;
                        upload.result = infoTask.getSyncUploadInfo().result;
                        break;
                    }
                }
                Thread.sleep(1000);
                ++count;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and continues with whatever upload holds at that point.
            Thread.currentThread().interrupt();
        }

        // If the wait timed out without a result, the pending id stays set and the pass continues
        // to the upload step.
        if (upload != null) {
            // Enum.valueOf throws if upload.result is null or not a BackendResult constant name;
            // that is treated as Failed.
            BackendResult uploadResult;
            try {
                uploadResult = BackendResult.valueOf(BackendResult.class, upload.result);
            } catch (IllegalArgumentException | NullPointerException e) {
                uploadResult = BackendResult.Failed;
            }
            if (uploadResult != BackendResult.Success) {
                // The pending id is cleared before the failure report, so the next pass doesn't
                // wait for this upload again.
                SettingsStore.setPendingSyncUploadId(this, null);
                handleSyncFailure(this, uploadResult,false);
                return;
            } else {
                try {
                    // Rows are marked sent before the pending id is cleared; on a read error the
                    // id is cleared anyway and the pass fails with Failed.
                    applyPendingUpdates(this);
                    SettingsStore.setPendingSyncUploadId(this, null);

                } catch (IOException e) {
                    e.printStackTrace();
                    SettingsStore.setPendingSyncUploadId(this, null);
                    handleSyncFailure(this, BackendResult.Failed, false);
                    return;
                }
            }
        }

        // Uploading needs a user id, an auth token and a confirmed email; without them the pass
        // goes straight to downloading.
        if (SettingsStore.getUserId(this) != null && SettingsStore.getAuthToken(this) != null && SettingsStore.getEmailConfirmed(this)) {
            SyncUploader syncUploader = new SyncUploader();
            result = syncUploader.upload(this);
            if (!result.equals(BackendResult.Success)) {
                Log.d("SyncIntentService", "Sync upload failed : " + result.toString());
                handleSyncFailure(this, result, settingsOnly);
                return;
            }
            File dbFile = AppFolders.getSyncDbFile(this);
            if (dbFile != null) {
                // Records the database file's modification time after a successful upload.
                SettingsStore.setSyncDbModificationTime(this, dbFile.lastModified());
            }
            // When data was actually uploaded, the download id is cleared and another full sync is
            // queued. This job then ends without downloading.
            if (syncUploader.getUploadSucceeded()) {
                SettingsStore.setSyncDownloadId(this, null);
                SyncHelper.requestFullSync(this);
                running = false;
                stopSelf();
                return;
            }
        } else {
            Log.d("SyncIntentService", "Skipping sync upload. Not logged in.");
        }

        // Same polling scheme as the upload wait, but capped at 120 rounds, about two minutes.
        SyncDownloadInfo download = SyncHelper.getDownload(SettingsStore.getSyncDownloadId(this));
        limit = 120;
        try {
            count = 0;
            while (SettingsStore.getSyncDownloadId(this) != null) {
                if (download != null || count >= limit) {
                    break;
                }
                Log.d("SyncIntentService", "Download pending for ID: " + SettingsStore.getSyncDownloadId(this) + "...");
                download = SyncHelper.getDownload(SettingsStore.getSyncDownloadId(this));
                // Once in a while check info service if download is done
                if (count != 0 && count % 15 == 0 && download == null) {
                    SyncDownloadInfoTask infoTask = new SyncDownloadInfoTask(SettingsStore.getSyncDownloadId(this));
                    if (infoTask.perform(this) == BackendResult.Success) {
                        download = new SyncDownloadInfo();
                        download.id = infoTask.getSyncDownloadInfo().sync_download_id;
                        download.type = infoTask.getSyncDownloadInfo().sync_download_type;
                        download.url = infoTask.getSyncDownloadInfo().sync_download_url;
                        break;
                    }
                }
                Thread.sleep(1000);
                ++count;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        Intent settingsSucceededIntent = null;

        // Without a prepared download, the id is cleared and SyncDownloader fetches settings or
        // journal data directly.
        if (download == null) {
            SettingsStore.setSyncDownloadId(this, null);
            SyncDownloader syncDownloader = new SyncDownloader();
            result = syncDownloader.download(this, settingsOnly);
            if (result.equals(BackendResult.Success)) {
                // Fires only on success, with no new download id, in a full pass and with no
                // journal id stored yet.
                if (SettingsStore.getSyncDownloadId(this) == null && !settingsOnly && SettingsStore.getLastJournalId(this) == null) {
                    // Download is completed, but last journal id is not set: start from 0.
                    SettingsStore.setLastJournalId(this, "0");
                }
            }

            if (result.equals(BackendResult.Success)) {
                // The settings broadcast is prepared only when the downloader reports the settings
                // type.
                if (SyncDownloader.SETTINGS_TYPE.equals(syncDownloader.getSyncType())) {
                    settingsSucceededIntent = new Intent("broadcast_settings_sync_succeeded");
                }
            }
            if (syncDownloader.getBundle() != null && settingsSucceededIntent != null) {
                settingsSucceededIntent.putExtra("broadcast_sync_info", syncDownloader.getBundle());
            }

            if (result.equals(BackendResult.Success)) {
                // If the downloader stored a new download id, the push cache is checked for it. On
                // a miss another full sync is queued and this job ends; on a hit the data download
                // below runs in this same pass.
                if (SettingsStore.getSyncDownloadId(this) != null) {
                    // A message has arrived while processing - do a additional check for it here.
                    download = SyncHelper.getDownload(SettingsStore.getSyncDownloadId(this));
                    if (download == null) {
                        SyncHelper.requestFullSync(this);
                        running = false;
                        stopSelf();
                        return;
                    } else {
                        Log.d("SyncIntentService", "Sync download ID was already pushed: " + download.id);
                    }
                }
            }
        }

        Intent dataSucceededIntent = null;

        if (download != null) {
            Log.d("SyncIntentService", "Ready to download sync data.");
            SyncDataDownloader syncDownloader = new SyncDataDownloader();
            // Fetches the prepared data using the type, id and url from the push message or the
            // info service.
            result = syncDownloader.downloadSyncData(this, download.type, download.id, download.url, 6);
            if (BackendResult.Success.equals(result)) {
                dataSucceededIntent = new Intent("broadcast_sync_succeeded");
                if (syncDownloader.getBundle() != null) {
                    dataSucceededIntent.putExtra("broadcast_sync_info", syncDownloader.getBundle());
                }
                dataSucceededIntent.putExtra("broadcast_sync_type", syncDownloader.getSyncType());
            }
        }

        // A null result is only logged: no success broadcast and no failure handling.
        if (result == null) {
            // Download canceled
            Log.d("SyncIntentService", "Sync download was cancelled.");
        } else if (result.equals(BackendResult.Success)) {
            // Sync data broadcast takes precedence over the settings broadcast
            if (dataSucceededIntent != null) {
                LocalBroadcast.getInstance(this).sendBroadcast(dataSucceededIntent);
            } else if (settingsSucceededIntent != null) {
                LocalBroadcast.getInstance(this).sendBroadcast(settingsSucceededIntent);
            }
        } else {
            Log.d("SyncIntentService", "Sync download failed : " + result.toString());
            handleSyncFailure(this, result,settingsOnly);
        }

        // Cleared on normal completion, so onStopCurrentWork no longer asks for rescheduling.
        running = false;
    }

    /**
     * Returning running asks JobIntentService to reschedule work that the system stops while a
     * sync is in progress.
     */
    @Override
    public boolean onStopCurrentWork() {
        return running;
    }
}
