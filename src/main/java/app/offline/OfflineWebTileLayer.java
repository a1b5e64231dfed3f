package app.offline;

import app.ui.dialog.DialogUtils;

import android.content.Context;

import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;

import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class OfflineWebTileLayer extends WebSourceTileLayer {
  /**
   * One size shared by every instance. 0.7.4's layers take no cache size (the map view's tile
   * cache is shared), so it is not passed on.
   */
  private static int tileCacheSize = 10000;
  private Context context;
  private int tileSizePixels;

  public OfflineWebTileLayer(Context context, String name, ProjCoordinate tlCoord, ProjCoordinate brCoord,
              int minZoom, int maxZoom, String srsCode, int tileSize, Projection projection) {
    super(DialogUtils.withLocaleSuffix(context, name), srsCode, true);
    this.context = context;
    tileSizePixels = tileSize;
    // Unlike OfflineTileLayer, a null projection is not allowed here and throws.
    ProjCoordinate tl = projection.inverseProject(tlCoord, new ProjCoordinate());
    ProjCoordinate br = projection.inverseProject(brCoord, new ProjCoordinate());
    // Center midpoint is computed in projected units before inverse projection; for y from 0 to
    // 200 it is 0 + (200 - 0) / 2 = 100.
    ProjCoordinate center = projection.inverseProject(
            new ProjCoordinate(
                    brCoord.x + (tlCoord.x - brCoord.x)/2.0,
                    tlCoord.y + (brCoord.y - tlCoord.y)/2.0), new ProjCoordinate());

    mBoundingBox = new BoundingBox(br.y, tl.x, tl.y, br.x);
    mCenter = new LatLng(center.y, center.x);
    mMinimumZoomLevel = minZoom;
    mMaximumZoomLevel = maxZoom;

  }

  // 0.7.4 keeps its own tile size private at 256; the size given at construction is told here.
  @Override
  public int getTileSizePixels() {
    return tileSizePixels;
  }
}
