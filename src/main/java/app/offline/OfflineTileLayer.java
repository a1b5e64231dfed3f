/*
 * Serves map tiles from downloaded offline maps instead of the network. setOfflineLayers must run
 * first: it stores the offline maps in shared static state and records, per map id, a cache key
 * built from the main and overlay sources, plus zoom limits. getDrawableFromTile matches the
 * downloader's cache key against those keys. For each matching map it either loads the tile
 * directly or, above the stored zoom range, crops and scales an ancestor tile. The result is
 * written into the downloader's cache rather than returned.
 */
package app.offline;

import app.core.MapSource;
import app.core.SettingsStore;
import app.offlinemap.OfflineMap;
import app.ui.dialog.DialogUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTile;
import com.mapboxlegacy.mapboxsdk.tileprovider.MapTileKeys;
import com.mapboxlegacy.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapboxlegacy.mapboxsdk.tileprovider.tilesource.TileLayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class OfflineTileLayer extends TileLayer {
  /**
   * Shared by all instances; setOfflineLayers replaces the list and refreshes the per-map maps
   * below, keyed by OfflineMap.id.
   */
  public static ArrayList offlineLayers = new ArrayList();
  /**
   * Only this map is cleared on each refresh; the zoom maps below have their entries overwritten
   * per id.
   */
  public static Map layerCacheKeys = new HashMap();
  public static Map layerMaxZoom = new HashMap();
  public static Map layerMinZoom = new HashMap();
  /**
   * Holds each map's default count of skipped top zoom levels, taken from
   * getOfflineSkipZoomLevels.
   */
  public static Map layerDefaultZoom = new HashMap();
  /**
   * When this holds an entry for a map id, its skip count is used in place of layerDefaultZoom's.
   */
  public static Map layerZoomOverride = new HashMap();
  private Context context;
  /**
   * The pixel edge that cropped ancestor tiles are scaled to, also reported by getTileSizePixels.
   */
  private int tileSizePixels;

  public OfflineTileLayer(Context context, String name, ProjCoordinate tlCoord, ProjCoordinate brCoord,
              int minZoom, int maxZoom, String srsCode, int tileSize, Projection projection) {
    super(DialogUtils.withLocaleSuffix(context, name), srsCode);
    this.context = context;
    tileSizePixels = tileSize;
    // Without a projection, the bounding box and center stay as the superclass set them.
    if (projection != null) {
      ProjCoordinate tl = projection.inverseProject(tlCoord, new ProjCoordinate());
      ProjCoordinate br = projection.inverseProject(brCoord, new ProjCoordinate());
      // The center is the midpoint of the corners in projected space, then inverse-projected;
      // corners at x 0 and 100 give x 50.
      ProjCoordinate center = projection.inverseProject(
              new ProjCoordinate(
                      brCoord.x + (tlCoord.x - brCoord.x) / 2.0,
                      tlCoord.y + (brCoord.y - tlCoord.y) / 2.0), new ProjCoordinate());

      // After inverse projection, y is latitude and x is longitude, as the LatLng built from
      // center.y and center.x shows.
      mBoundingBox = new BoundingBox(br.y, tl.x, tl.y, br.x);
      mCenter = new LatLng(center.y, center.x);
    }
    mMinimumZoomLevel = minZoom;
    mMaximumZoomLevel = maxZoom;
  }

  public static void setOfflineLayers(Context context, ArrayList _offlineLayers) {
    offlineLayers = _offlineLayers;
    layerCacheKeys.clear();
    for (OfflineMap layerKey : (ArrayList<OfflineMap>) offlineLayers) {
      // The main map source must be found, since its zoom fields are read below; overlay ids that
      // resolve to null are skipped.
      MapSource mainMap = MapSource.findById(context, layerKey.mapId);
      List underlays = new ArrayList();
      for (String id : (List<String>) layerKey.mapOverlayIds) {
        MapSource source = MapSource.findById(context, id);
        if (source != null) {
          underlays.add(source);
        }
      }
      // Gets the same locale suffix as layer names in the constructor, so a layer's cache key can
      // match it.
      String cacheKey = DialogUtils.withLocaleSuffix(context,
              SettingsStore.joinMapIds(mainMap, underlays));
      layerCacheKeys.put(layerKey.id, cacheKey);
      layerMaxZoom.put(layerKey.id, mainMap.maxZoom);
      layerMinZoom.put(layerKey.id, mainMap.minZoom);
      layerDefaultZoom.put(layerKey.id, mainMap.getOfflineSkipZoomLevels());
    }
  }

  @Override
  public Drawable getDrawableFromTile(final MapTileDownloader mapTileDownloader,
                                      MapTile tile, final boolean hdpi) {
    String key = MapSource.tileKey(mCacheKey, tile.getX(), tile.getY(), tile.getZ());
    // 0.7.4's tile key adds the tile's z/x/y to the layer's; the downloader tells the layer's own.
    String cacheKey = mapTileDownloader.getCacheKey();
    // Without a valid subscription, no offline lookup happens and null is returned.
    if (SettingsStore.isSubscriptionValid(context)) {
      for (OfflineMap layerKey : (ArrayList<OfflineMap>)offlineLayers) {
        // A map serves this tile only if its cache key matches and the tile is at or above its
        // minimum zoom. Several maps can match, and each is tried in list order.
        if (cacheKey.equals(layerCacheKeys.get(layerKey.id)) &&
                tile.getZ() >= (Integer) layerMinZoom.get(layerKey.id)) {
          Map zoomMap = layerDefaultZoom;
          if (layerZoomOverride.get(layerKey.id) != null) {
            zoomMap = layerZoomOverride;
          }
          int skipLevels = (Integer) zoomMap.get(layerKey.id);
          int maxZoom = (Integer) layerMaxZoom.get(layerKey.id);
          // Highest zoom actually stored; e.g. maxZoom 18 with 2 skipped levels gives 16, so a z
          // 18 tile must come from an ancestor.
          int minOffZoom = maxZoom - skipLevels;
          if (tile.getZ() > minOffZoom) {
            // Walks up at most skipLevels levels. For z 18 with skip 2 it tries 17 and 16, and
            // only 16 passes the check below. For z 17 it tries 16 first, then 15.
            for (int z = tile.getZ() - 1; tile.getZ() - z <= skipLevels; z--) {
              // Try zooming on up level till out of range
              if (z <= minOffZoom) {
                String tileId = MapTileKeys.getParentTileQuadKey(tile, tile.getZ() - z);
                String parentKey = MapSource.hashedKey(mCacheKey, tileId, z);
                byte[] tileBytes = layerKey.getTile(context, parentKey);
                // An empty array means no stored tile at that level, so the next ancestor is
                // tried.
                if (tileBytes.length > 0) {
                  Bitmap bmTile = BitmapFactory.decodeByteArray(tileBytes,
                          0, tileBytes.length);
                  // Get pixel bounds to crop for this tile
                  Rect pixelRect =
                          MapTileKeys.getTileRectWithinParentTile(tile, tileId, bmTile.getWidth());
                  // Cuts out the square of the ancestor that covers this tile, then scales it up
                  // to the layer's tile size.
                  bmTile = Bitmap.createBitmap(bmTile, pixelRect.left, pixelRect.top,
                          pixelRect.width(), pixelRect.height());
                  // Scale and put into cache
                  bmTile = Bitmap.createScaledBitmap(bmTile, tileSizePixels, tileSizePixels, true);
                  if (mapTileDownloader.getCache().putTileBitmap(tile, bmTile) != null) {
                    // This leaves only the ancestor loop; any remaining offline maps are still
                    // checked.
                    break;
                  } else {
                    Log.d("KsOfflineTileLayer", "Failed to read existing tile from " +
                            "offline map: " + key);
                  }
                }
              }
            }
          } else {
            // Within the stored range, the tile is looked up directly by its own key.
            byte[] tileBytes = layerKey.getTile(context, key);
            if (tileBytes.length > 0) {
              // Readable, try to load out and return it.
              InputStream isTile = new ByteArrayInputStream(tileBytes);
              if (mapTileDownloader.getCache().putTileStream(tile, isTile, null) != null) {
                // Success also returns null; the tile is left in the downloader's cache.
                return null;
              } else {
                Log.d("KsOfflineTileLayer", "Failed to read existing tile from " +
                        "offline map: " + key);
              }
            }
          }
        }
      }
    }
    return null;
  }

  // 0.7.4 keeps its own tile size private at 256; the size given at construction is told here.
  @Override
  public int getTileSizePixels() {
    return tileSizePixels;
  }

  /**
   * Reports no network use, since tiles come from offline storage.
   */
  public boolean getUsesDataConnection() {
    return false;
  }
}
