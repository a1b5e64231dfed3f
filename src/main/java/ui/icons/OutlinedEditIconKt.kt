/*
 * Builds a 24 by 24 dp outlined edit ImageVector on the first call and caches it in a file-private
 * variable, so later calls return the same instance without rebuilding it.
 */
package ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the first getEditIcon call; afterwards it holds the built vector.
 */
private var editIconCache: ImageVector? = null

fun getEditIcon(catalog: Icons.Outlined): ImageVector {
    editIconCache?.let { return it }
    return ImageVector.Builder(
        name = "Outlined.Edit",
        defaultWidth = 24.0.dp,
        defaultHeight = 24.0.dp,
        viewportWidth = 24.0f,
        viewportHeight = 24.0f
    ).apply {
        // Drawn as one filled path of three subpaths: the hollow inner body, the rounded cap at
        // the top right near (17.66, 3), and the outer body.
        path(
            fill = SolidColor(Color.Black),
            fillAlpha = 1.0f,
            strokeAlpha = 1.0f,
            strokeLineWidth = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Bevel,
            strokeLineMiter = 1.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // This inner contour runs opposite to the outer body contour, with shoelace sums of
            // about +34 versus -180. Under NonZero fill it therefore cancels the outer fill and
            // leaves only a thin outline.
            moveTo(14.06f, 9.02f)
            lineToRelative(0.92f, 0.92f)
            lineTo(5.92f, 19.0f)
            lineTo(5.0f, 19.0f)
            verticalLineToRelative(-0.92f)
            lineToRelative(9.06f, -9.06f)
            moveTo(17.66f, 3.0f)
            curveToRelative(-0.25f, 0.0f, -0.51f, 0.1f, -0.7f, 0.29f)
            lineToRelative(-1.83f, 1.83f)
            lineToRelative(3.75f, 3.75f)
            lineToRelative(1.83f, -1.83f)
            curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
            lineToRelative(-2.34f, -2.34f)
            curveToRelative(-0.2f, -0.2f, -0.45f, -0.29f, -0.71f, -0.29f)
            close()
            moveTo(14.06f, 6.19f)
            lineTo(3.0f, 17.25f)
            lineTo(3.0f, 21.0f)
            horizontalLineToRelative(3.75f)
            lineTo(17.81f, 9.94f)
            lineToRelative(-3.75f, -3.75f)
            close()
        }
    }.build().also { editIconCache = it }
}
