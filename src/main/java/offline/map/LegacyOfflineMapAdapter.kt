/*
 * Adapts the legacy map fragment to the offline-map bridge. It reports the map position, moves the
 * camera, estimates how large a download of the visible area would be, and starts an offline map
 * from the viewport. The estimate adds up per-zoom tile counts from tileCount over the current
 * bounding box and scales the total by a per-tile size. startOfflineDownload writes the four
 * viewport corners into the given OfflineMap and creates its database; only if that succeeds does
 * it clear the two creation settings flags and open OfflineActivity.
 */
package offline.map

import android.content.Context
import android.content.Intent
import android.graphics.Point
import androidx.fragment.app.FragmentManager
import app.core.SettingsStore
import app.map2.MapFragment
import app.offlinemap.OfflineMap
import com.melletor.karttaselaincore.R
import com.melletor.karttaselaincore.offline.OfflineActivity
import com.melletor.karttaselaincore.utils.DialogUtils
import com.mapboxlegacy.mapboxsdk.geometry.BoundingBox
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import com.mapboxlegacy.mapboxsdk.util.GeometryMath
import com.mapboxlegacy.mapboxsdk.views.util.Projection
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * [OfflineMapBridge] implementation backed by the legacy [MapFragment]
 * and the Mapbox-legacy SDK.
 */
class LegacyOfflineMapAdapter(private val mapFragment: MapFragment) : OfflineMapBridge {

    override val center: LatLng
        get() = mapFragment.position

    override fun moveCamera(location: LatLng) {
        mapFragment.tryMoveTo(location, null)
    }

    /**
     * Estimates the download size of the current viewport as tile count times the
     * average tile size, divided by 1024.
     *
     * Returns null when the bounding box is not available, -1 when zoomed out too far
     * and -2 when the map center is outside the covered area.
     */
    override fun estimateTileCount(): Long? {
        val mapView = mapFragment.activeMapView
        val projection = mapView.projection
        val box = projection.boundingBox ?: return null

        val center = mapView.center
        val mapSource = SettingsStore.getMapType(mapView.context)

        // Zoom and coverage checks are skipped while the map is animating.
        if (!mapView.isAnimating) {
            if (mapView.getZoomLevel(false) < 4.0f) return -1L
            if (mapSource.isTerrainNorway) {
                if (center.longitude < 0 || center.longitude > 32.5 ||
                    center.latitude < 57.5 || center.latitude > 71.6
                ) return -2L
            } else {
                if (center.longitude < 19 || center.longitude > 31.62 ||
                    center.latitude < 59.48 || center.latitude > 70.11
                ) return -2L
            }
        }

        // Highest zoom to count is the map's maximum minus the source's skip levels, never above
        // the maximum itself; e.g. maximum 18 with 2 skipped levels gives 16.
        val maxTile = min(
            mapView.maxZoomLevel.toInt(),
            mapView.maxZoomLevel.toInt() - mapSource.offlineSkipZoomLevels
        )
        var sum = 0L
        // If minZoom is above maxTile the range is empty, sum stays 0 and the result falls to the
        // floor of 1.
        for (i in maxTile downTo mapSource.minZoom) sum += tileCount(box, i, projection)

        // A per-source average size takes precedence; otherwise a fallback is chosen by the source
        // kind.
        val averageSizePerTile = mapSource.averageSizePerTileKb?.toDouble() ?: when (mapSource.kind) {
            "orto" -> 14.0
            "city" -> 10.0
            "nautical" -> 9.0
            "terrain" -> 11.0
            else -> 20.0
        }
        // Sum times average is a Double, divided by 1024 and never below 1; e.g. 2048 tiles at
        // 11.0 gives 2048 * 11 / 1024 = 22.
        return max(1.0, sum * averageSizePerTile / 1024).toLong()
    }

    override fun startOfflineDownload(context: Context, offlineMap: OfflineMap) {
        val activeMapView = mapFragment.activeMapView
        // Corners come from the on-screen viewport rectangle converted at the current zoom.
        val rect = GeometryMath.viewPortRect(activeMapView.projection, null)
        val sw = Projection.pixelXYToLatLong(
            rect.left.toDouble(), rect.bottom.toDouble(),
            activeMapView.zoomLevel
        )
        val nw = Projection.pixelXYToLatLong(
            rect.left.toDouble(), rect.top.toDouble(),
            activeMapView.zoomLevel
        )
        val ne = Projection.pixelXYToLatLong(
            rect.right.toDouble(), rect.top.toDouble(),
            activeMapView.zoomLevel
        )
        val se = Projection.pixelXYToLatLong(
            rect.right.toDouble(), rect.bottom.toDouble(),
            activeMapView.zoomLevel
        )

        offlineMap.latSouthWest = sw.latitude.toDouble()
        offlineMap.lonSouthWest = sw.longitude.toDouble()
        offlineMap.latNorthWest = nw.latitude.toDouble()
        offlineMap.lonNorthWest = nw.longitude.toDouble()
        offlineMap.latNorthEast = ne.latitude.toDouble()
        offlineMap.lonNorthEast = ne.longitude.toDouble()
        offlineMap.latSouthEast = se.latitude.toDouble()
        offlineMap.lonSouthEast = se.longitude.toDouble()
        offlineMap.inExternalStorage = SettingsStore.isOfflineMapInExternalMemory(context)

        // On failure the dialog is shown and the method returns before the settings flags are
        // reset or the activity opens, leaving the creation state unchanged.
        if (!offlineMap.createDatabase(context)) {
            DialogUtils.showMessageDialog(
                context,
                context.getString(R.string.offline_map_creation_failure),
                context.getString(R.string.external_memory_not_available_message)
            )
            return
        }
        SettingsStore.setCreatingOfflineMap(context, false)
        SettingsStore.setCreatingOfflineMapGuideShown(context, false)
        mapFragment.startActivity(Intent(context, OfflineActivity::class.java))
    }

    override fun getFragmentManager(): FragmentManager = mapFragment.parentFragmentManager

    /**
     * Counts tiles covering box at zoom by converting its north-east and south-west corners to
     * pixel and then tile coordinates.
     */
    private fun tileCount(box: BoundingBox, zoom: Int, projection: Projection): Long {
        val ne = Projection.latLongToPixelXY(box.latNorth, box.lonEast, zoom.toFloat(), null)
        val sw = Projection.latLongToPixelXY(box.latSouth, box.lonWest, zoom.toFloat(), null)
        // The north-east pixel is rounded up in x and down in y, then shifted one tile right and
        // one up, so the range reaches a tile past the box.
        val neXY = Point().also {
            Projection.pixelXYToTileXY(ceil(ne.x.toDouble()).toInt(), floor(ne.y.toDouble()).toInt(), it)
        }
        neXY.offset(1, -1)
        // The south-west corner is rounded the opposite way and shifted one tile left and down,
        // widening the range on that side too.
        val swXY = Point().also {
            Projection.pixelXYToTileXY(floor(sw.x.toDouble()).toInt(), ceil(sw.y.toDouble()).toInt(), it)
        }
        swXY.offset(-1, 1)
        // Rows times columns, both inclusive; e.g. north-east tile (11,3) and south-west tile
        // (7,7) give (7-3+1) * (11-7+1) = 25.
        return ((swXY.y - neXY.y + 1) * (neXY.x - swXY.x + 1)).toLong()
    }
}
