/*
 * Connects MapFragment2 to the offline-map bridge by reading the camera and visible region of its
 * Mapbox map. That data is used to estimate a download size and to set the area of a new offline
 * map. estimateTileCount checks zoom and coverage, then adds up countTiles for each zoom level.
 * countTiles relies on getTileRange, which projects the far-right and near-left corners to pixels
 * and turns them into tile units with convertToTileCoordinates. startOfflineDownload copies the
 * four visible-region corners into the OfflineMap, stores it through OfflineMapStore, clears the
 * two creation settings flags and opens OfflineActivity.
 */
package offline.map

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentManager
import app.core.SettingsStore
import app.map2.MapFragment2
import app.offlinemap.OfflineMap
import app.offlinemap.OfflineMapStore
import com.mapboxlegacy.mapboxsdk.views.util.IProjectionMath as ProjectionMath
import app.ui.dialog.DialogUtils
import com.melletor.karttaselaincore.offline.OfflineActivity
import com.mapbox.mapboxsdk.geometry.VisibleRegion
import com.mapboxlegacy.mapboxsdk.geometry.LatLng
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * [OfflineMapBridge] implementation backed by the
 * [MapFragment2] and the Mapbox standard SDK.
 */
class MapboxOfflineMapAdapter(private val mapFragment: MapFragment2) : OfflineMapBridge {

    override val center: LatLng?
        get() = mapFragment.userLatLng

    override fun moveCamera(location: LatLng) {
        mapFragment.moveCameraTo(location, null)
    }

    override fun estimateTileCount(): Long? {
        // Without a Mapbox map the estimate is 0, while a missing visible region gives null.
        val mapboxMap = mapFragment.getMapboxMap() ?: return 0L
        val visibleRegion = mapboxMap.projection.visibleRegion ?: return null
        val center = mapboxMap.cameraPosition.target
        val mapSource = SettingsStore.getMapType(mapFragment.context)
        // Acts as the tile edge length in pixels that convertToTileCoordinates divides projected
        // pixels by.
        val scaledSize = DialogUtils.getScaledSize(mapFragment.context, mapSource)
        val mapZoomLevel = mapboxMap.cameraPosition.zoom

        // These checks always run, returning -1 below zoom 4 and -2 when the camera target lies
        // outside the bounds for the source.
        if (mapZoomLevel < 4) return -1L
        if (mapSource.isTerrainNorway) {
            if (center.longitude < 0 || center.longitude > 32.5 ||
                center.latitude < 57.5 || center.latitude > 71.6
            ) return -2L
        } else {
            if (center.longitude < 19 || center.longitude > 31.62 ||
                center.latitude < 59.48 || center.latitude > 70.11
            ) return -2L
        }

        // Highest zoom counted is the maximum minus the source's skip levels, capped at the
        // maximum; the loop then adds each level down to minZoom.
        val maxTile = kotlin.math.min(
            mapboxMap.maxZoomLevel.toInt(),
            mapboxMap.maxZoomLevel.toInt() - mapSource.offlineSkipZoomLevels
        )
        var sum = 0L
        for (i in maxTile downTo mapSource.minZoom) {
            sum += countTiles(visibleRegion, i, mapSource.projection, scaledSize.toFloat())
        }

        val averageSizePerTile = mapSource.averageSizePerTileKb?.toDouble() ?: when (mapSource.kind) {
            "orto" -> 14.0
            "city" -> 10.0
            "nautical" -> 9.0
            "terrain" -> 11.0
            else -> 20.0
        }
        // Size is sum times the per-tile average over 1024, at least 1; e.g. 3072 tiles at the 9.0
        // fallback give 27.
        return max(1.0, sum * averageSizePerTile / 1024).toLong()
    }

    override fun startOfflineDownload(context: Context, offlineMap: OfflineMap) {
        // Returns without storing anything or changing settings when no map or visible region is
        // available.
        val visibleRegion = mapFragment.getMapboxMap()?.projection?.visibleRegion ?: return
        // nearLeft, farLeft, farRight and nearRight are stored as the south-west, north-west,
        // north-east and south-east corners.
        offlineMap.latSouthWest = visibleRegion.nearLeft.latitude
        offlineMap.lonSouthWest = visibleRegion.nearLeft.longitude
        offlineMap.latNorthWest = visibleRegion.farLeft.latitude
        offlineMap.lonNorthWest = visibleRegion.farLeft.longitude
        offlineMap.latNorthEast = visibleRegion.farRight.latitude
        offlineMap.lonNorthEast = visibleRegion.farRight.longitude
        offlineMap.latSouthEast = visibleRegion.nearRight.latitude
        offlineMap.lonSouthEast = visibleRegion.nearRight.longitude

        // The map is inserted before the creation flags are reset and the activity opens.
        OfflineMapStore.getInstance(context).insertOfflineMap(offlineMap)
        SettingsStore.setCreatingOfflineMap(context, false)
        SettingsStore.setCreatingOfflineMapGuideShown(context, false)
        mapFragment.startActivity(Intent(context, OfflineActivity::class.java))
    }

    override fun getFragmentManager(): FragmentManager = mapFragment.parentFragmentManager

    private fun countTiles(
        visibleRegion: VisibleRegion,
        zoom: Int,
        projectionMath: ProjectionMath,
        scaledSize: Float
    ): Long {
        val tileRange = getTileRange(scaledSize, visibleRegion, projectionMath, zoom)
        // Rows are near-left y minus far-right y plus one, columns far-right x minus near-left x
        // plus one; e.g. far-right (5,2) and near-left (3,4) give 3 * 3 = 9 tiles.
        return ((tileRange[1].second + 1 - tileRange[0].second) *
            (tileRange[0].first + 1 - tileRange[1].first)).toLong()
    }

    /**
     * Returns the tile coordinates of the far-right and near-left corners of the
     * visible region, clamped to the highest tile index at [zoom].
     */
    fun getTileRange(
        scaledSize: Float,
        visibleRegion: VisibleRegion,
        projectionMath: ProjectionMath,
        zoom: Int
    ): List<Pair<Float, Float>> {
        val farRightPixel = projectionMath.latLongToPixelXY(
            visibleRegion.farRight.latitude,
            visibleRegion.farRight.longitude,
            zoom.toFloat(),
            null
        )
        val farRightTile = convertToTileCoordinates(scaledSize, farRightPixel.x, farRightPixel.y)
        val nearLeftPixel = projectionMath.latLongToPixelXY(
            visibleRegion.nearLeft.latitude,
            visibleRegion.nearLeft.longitude,
            zoom.toFloat(),
            null
        )
        val nearLeftTile = convertToTileCoordinates(scaledSize, nearLeftPixel.x, nearLeftPixel.y)
        // Highest tile index at this zoom, 2^zoom - 1; e.g. 7 at zoom 3.
        val max = ((1 shl zoom) - 1).toFloat()
        // Index 0 is far-right with x rounded up and y down, index 1 is near-left with x down and
        // y up, so partly visible tiles on each edge fall inside the range.
        return listOf(
            Pair(
                min(max, ceil(farRightTile.first.toDouble()).toFloat()),
                min(max, floor(farRightTile.second.toDouble()).toFloat())
            ),
            Pair(
                min(max, floor(nearLeftTile.first.toDouble()).toFloat()),
                min(max, ceil(nearLeftTile.second.toDouble()).toFloat())
            )
        )
    }

    /**
     * Divides pixel coordinates by the tile size, so pixel 2560 with scaledSize 512 gives 5.0; the
     * fraction is kept for getTileRange to round.
     */
    fun convertToTileCoordinates(scaledSize: Float, x: Float, y: Float): Pair<Float, Float> {
        val x1 = x / scaledSize
        val y1 = y / scaledSize
        return Pair(x1, y1)
    }
}
