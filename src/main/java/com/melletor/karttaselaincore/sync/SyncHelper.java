/*
 * Static entry point for sync, backed by a SyncDataProvider that setDataProvider must install
 * before any method reaching getDataProvider runs. Push messages enter through
 * onPushNotificationReceived. Some types enqueue work on SyncIntentService. Others store download
 * or upload info in LRU caches, which the service then polls through getDownload and getUpload.
 * The remaining methods read the sync database schema to judge pending local changes and upload
 * size, build the sync endpoint from SettingsStore state, and remember already handled tokens.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import com.melletor.karttaselaincore.backend.BackendResult;

import app.core.SettingsStore;
import app.notification.ResendDialogNotifier;
import model.SyncDownloadInfo;
import model.SyncUploadResult;
import app.util.Checks;
import database.StatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jsqlite.Callback;
import jsqlite.Database;
import jsqlite.Stmt;

public abstract class SyncHelper {

    /**
     * Supplies the database, account token, device id, base sync URL and byte decoding; the static
     * getters below only forward to it.
     */
    public interface SyncDataProvider {
        public Object decodeBytes(byte[] bytes);
        public Database getDatabase();
        public String getAccountToken();
        public String getDeviceIdentifier();
        public String getSyncUrl();
    }

    private final static String TAG = "KarttaselainCoreSync";

    /**
     * Shared by all static methods; getDataProvider passes it through Checks.checkNotNull with a
     * message, so it has to be set first.
     */
    private static SyncDataProvider dataProvider;

    /**
     * Holds up to 100 recent tokens for isAlreadyProcessed; once a token is evicted, it counts as
     * new again.
     */
    private static final LruCache seenTokens = new LruCache<String,Boolean>(100);
    /**
     * Both caches are keyed by the id from the push message and are filled by
     * onPushNotificationReceived under their own monitor; getDownload and getUpload lock the same
     * object.
     */
    private static final LruCache<String, SyncDownloadInfo> downloads = new LruCache<String, SyncDownloadInfo>(512);
    private static final LruCache<String, SyncUploadResult> uploads = new LruCache<String, SyncUploadResult>(512);

    /**
     * A null id gives null. After every lookup, hit or miss, the whole cache is emptied, so an
     * entry can be returned at most once and entries for other ids are dropped too.
     */
    static SyncDownloadInfo getDownload(String id) {
        synchronized (downloads) {
            try {
                return id != null ? downloads.get(id) : null;
            } finally {
                // Clear the whole cache after each lookup
                downloads.evictAll();
            }
        }
    }

    static Object decodeBytes(byte[] bytes) {

        return getDataProvider().decodeBytes(bytes);
    }

    static String getAccountToken() {
        return getDataProvider().getAccountToken();
    }

    /**
     * With settings-only or no auth token it returns base + "/settings". Otherwise, with a last
     * journal id such as "42", it returns base + "/since/42", and without one it returns the bare
     * base URL.
     */
    static String getSyncEndpoint(Context context, boolean downloadSettingsOnly) {
        if (downloadSettingsOnly || !SettingsStore.hasAuthToken(context)) {
            return getDataProvider().getSyncUrl() + "/settings";
        } else {
            if (SettingsStore.getLastJournalId(context) != null) {
                String sinceToken = SettingsStore.getLastJournalId(context);
                return getDataProvider().getSyncUrl() + "/since/" + sinceToken;
            }
            return getDataProvider().getSyncUrl();
        }
    }

    static SyncUploadResult getUpload(String id) {
        synchronized (uploads) {
            try {
                return id != null ? uploads.get(id) : null;
            } finally {
                // Clear the whole cache after each lookup
                uploads.evictAll();
            }
        }
    }

    public static void resetLastFailure() {
        SyncIntentService.clearLastFailure();
    }

    public static String getDeviceId() {
        return getDataProvider().getDeviceIdentifier();
    }

    public static Database getDatabase() {
        return getDataProvider().getDatabase();
    }

    public static SyncDataProvider getDataProvider() {
        Checks.checkNotNull("SyncDataProvider must be set before core sync is used.", dataProvider);
        return dataProvider;
    }

    public static BackendResult getLastFailure() {
        return SyncIntentService.getLastFailure();
    }

    public static List getTableColumns(String tableName) {
        List columns = new ArrayList<String>();
        try {
            Stmt pragmaStatement = SyncHelper.getDatabase().prepare("PRAGMA table_info(" + tableName + ")");
            try {
                while (pragmaStatement.step()) {
                    String column = pragmaStatement.column_string(1);
                    if (!column.equals("_id")) {
                        columns.add(column);
                    }
                }
            } finally {
                // Closing in finally releases the statement even when step throws part way
                // through.
                pragmaStatement.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Lists every table in sqlite_master; an absent database gives an empty list.
     */
    public static List getTableNames() {
        List tables = new ArrayList();

        if (SyncHelper.getDatabase() == null) {
            return tables;
        }

        try {
            Stmt queryStatement = getDatabase().prepare("SELECT name FROM sqlite_master WHERE type='table'");
            try {
                while (queryStatement.step()) {
                    tables.add(queryStatement.column_string(0));
                }
            } finally {
                queryStatement.close();
            }
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return tables;
    }

    public static boolean hasSinceToken(Context context) {
        return SettingsStore.getLastJournalId(context) != null;
    }

    /**
     * Only tables having all three of local_change, sync_status and timestamp are inspected. A
     * table counts as changed when any row has a non-null local_change or sync_status, and the
     * first such table ends the scan with false.
     */
    public static boolean hasNoUnsyncedChanges() {
        if (SyncHelper.getDatabase() == null) {
            // If there is no sync database yet there are no changes yet
            return true;
        }
        List tableNames = SyncHelper.getTableNames();
        for (Object tableObject : tableNames) {
            String table = (String) tableObject;
            List columns = SyncHelper.getTableColumns(table);

            if (columns.contains("local_change") && columns.contains("sync_status") && columns.contains("timestamp")) {
                // One-element array so the anonymous callback can write the count back into this
                // method.
                final long[] rowCount = {0};
                try {
                    SyncHelper.getDatabase().exec("SELECT count(*) FROM " + table + " WHERE local_change IS NOT NULL OR sync_status IS NOT NULL", new Callback() {
                        @Override
                        public void columns(String[] coldata) {

                        }

                        @Override
                        public void types(String[] types) {

                        }

                        @Override
                        public boolean newrow(String[] rowdata) {
                            // count(*) produces a single row, so this stores the table's matching
                            // row count.
                            rowCount[0] = Integer.valueOf(rowdata[0]);
                            return false;
                        }
                    });
                } catch (jsqlite.Exception e) {
                    // A failed count query leaves rowCount at 0, so that table is treated as
                    // having no changes.
                    e.printStackTrace();
                }
                if (rowCount[0] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first call for a token records it and returns false, and later calls return true while
     * it stays in the cache. Check and insert happen under one lock, so two threads can't both see
     * a token as new.
     */
    public static boolean isAlreadyProcessed(String token) {
        synchronized (seenTokens) {
            boolean hasJournalId = seenTokens.get(token) != null;
            if (!hasJournalId) {
                seenTokens.put(token, Boolean.TRUE);
            }
            return hasJournalId;
        }
    }

    public static boolean hasDownloadPending(Context context) {
        return SettingsStore.getSyncDownloadId(context) != null;
    }

    /**
     * True only when the table has more than 5000 rows; exactly 5000 gives false, and a query
     * returning no row gives false. Any jsqlite error returns true after closing the statement, so
     * an error counts as the limit being reached.
     */
    public static boolean isUploadLimitReached(Context context, String table) {
        StatementBuilder builder = new StatementBuilder(SyncHelper.getDatabase());
        builder.appendSql("SELECT count(*) FROM " + table);
        Stmt countQuery = builder.prepareStatement();
        try {
            boolean limitReached = false;
            if (countQuery.step()) {
                int recordCount = countQuery.column_int(0);
                int uploadLimit = 5000;
                limitReached = recordCount > uploadLimit;
                if (limitReached) {
                    Log.d(TAG, "Upload limit reached for table " + table + " (has " + recordCount + " items)");
                }
            }
            countQuery.close();
            return limitReached;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            try {
                countQuery.close();
            } catch (jsqlite.Exception closeError) {
                closeError.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Dispatches on the "type" entry. A journal update always requests a full sync, but a tracking
     * location update does so only while trackers are enabled. A settings update requests a
     * settings sync. Download-ready and upload-processed messages only fill the caches, which the
     * waiting loops in SyncIntentService read. Other types are ignored.
     */
    public static void onPushNotificationReceived(Context context, Map data) {
        String type = (String) data.get("type");
        Log.d(TAG, "onSyncPushNotificationReceived: " + type);
        if (type.equals("kscore.journal_update") || (type.equals("kscore.tracking_location_update") && SettingsStore.isTrackersEnabled(context))) {
            SyncHelper.requestFullSync(context);
        } else if (type.equals("kscore.settings_update")) {
            SyncHelper.requestSettingsSync(context);
        } else if (type.equals("kscore.sync_download_ready")) {
            synchronized (downloads) {
                SyncDownloadInfo info = new SyncDownloadInfo();
                info.id = (String) data.get("sync_download_id");
                info.type = (String) data.get("sync_download_type");
                info.url = (String) data.get("sync_download_url");
                Log.d(TAG, "push notification download id: " + info.id);
                // Keyed by the pushed download id, which SyncIntentService looks up via the id
                // stored in SettingsStore.
                downloads.put(info.id, info);
            }
        } else if (type.equals("kscore.sync_upload_processed")) {
            synchronized (uploads) {
                SyncUploadResult info = new SyncUploadResult();
                info.result = (String) data.get("result");
                info.uploadId = (String) data.get("sync_upload_id");
                uploads.put(info.uploadId, info);
            }
        }
    }

    public static void requestFullSync(Context context) {
        // The resend notification is shown before the setting check, so it appears even when the
        // sync itself is skipped.
        ResendDialogNotifier.showResendNotification(context);
        boolean fullSyncEnabled = SettingsStore.isFullSyncEnabled(context);
        if (fullSyncEnabled) {
            SyncIntentService.enqueueSync(context, false, false);
        } else {
            Log.d(TAG, "Full sync not enabled. Skipping.");
        }
    }

    public static void requestSettingsSync(Context context) {
        // Not gated by the full sync setting; SyncIntentService lets settings-only work run
        // regardless of it.
        SyncIntentService.enqueueSync(context, true, false);
    }

    /**
     * Called once the user's push topic is subscribed. Journal updates pushed before that were
     * not received, so a full sync catches up on them.
     */
    public static void onUserTopicSubscribed(Context context) {
        requestFullSync(context);
    }

    public static void setDataProvider(SyncDataProvider provider) {
        SyncHelper.dataProvider = provider;
    }

}
