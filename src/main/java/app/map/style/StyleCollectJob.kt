/*
 * Collects the offset flow, after passing it through h_2.i, into a StyleCollector built from the
 * controller and the caller's scope.
 */
package app.map.style

import kotlinx.coroutines.CoroutineScope
import x7.d_2
import y7.h_2

internal class StyleCollectJob(
    private val flow: d_2<MapOffset>,
    private val style: MapController
) {

    suspend fun collectOn(
        collectScope: CoroutineScope
    ) {
        h_2.i(flow)
            .collect(
                StyleCollector(style, collectScope)
            )
    }
}
