package app.map2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.mapbox.mapboxsdk.maps.Style
import ui.themed.ImageTintUtils

object MapIconRegistry {
    /**
     * Cluster keys append the count's toString(), so an Int 12 gives "cluster_icon_12" but a
     * Double 12.0 gives "cluster_icon_12.0", a separate image.
     */
    val clusterIconPrefix = "cluster_icon_"
    val infoWindowImageId: String = "info_window_image"
    /**
     * Maps icon keys to drawable resource ids, and many keys share one id. With mapOf a repeated
     * key keeps only its last value, so keys must stay unique.
     */
    val iconImages = mapOf(
        "pin" to 2131231107,
        "place_marker" to 2131231137,
        "edit_marker" to 2131231145,
        "nav_marker" to 2131231126,
        "tracker_pin" to 2131231109,
        "tracker_marker" to 2131231112,
        "clock_icon" to 2131231009,
        "location_icon" to 2131231097,
        "202" to 2131231045,
        "204" to 2131231064,
        "206" to 2131231044,
        "207" to 2131231053,
        "301" to 2131231054,
        "302" to 2131231052,
        "304" to 2131231052,
        "1212" to 2131231052,
        "1213" to 2131231052,
        "1214" to 2131231052,
        "1217" to 2131231052,
        "1218" to 2131231052,
        "1219" to 2131231052,
        "1220" to 2131231052,
        "1311" to 2131231052,
        "1313" to 2131231052,
        "1314" to 2131231052,
        "1315" to 2131231052,
        "1317" to 2131231052,
        "1399" to 2131231052,
        "1611" to 2131231052,
        "1612" to 2131231052,
        "1613" to 2131231052,
        "1614" to 2131231064,
        "1615" to 2131231052,
        "1699" to 2131231053,
        "1911" to 2131231052,
        "2111" to 2131231053,
        "2112" to 2131231053,
        "2117" to 2131231053,
        "2211" to 2131231054,
        "2212" to 2131231054,
        "2213" to 2131231054,
        "2214" to 2131231044,
        "2215" to 2131231058,
        "2216" to 2131231049,
        "2217" to 2131231069,
        "2221" to 2131231069,
        "2222" to 2131231058,
        "2223" to 2131231069,
        "2224" to 2131231069,
        "2225" to 2131231044,
        "2226" to 2131231064,
        "2229" to 2131231055,
        "2230" to 2131231064,
        "2233" to 2131231068,
        "2234" to 2131231068,
        "2238" to 2131231056,
        "2239" to 2131231046,
        "2240" to 2131231054,
        "2241" to 2131231044,
        "2242" to 2131231052,
        "2243" to 2131231054,
        "2244" to 2131231044,
        "2317" to 2131231066,
        "2411" to 2131231070,
        "2412" to 2131231070,
        "2413" to 2131231070,
        "2499" to 2131231070,
        "2513" to 2131231040,
        "4111" to 2131231043,
        "4112" to 2131231043,
        "4113" to 2131231043,
        "4114" to 2131231043,
        "4199" to 2131231043,
        "3111" to 2131231057,
        "5118" to 2131231044,
        "8211" to 2131231045,
        "8212" to 2131231045,
        "8213" to 2131231045,
        "7111" to 2131231063,
        "7112" to 2131231063,
        "7113" to 2131231063,
        "7114" to 2131231063,
        "7115" to 2131231063,
        "7116" to 2131231063,
        "7117" to 2131231063,
        "7118" to 2131231063,
        "7119" to 2131231063,
        "7120" to 2131231063,
        "7199" to 2131231063,
        "203" to 2131231042,
        "205" to 2131231051,
        "201" to 2131231049,
        "5120" to 2131231042,
        "5130" to 2131231042,
        "5140" to 2131231042,
        "5150" to 2131231042,
        "2311" to 2131231051,
        "2313" to 2131231051,
        "2314" to 2131231051,
        "8214" to 2131231051,
        "8215" to 2131231051,
        "8216" to 2131231051,
        "8217" to 2131231051,
        "3210" to 2131231062,
        "3220" to 2131231062,
        "3230" to 2131231062,
        "3240" to 2131231062,
        "3118" to 2131231062,
        "4403" to 2131231067,
        "4411" to 2131231041,
        "4404" to 2131231065,
        "4405" to 2131231065,
        "4412" to 2131231041,
        "4460" to 2131231050,
        "4440" to 2131231060,
        "4430" to 2131231067,
        "4421" to 2131231061,
        "4402" to 2131231060,
        "4401" to 2131231067,
        "4451" to 2131231042,
        "4422" to 2131231061,
        "4452" to 2131231042,
        "9111" to 2131231065,
        "9112" to 2131231065,
        "9114" to 2131231041,
        "9118" to 2131231060,
        "9120" to 2131231071,
        "9121" to 2131231061,
        "9122" to 2131231061,
        "9124" to 2131231067,
        "9125" to 2131231042,
        "9126" to 2131231042
    )

    fun addClusterIcon(context: Context, style: Style, count: Number) {
        // Nothing is built when style.getImage already returns something for this key. If the bitmap
        // comes back null, nothing is added and the next call tries again.
        if (style.getImage(clusterIconPrefix + count) == null) {
            createClusterBitmap(context, count.toString())?.let {
                style.addImage(
                    clusterIconPrefix + count,
                    it
                )
            }
        }
    }

    // Icons of the form "<drawable>;<color>" are built from a drawable resource and a color.
    fun addSizedIcon(context: Context, style: Style, icon: String) {
        // Keys without ";" are ignored here. Existing keys are skipped, so each tinted icon is
        // created at most once.
        if (icon.contains(";") && style.getImage(icon) == null) {
            // Only the first two parts are used, so "1;2;3" acts as "1;2". Each part must parse as
            // an Int: "x;" or a hex color such as "1;#fff" throws NumberFormatException.
            val sizeArr = icon.split(";")
            ImageTintUtils.createTintedDrawable(
                context,
                sizeArr[0].toInt(),
                sizeArr[1].toInt(),
                context.resources.getDimension(2131165295).toInt()
            )?.let {
                // A null drawable from createTintedDrawable adds nothing, so the key stays absent
                // and a later call retries.
                style.addImage(
                    icon,
                    it
                )
            }
        }
    }

    /**
     * The white text color goes in as a hex string, matching the two literal hex colors passed
     * beside it.
     */
    private fun createClusterBitmap(context: Context, text: String): Bitmap? {
        return ImageTintUtils.createTextBitmap(
            context,
            null,
            ImageTintUtils.colorToHex(Color.WHITE),
            "#262951",
            context.resources.getDimensionPixelSize(2131165272),
            context.resources.getDimensionPixelSize(2131165271),
            text,
            "#4550a3",
            context.resources.getDimension(2131165270).toInt()
        )
    }

}
