/*
 * Draws over the map an arrow pointing from the screen center toward the navigated marker held in
 * settings, labelled with its distance from the camera target. setMap must supply both the map
 * view and the map first; until then onDraw returns without drawing. Each onDraw rebuilds the
 * marker map from settings, rotates the canvas against the map view's View rotation and moves the
 * origin to the center. For each marker it then builds a matrix that places and turns the arrow,
 * tints it by selection, draws the label or a close icon, and stores a screen-space hit box on the
 * marker.
 */
package com.melletor.karttaselain.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.melletor.karttaselain.R
import app.core.SettingsStore
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapboxlegacy.mapboxsdk.util.CanvasUtils
import kotlin.math.atan2
import kotlin.math.min

class DirectionsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private enum class MarkerType {
        Marker,
        Feature
    }

    private val enabled = true
    private val textPaint = Paint()
    private var arrowBitmap: Bitmap
    private var closeBitmap: Bitmap
    private var mapboxMap: MapboxMap? = null
    private var mapView: MapView? = null
    private val matrix = Matrix()
    private val arrowScale: Float = 1.5f
    private var selectedId: String? = null
    /**
     * Fixed key under which the single navigated location is stored in markers.
     */
    private val locationId: String = "quick_navigtion_location"
    private var normalColor: Int = 0
    private var selectedColor: Int = 0
    private var editing: Boolean = false

    /**
     * Keyed by marker id and replaced with a fresh map on each updateMarkers call, so every draw
     * starts from new RouteMarker objects.
     */
    private var markers: MutableMap<String, RouteMarker> = mutableMapOf()

    /**
     * Two RouteMarkers are equal when their ids match, whatever their position or type.
     */
    private class RouteMarker(val position: LatLng, val id: String, private val type: MarkerType) {
        var hitBox: RectF? = null
        var isWithinRange: Boolean = false

        override fun equals(other: Any?): Boolean {
            return if (other is RouteMarker) TextUtils.equals(this.id, other.id) else false
        }
    }

    init {
        val res = context.resources
        arrowBitmap = BitmapFactory.decodeResource(res, R.drawable.quick_navi_arrow)
        closeBitmap = BitmapFactory.decodeResource(res, R.drawable.map_icon_close_qn)

        textPaint.apply {
            textSize = context.resources.getDimension(R.dimen.quick_navi_text_size)
            color = Color.WHITE
        }

        // normalColor is a fixed resource color; selectedColor comes from a theme setting, with
        // selected_field_border passed as the default.
        normalColor = res.getColor(R.color.navi_arrow_default_color)
        selectedColor = SettingsStore.getCustomColor(
            context,
            SettingsStore.ThemeColorKey.DirectionArrowSelectedColor,
            ContextCompat.getColor(context, R.color.selected_field_border)
        )
    }

    /**
     * Produces at most one entry: the navigated marker's location under locationId, or an empty
     * map when there is no navigated marker or it has no location.
     */
    private fun updateMarkers() {
        markers = mutableMapOf()
        SettingsStore.getNavigatedMarker(context)
        val marker = SettingsStore.getNavigatedMarker(context)
        val coordinates = marker?.location

        if (coordinates != null) {
            val existingOrNew =
                markers.getOrPut(locationId) {
                    RouteMarker(
                        LatLng(coordinates.latitude, coordinates.longitude),
                        locationId,
                        MarkerType.Feature
                    )
                }
            markers[locationId] = existingOrNew
        } else {
            markers.remove(locationId)
        }
    }

    /**
     * mapboxMap may be null, in which case onDraw keeps drawing nothing; invalidate requests a
     * redraw with the new references.
     */
    fun setMap(mapView: MapView, mapboxMap: MapboxMap?) {
        this.mapView = mapView
        this.mapboxMap = mapboxMap

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mapView = this.mapView ?: return
        val mapboxMap = this.mapboxMap ?: return

        // Canvas center taken from the clip bounds' left and bottom edges; the canvas is turned by
        // the negative View rotation of the map view about this point.
        val map = Point(canvas.getClipBounds().left + canvas.getWidth() / 2, canvas.getClipBounds().bottom - canvas.getHeight() / 2)

        canvas.save()
        canvas.rotate(-mapView.rotation, map.x.toFloat(), map.y.toFloat())

        // Recomputed after the rotation from the same clip bounds and used to move the origin, so
        // the marker offsets below are relative to the center.
        val mark = Point(canvas.getClipBounds().left + canvas.getWidth() / 2, canvas.getClipBounds().bottom - canvas.getHeight() / 2)
        canvas.translate(mark.x.toFloat(), mark.y.toFloat())

        updateMarkers()
        if (enabled) {
            for (marker in markers.values) {
                val markerHeight: Float = arrowBitmap.height * arrowScale

                val distanceMeters = marker.position.distanceTo(mapboxMap.cameraPosition.target).toFloat()
                val s: String
                // Above 1000 m the label uses kilometres, e.g. 2500 m passes 2.5 to
                // distance_kilometers; otherwise the raw meters go to distance_meters.
                if (distanceMeters > 1000f) {
                    s = String.format(context.getString(R.string.distance_kilometers), distanceMeters / 1000f)
                } else {
                    s = String.format(context.getString(R.string.distance_meters), distanceMeters)
                }
                val width = textPaint.measureText(s)
                val markerPixel = mapboxMap.projection.toScreenLocation(marker.position)

                // Marker offset from the map view's center in pixels. deg is its bearing clockwise
                // from screen-up, since atan2(cx, -cy) is 0 for a point straight above and 90 for
                // one straight to the right.
                val cx = markerPixel.x - mapView.width / 2.0f
                val cy = markerPixel.y - mapView.height / 2.0f

                val distance = Math.sqrt((cx * cx + cy * cy).toDouble())
                val deg = Math.toDegrees(atan2(cx, -cy).toDouble()).toFloat()

                // A marker farther from the center than a thirtieth of the arrow bitmap width is
                // drawn and marked out of range; a nearer one is skipped unless editing is on and
                // it is already marked in range. Example: a 90 px wide arrow gives a 3 px
                // threshold.
                if (distance > arrowBitmap.width / 30f) {
                    marker.isWithinRange = false
                } else if (!editing || !marker.isWithinRange) {
                    continue
                }

                // Markers in range or exactly at the center get no rotation; otherwise the arrow
                // turns toward deg.
                val rotation = if (marker.isWithinRange || distance == 0.0) 0f else deg

                // Centers the arrow horizontally and lifts it above the origin by the marker's
                // distance, capped at 1.5 arrow heights, so distant markers sit at a fixed radius;
                // postRotate then swings it around the center.
                matrix.setTranslate(-arrowBitmap.width / 2f, -min(distance, markerHeight.toDouble()).toFloat())
                matrix.postRotate(rotation, 0f, 0f)

                if (selectedId != null && marker.id == selectedId) {
                    // The lighting filter multiplies the arrow's colors by the chosen color to
                    // tint it; the filter is cleared afterwards so the text is drawn untinted.
                    textPaint.colorFilter = LightingColorFilter(selectedColor, 1)
                } else {
                    textPaint.colorFilter = LightingColorFilter(normalColor, 1)
                }

                canvas.drawBitmap(arrowBitmap, matrix, textPaint)

                textPaint.colorFilter = null

                val matrixValues = FloatArray(9)
                matrix.getValues(matrixValues)
                // The bitmap center, mapped through the arrow matrix, is the point where the label
                // or the close icon is centered.
                val textCoordinatesVector = floatArrayOf(arrowBitmap.width / 2f, arrowBitmap.height / 2f)
                matrix.mapPoints(textCoordinatesVector)
                if (!editing || !marker.isWithinRange) {
                    canvas.drawText(
                        s,
                        textCoordinatesVector[0] - width / 2,
                        textCoordinatesVector[1] + textPaint.textSize / 2,
                        textPaint
                    )
                } else {
                    canvas.drawBitmap(
                        closeBitmap,
                        textCoordinatesVector[0] - closeBitmap.width / 2f,
                        textCoordinatesVector[1] - closeBitmap.height / 2f,
                        null
                    )
                }

                // Applies the same rotation the canvas received, so the label point becomes
                // unrotated center-relative coordinates. Adding half the map view size turns them
                // into view coordinates, giving a box half the arrow's width and height centered
                // on the label.
                matrix.setRotate(-mapView.rotation)
                matrix.mapPoints(textCoordinatesVector)

                val left = (textCoordinatesVector[0] - arrowBitmap.width / 4f) + mapView.width / 2f
                val top = (textCoordinatesVector[1] - arrowBitmap.height / 4f) + mapView.height / 2f
                val right = (textCoordinatesVector[0] + arrowBitmap.width / 4f) + mapView.width / 2f
                val bottom = (textCoordinatesVector[1] + arrowBitmap.height / 4f) + mapView.height / 2f

                // hit box around the marker label
                marker.hitBox = RectF(left, top, right, bottom)
            }
        }

        // Restores the canvas state saved before the rotation.
        CanvasUtils.SafeRestoreCanvas(canvas)
    }

}
