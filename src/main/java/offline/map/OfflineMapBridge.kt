package offline.map

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.offlinemap.OfflineMap
import com.mapboxlegacy.mapboxsdk.geometry.LatLng

/**
 * What the offline download controls and the map fragment need from the map shown: the user's
 * location, moving there, the size estimate of the visible area and starting its download.
 */
interface OfflineMapBridge {

    /** The user's location, or null when none is known. */
    val center: LatLng?

    fun moveCamera(location: LatLng)

    /**
     * Download size of the visible area in megabytes; null when it cannot be told yet, -1 when
     * zoomed out too far and -2 outside the covered area.
     */
    fun estimateTileCount(): Long?

    fun startOfflineDownload(context: Context, offlineMap: OfflineMap)

    fun getFragmentManager(): FragmentManager
}
