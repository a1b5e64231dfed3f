package cache;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.tileprovider.MapTileCache;

import app.ui.dialog.BackgroundTask;

/**
 * Empties the map tile cache on disk. The map view keeps one disk cache for the tiles of every
 * map, so all cached tiles go whatever the map id; null names no map.
 */
public class ClearCacheTask extends BackgroundTask {

	private final String mapId;

	public ClearCacheTask(Context context, String mapId) {
		this.mapId = mapId;
	}

	@Override
	public void execute(Context context) {
		new MapTileCache(context).purgeDiskCache();
	}
}
