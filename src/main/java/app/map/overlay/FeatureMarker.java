/*
 * Map marker that carries a data object and a centred icon, with a tap area that grows when the
 * icon is smaller than the configured touch size. Icons made from drawable resources are scaled to
 * the marker height and kept in a static cache keyed by resource id. When text or rotation is
 * requested, a mutable copy of the cached bitmap is drawn on instead, so the cached icon stays
 * unchanged.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.resources.ids.AppDimens;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.overlay.Marker;
import com.mapboxlegacy.mapboxsdk.views.util.Projection;

import java.util.HashMap;
import java.util.Map;

public class FeatureMarker extends Marker {

    /**
     * Shared by all instances and keyed only by drawable id, so the first markerSize used for an
     * id fixes the icon height for later calls with that id.
     */
    private static Map iconCache = new HashMap();
    private Float hitScale;
    private Object data;

    protected FeatureMarker(Context context, String title, LatLng center, int imageId, String text, int textColor, Object data, int markerSize) {
        this(context, title, center, createIconDrawable(context, imageId, text, textColor, markerSize, 0), data, markerSize);
    }

    public FeatureMarker(Context context, String title, LatLng center, Drawable icon, Object data, int markerSize) {
        super(title, null, center);
        this.data = data;
        float size = context.getResources().getDimension(markerSize);
        float touch = context.getResources().getDimension(AppDimens.markerTouchSize);
        // hitScale stays null when the icon already covers the touch size; an icon of 24 px with a
        // touch size of 48 px gives hitScale 2.
        if (touch > size) {
            hitScale = touch / size;
        }
        setMarker(icon);
        setHotspot(HotspotPlace.CENTER);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Creates the icon scaled to the marker height, optionally with text drawn on it and rotated.
     *
     * @param imageId    drawable resource id
     * @param markerSize dimension resource id of the icon height
     * @param degrees    rotation of the icon, 0 for none
     */
    private static Drawable createIconDrawable(Context context, int imageId, String text, int textColor, int markerSize, int degrees) {
        // The scaled width keeps the aspect ratio: a 60×30 bitmap at height 40 becomes 80×40.
        if (!iconCache.containsKey(imageId)) {
            BitmapDrawable src = (BitmapDrawable) ContextCompat.getDrawable(context, imageId);
            Bitmap original = src.getBitmap();
            float height = context.getResources().getDimension(markerSize);
            int width = (int) ((float) original.getWidth() / original.getHeight() * height);
            Bitmap scaled = Bitmap.createScaledBitmap(original, width, (int) height, true);
            scaled.setDensity(context.getResources().getDisplayMetrics().densityDpi);
            iconCache.put(imageId, new BitmapDrawable(context.getResources(), scaled));
        }
        // With no text and no rotation, the cached drawable itself is returned, so all such
        // markers share one instance.
        if (!TextUtils.isEmpty(text) || degrees != 0) {
            BitmapDrawable original = (BitmapDrawable) iconCache.get(imageId);
            // copy with mutable set to true gives a bitmap that a Canvas can draw on without
            // touching the cached one.
            Bitmap bitmap = original.getBitmap()
                    .copy(original.getBitmap().getConfig(), true);
            if (!TextUtils.isEmpty(text)) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(textColor);
                // Text is 70% of the icon height. x centres the measured text width, and the
                // baseline places the ascent-plus-descent box in the vertical middle.
                paint.setTextSize(bitmap.getHeight() * 0.7f);
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(bitmap);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                float textHeight = Math.abs(metrics.ascent) + metrics.descent;
                canvas.drawText(text, bitmap.getWidth() / 2f - paint.measureText(text) / 2f, bitmap.getHeight() / 2f + textHeight / 2f - metrics.descent, paint);
            }
            if (degrees != 0) {
                bitmap = rotateBitmap(bitmap, degrees);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            return (Drawable) iconCache.get(imageId);
        }
    }

    @Override
    public RectF getDrawingBounds(Projection pj, RectF reuse) {
        return super.getDrawingBounds(pj, reuse);
    }

    @Override
    protected RectF getHitBounds(Projection pj, RectF reuse) {
        RectF rect;
        if (hitScale != null) {
            rect = super.getHitBounds(pj, reuse);
            // Each side grows by the full width or height times hitScale: a rect 24 px wide with
            // hitScale 2 ends up 24 + 2×48 = 120 px wide.
            float hswidth = rect.width() * hitScale;
            float hsheight = rect.height() * hitScale;
            rect.left -= hswidth;
            rect.right += hswidth;
            rect.bottom += hsheight;
            rect.top -= hsheight;
        } else {
            rect = super.getHitBounds(pj, reuse);
        }
        return rect;
    }

    public Object getData() {
        return data;
    }

}
