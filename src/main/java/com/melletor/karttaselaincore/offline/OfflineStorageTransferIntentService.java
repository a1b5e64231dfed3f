/*
 * Moves offline map tile databases between internal and external storage, sending each map to
 * whichever side it is not on now. startTransfer puts the map ids into an intent, and
 * onStartCommand queues one copy task per id and then a finishing task on a single-thread
 * executor. Each copy streams the file, records a percent per map id and broadcasts progress, then
 * finishMapTransfer relocates the database or deletes the partial copy. The static transferring
 * and cancelled flags are shared by callers, the executor thread and bound clients, which read
 * progress through LocalBinder.
 */
package com.melletor.karttaselaincore.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.broadcast.LocalBroadcast;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;
import app.resources.ids.StringIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OfflineStorageTransferIntentService extends Service {

    private final static String TAG = OfflineStorageTransferIntentService.class.getSimpleName();

    /**
     * Static and volatile because they are set from callers' threads and read on the executor
     * thread; transferring also blocks a second start while one is in progress.
     */
    private static volatile boolean transferring = false; // whether a transfer is in progress
    private static volatile boolean cancelled = false;  // set to stop ongoing transfers

    private final IBinder binder = new LocalBinder();
    private ExecutorService executor;
    /**
     * Maps map id to an Integer percent; every access locks on the map itself, since the executor
     * writes it while bound clients read it.
     */
    private HashMap progressByMapId = new HashMap();
    /**
     * Filled in on a copy or relocation failure, sent with the finished broadcast, and cleared
     * each time a transfer is accepted.
     */
    private volatile String errorMessage;

    public class LocalBinder extends Binder {
        OfflineStorageTransferIntentService getService() {
            // Return this instance so clients can call public methods
            return OfflineStorageTransferIntentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // on binding, broadcast the current transfer progress
        broadcastProgress();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread means maps are copied one at a time in submission order, and finishTransfers,
        // submitted last, runs only after all of them.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions but lets already queued tasks still run.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    public static void startTransfer(Context context, List<OfflineMap> maps) {
        Log.d(TAG, "starting service");
        if (context != null) {
            Intent downloadWorker = new Intent(context, OfflineStorageTransferIntentService.class);
            ArrayList<String> mapIds = new ArrayList<>();
            if (maps.size() > 0) {
                for (OfflineMap map : maps) {
                    mapIds.add(map.id);
                }
            }
            downloadWorker.putStringArrayListExtra("intent_extra_offline_map_ids_to_transfer", mapIds);
            context.startService(downloadWorker);
        }
    }

    public static void stopTransfers() {
        Log.d(TAG, "Stopping service");
        // Only raises the flag: a copy in progress stops at its next chunk, queued maps skip
        // copying, and finishTransfers still runs.
        cancelled = true;
    }

    public HashMap getProgress() {
        synchronized (progressByMapId) {
            // Returns a copy so the caller can iterate without holding the lock while the executor
            // keeps writing.
            return new HashMap(progressByMapId);
        }
    }

    private void putProgress(String mapId, int progress) {
        synchronized (progressByMapId) {
            progressByMapId.put(mapId, progress);
        }
    }

    public boolean isTransferring() {
        return transferring;
    }

    public void finishMapTransfer(OfflineMap map, boolean transferOK, String fileName) {
        if (transferOK) {
            // On relocation failure the copy is deleted and an error recorded, but cancelled stays
            // false, so later maps are still transferred.
            boolean success = map.relocateDatabase(this, fileName);
            if (success) {
                putProgress(map.id, 100);
            } else {
                // file operation failed
                File outFn = new File(fileName);
                outFn.delete();
                errorMessage = getString(StringIds.transferFailed);
            }
            broadcastProgress();
        } else {
            // file transfer problem
            File outFn = new File(fileName);
            outFn.delete();
            putProgress(map.id, 0);
            cancelled = true; // a failed transfer stops the remaining transfers
            broadcastProgress();
        }
    }

    private void broadcastProgress() {
        Intent ui = new Intent("broadcast_offline_maps_transfer_progress");
        LocalBroadcast.getInstance(this).sendBroadcast(ui);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start arriving while a transfer runs is ignored, and its map ids are dropped.
        if (intent != null && !OfflineStorageTransferIntentService.transferring) {
            errorMessage = null;
            ArrayList<String> mapIds = intent.getStringArrayListExtra("intent_extra_offline_map_ids_to_transfer");
            if (mapIds.size() > 0) {
                cancelled = false;
                // Set before any task is submitted, so an overlapping start already sees a
                // transfer in progress.
                OfflineStorageTransferIntentService.transferring = true;
                for (final String mapId : mapIds) {
                    executor.submit(() -> {
                        transferMap(mapId);
                    });
                }
                executor.submit(() -> {
                    // after all transfers complete, broadcast the event
                    finishTransfers();
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void transferMap(String mapId) {
        copyMapFile(mapId);
    }

    private void finishTransfers() {
        if (cancelled) {
            Log.d(TAG, "Transfer was cancelled.");
        } else {
            Log.d(TAG, "All work done!");
        }
        Intent ui = new Intent("broadcast_offline_maps_transfer_finished");
        if (errorMessage != null) {
            ui.putExtra("broadcast_offline_maps_transfer_error_message", errorMessage);
        }
        LocalBroadcast.getInstance(getApplicationContext()).sendBroadcast(ui);
        // Cleared only after the finished broadcast, so a new start is not accepted before
        // listeners hear that the old transfer ended.
        OfflineStorageTransferIntentService.transferring = false;
        stopSelf();
    }

    private void copyMapFile(String mapId) {
        // Once cancelled, this map is skipped without even a progress entry.
        if (!OfflineStorageTransferIntentService.cancelled) {
            OfflineMap map = OfflineMapStore.getInstance(this).getOfflineMap(mapId);
            putProgress(map.id, 0);  // start calculating progress for this map
            File inFn = new File(map.tilesDbPath);
            File outFn;
            // The target is always the storage the map is not currently in.
            if (map.inExternalStorage) {
                outFn = OfflineMap.getInternalTilesFile(this, map.id);
            } else {
                outFn = OfflineMap.getExternalTilesFile(this, map.id);
            }
            if (outFn.exists()) {
                outFn.delete(); // replace outdated or stale files
            }
            File parentFolder = outFn.getParentFile();
            if (parentFolder !=null) {
                parentFolder.mkdirs();
            }
            try (InputStream inStream = new FileInputStream(inFn);
                 OutputStream outStream = new FileOutputStream(outFn)) {
                byte[] buffer = new byte[1024]; // 1 KB
                long fileSize = inFn.length();
                int progress = 0;
                // Example: a 250,000-byte file gives onePercent 2,500; after 3 chunks copied is
                // 3,072, which passes 2,500 and reports 1%. Below 100 bytes onePercent is 0, so
                // every chunk reports; an empty file never enters the loop, so the division by
                // fileSize is never reached.
                long onePercent = (fileSize / 100);
                long copied = 0;
                long nextThreshold = onePercent;
                int read;
                while ((read = inStream.read(buffer)) != -1) {
                    if (OfflineStorageTransferIntentService.cancelled) {
                        Log.d(OfflineStorageTransferIntentService.TAG, "Transfer stopped");
                        break;
                    }
                    outStream.write(buffer, 0, read);
                    copied += read;
                    if (copied >= nextThreshold || copied == fileSize) {
                        // The multiply happens in long before the cast, so large files don't
                        // overflow the intermediate value.
                        progress = (int)(copied * 100 / fileSize);
                        putProgress(map.id, progress);
                        broadcastProgress();
                        nextThreshold += onePercent;
                    }
                }
            } catch (IOException e) {
                // A read or write error cancels this map and every map still queued.
                OfflineStorageTransferIntentService.cancelled = true;
                errorMessage = getString(StringIds.transferFailed);
            }
            // Cancellation by stopTransfers mid-copy also takes this path, deleting the partial
            // file and resetting the map's progress to 0.
            if (OfflineStorageTransferIntentService.cancelled) {
                this.finishMapTransfer(map, false, outFn.getAbsolutePath());
            } else {
                this.finishMapTransfer(map, true, outFn.getAbsolutePath());
            }
        }
    }

}
