package app.offlinemap;

import android.content.Context;
import android.util.Log;

import app.tiles.OfflineTileStore;
import app.ui.dialog.AppStorage;

import io.sentry.Sentry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One row of offline_maps.
 */
public class OfflineMap {

    private static final String logTag = "OfflineMap";

    public String name;
    public String id;
    public Long fileSize;
    public String description;
    public List areas;
    public String status;
    public boolean allowDownloadWithoutWifi;
    public int tilesCount;
    public int totalTiles;
    public long createdTimestamp;
    public boolean inExternalStorage;
    public String tilesDbPath;
    public Double latSouthEast;
    public Double latNorthEast;
    public Double lonNorthEast;
    public Double latSouthWest;
    public Double lonSouthWest;
    public Double latNorthWest;
    public Double lonNorthWest;
    public Double minX;
    public Double maxX;
    public Double minY;
    public Double maxY;
    public Double latSouthEastTile;
    public Double lonSouthEastTile;
    public Double centerX;
    public Double centerY;
    public Double zoom;
    public Double lonSouthEast;
    public String mapId;
    public List<String> mapOverlayIds;
    public Double latNorthWestTile;
    public Double lonNorthWestTile;
    public Double latNorthEastTile;
    public Double lonNorthEastTile;
    public Double latSouthWestTile;
    public Double lonSouthWestTile;
    public Long size;
    public int version;

    /**
     * For example, name "north" gives <storage dir>/offline_maps/north.tiles.
     */
    public static File getInternalTilesFile(Context context, String name) {
        File baseStorageDir = AppStorage.resolveStorageDir(context, false, true);
        return new File(baseStorageDir, "/offline_maps/" + name + ".tiles");
    }

    /**
     * Returns null when there is no removable storage; callers then fall back to internal storage.
     */
    public static File getExternalTilesFile(Context context, String name) {
        File externalStorageDir = AppStorage.getRemovableDir(context);
        if (externalStorageDir == null) {
            return null;
        }
        File tilesFile = new File(externalStorageDir, "/offline_maps/" + name + ".tiles");
        return tilesFile;
    }

    /**
     * Nothing happens when tilesDbPath is null or the file is gone. The tile store is deleted
     * before the database files.
     */
    public void deleteFiles(Context context) {
        if (this.tilesDbPath != null) {
            File dbFile = new File(this.tilesDbPath);
            if (dbFile.exists()) {
                OfflineTileStore mapStore = OfflineTileStore.forMap(context, this);
                mapStore.delete();
                context.deleteDatabase(dbFile.getAbsolutePath());
            }
        }
    }

    /**
     * A null tilesDbPath makes the File constructor throw; this is reported and gives false.
     */
    public boolean dbFileExists() {
        boolean dbFileExists = false;
        try {
            File dbFile = new File(tilesDbPath);
            dbFileExists = dbFile.exists();
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }
        return dbFileExists;
    }

    /**
     * Formats day.month.year in the default time zone; createdTimestamp is in epoch milliseconds.
     * The context is not used.
     */
    public String formatDate(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(new Date(this.createdTimestamp));
    }

    public int getTileCount(Context context) {
        int tileCount = 0;
        OfflineTileStore mapStore = OfflineTileStore.forMap(context, this);
        if (mapStore != null) {
            tileCount = mapStore.count();
        }
        return tileCount;
    }

    public byte[] getTile(Context context, String key) {
        OfflineTileStore mapStore = OfflineTileStore.forMap(context, this);
        if (mapStore != null) {
            return mapStore.getTile(key);
        } else {
            // Returns an empty array, not null, when there is no store.
            return new byte[0];
        }
    }

    /**
     * If external storage was requested but is unavailable, the flag is cleared so the stored row
     * matches where the file actually lives. The file is named after id, not name. The map row is
     * inserted only after the tile store was created.
     */
    public boolean createDatabase(Context context) {
        File tilesFile = null;
        if (this.inExternalStorage) {
            tilesFile = OfflineMap.getExternalTilesFile(context, this.id);
        }
        if (tilesFile == null) {
            this.inExternalStorage = false;
            tilesFile = OfflineMap.getInternalTilesFile(context, this.id);
        }
        File tilesFileDir = tilesFile.getParentFile();
        if (tilesFileDir != null && !tilesFileDir.exists()) {
            if (!tilesFileDir.mkdirs()) {
                Log.w(logTag, "Could not create folder for offline tile DB: " + tilesFileDir.getAbsolutePath());
            }
        }
        this.tilesDbPath = tilesFile.getAbsolutePath();
        try {
            OfflineTileStore mapStore = OfflineTileStore.forMap(context, this);
            mapStore.create();
        } catch (Exception ex) {
            ex.printStackTrace();
            Sentry.captureException(ex);
            return false;
        }
        OfflineMapStore mainStore = OfflineMapStore.getInstance(context);
        mainStore.insertOfflineMap(this);
        return true;
    }

    public boolean saveTile(Context context, String key, byte[] data) {
        OfflineTileStore mapStore = OfflineTileStore.forMap(context, this);
        return (mapStore != null && mapStore.saveTile(key, data));
    }

    public boolean relocateDatabase(Context context, String newDbPath) {
        String oldDbPath = this.tilesDbPath;
        // Start with new DB path and toggle storage location flag
        this.tilesDbPath = newDbPath;
        // Toggling the flag assumes newDbPath is on the other storage. On failure the object keeps
        // the new path and flag.
        this.inExternalStorage = !this.inExternalStorage;
        OfflineMapStore mainStore = OfflineMapStore.getInstance(context);
        int updated = mainStore.updateOfflineMap(this);
        boolean success = (updated == 1);
        // Clean up the old DB only if the metadata was updated
        if (success) {
            File oldDbFile = new File(oldDbPath);
            if (oldDbFile.exists()) {
                // Built from the old file, because forMap would now resolve to newDbPath.
                OfflineTileStore mapStore = new OfflineTileStore(context.getApplicationContext(), new File(oldDbPath), this.id);
                mapStore.delete();
                context.deleteDatabase(oldDbFile.getAbsolutePath());
            }
        }
        return success;
    }

}
