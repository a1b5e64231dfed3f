/*
 * Deletes every offline map whose status is "pending_delete", removing its files and then its
 * record from the store. Each deletion sends an "offline_maps_deleted" local broadcast, and one
 * more is sent at the end, so listeners hear it even when no map matched.
 */
package com.melletor.karttaselaincore.offline;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.broadcast.LocalBroadcast;
import app.offlinemap.OfflineMap;
import app.offlinemap.OfflineMapStore;

import com.melletor.karttaselaincore.features.FeaturesDbDownloadIntentService;

import java.util.ArrayList;

public class OfflineMapDeleteIntentService extends JobIntentService {

    private static final String TAG = FeaturesDbDownloadIntentService.class.getSimpleName();
    /**
     * The job ID is the hash of TAG's simple-name string, so it stays the same on every run and
     * every enqueueWork call here uses it.
     */
    static final int JOB_ID = TAG.hashCode();

    public static void enqueueDelete(Context context) {
        Intent intent = new Intent(context, OfflineMapDeleteIntentService.class);
        JobIntentService.enqueueWork(context, OfflineMapDeleteIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        ArrayList<OfflineMap> maps = OfflineMapStore.getInstance(this).getOfflineMaps(new String[] {"pending_delete"},
                                                                                           null);
        if (maps.size() > 0) {
            // process the maps in order
            for (OfflineMap map : maps) {
                // The files go before the store record, so a map is never left listed in the store
                // without its files having been removed first.
                map.deleteFiles(this);
                OfflineMapStore.getInstance(this).deleteOfflineMap(map.id);
                broadcastMapsDeleted();
            }
        }
        // maps deleted from the offline maps list
        broadcastMapsDeleted();
    }

    private void broadcastMapsDeleted() {
        Intent ui = new Intent("offline_maps_deleted");
        LocalBroadcast.getInstance(this).sendBroadcast(ui);
    }
}
