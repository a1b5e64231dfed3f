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
   * One size shared by every instance, passed to the superclass at construction.
   */
  private static int tileCacheSize = 10000;
  private Context context;
  /**
   * The old map SDK 0.7.4 keeps its own tile size private and fixed, so the layer answers its own.
   */
  private int mTileSizePixels;

  public OfflineWebTileLayer(Context context, String name, ProjCoordinate tlCoord, ProjCoordinate brCoord,
              int minZoom, int maxZoom, String srsCode, int tileSize, Projection projection) {
    super(DialogUtils.withLocaleSuffix(context, name), srsCode, true, tileCacheSize);
    this.context = context;
    mTileSizePixels = tileSize;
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

  @Override
  public int getTileSizePixels() {
    return mTileSizePixels;
  }
}
