/*
 * Converts dp to whole pixels by the display density, truncating any fraction.
 */
package app.map2

import android.content.Context

object DensityUtils {
    fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
