/*
 * Draws a map scale bar with a zoom-out button on its left and a zoom-in button on its right, and
 * turns touches on it into map zoom changes. updateScale must be called with the MapView before
 * touches arrive, because the touch listener reads the stored mapView and the button positions.
 * Each call measures the ground distance under 30% of the view width, rounds it down to a step,
 * shrinks the bar to match and invalidates, so onDraw paints the bar, its label and the buttons. A
 * tap zooms one step. A horizontal drag past touchSlop zooms continuously and moves the view to
 * the centre of its parent until the finger lifts.
 */
package com.melletor.karttaselaincore.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import com.mapboxlegacy.mapboxsdk.views.MapView;

import app.core.SettingsStore;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import ui.themed.ImageTintUtils;

public class KsCoreMapScaleView extends View {

    private Paint scalePaint;
    private Paint bitmapPaint;

    private Context context;

    /**
     * Pixel width of the bar after rounding; scaleLeft is recomputed from it so the bar stays
     * centred.
     */
    private float scaleWidth;
    private float scaleLeft; // based on scaleWidth to ensure center alignment
    /**
     * Ground distance in metres that the bar stands for, rounded in updateScale and formatted by
     * onDraw for the label.
     */
    private float scaleDistance;
    private MapView mapView;
    private float textSize;
    private float barThickness;
    /**
     * Metres per pixel, measured on the unrounded 30% bar before the distance is rounded.
     */
    private float pixelRatio;
    private boolean nauticalUnits;

    private static final int dividerColor = Color.parseColor("#DDDDDD");
    private float touchSlop; // pixel value after which the drag should start
    private boolean isDragging; // whether the mapView is being zoomed by dragging

    /**
     * Centre x of the zoom-out and zoom-in bitmaps, set in updateScale and used both for hit
     * testing and for drawing.
     */
    private float leftButtonX;
    private float rightButtonX;

    private Bitmap zoomInBitmap;
    private Bitmap zoomOutBitmap;

    /**
     * bottomLayoutParams positions the view at rest and centerLayoutParams while dragging; both
     * are built once, on the first updateScale call.
     */
    private RelativeLayout.LayoutParams bottomLayoutParams;
    private RelativeLayout.LayoutParams centerLayoutParams;

    public KsCoreMapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scalePaint = new Paint();
        bitmapPaint = new Paint();
        init(context);
    }

    /**
     * Rasterizes both button bitmaps here, once, so their widths are available when updateScale
     * and the touch handler read them.
     */
    private void init(final Context context) {
        this.context = context;

        textSize = context.getResources().getDimension(Dimens.scale_text_size);
        barThickness = context.getResources().getDimension(Dimens.scale_bar_thickness);
        touchSlop = context.getResources().getDimension(Dimens.scale_touch_slop);

        scalePaint.setAntiAlias(true);
        scalePaint.setTextSize(textSize);

        this.setOnTouchListener(new OnTouchListener() {
            float downX;
            float startZoom;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press outside the range from one zoom-out bitmap width left of leftButtonX to
                // one zoom-in bitmap width right of rightButtonX returns false, so the rest of
                // that gesture is not delivered here. Inside that range the current zoom is saved
                // as the base for dragging.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    if (downX > leftButtonX - zoomOutBitmap.getWidth() && downX < rightButtonX + zoomInBitmap.getWidth()) {
                        startZoom = mapView.getZoomLevel();
                    } else {
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release the view returns to the bottom position. If no drag started, the
                    // press position picks the action: the left half zooms out and the right half
                    // zooms in.
                    setLayoutParams(bottomLayoutParams);
                    getParent().requestLayout();
                    if (!isDragging) {
                        if (downX < v.getWidth() / 2.0f) {
                            mapView.zoomOut();
                        } else {
                            mapView.zoomIn();
                        }
                    }
                    isDragging = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Zoom scales with the drag as a fraction of the view width. On a 1000 px
                    // view, dragging 250 px right from zoom 12 sets 12 × 1.25 = 15, and dragging
                    // 1000 px left sets 0.
                    float dragDistance = event.getX() - downX;
                    float zoomDelta = dragDistance / (float) getWidth() + 1;
                    if (isDragging) {
                        mapView.setZoom(startZoom * zoomDelta);
                    } else if (!isDragging && Math.abs(dragDistance) > touchSlop) {
                        isDragging = true;
                        setLayoutParams(centerLayoutParams);
                        getParent().requestLayout();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture restores the bottom position without zooming.
                    setLayoutParams(bottomLayoutParams);
                    getParent().requestLayout();
                    isDragging = false;
                } else {
                    return false;
                }
                return true;
            }
        });

        // Recolours the background layer of the drawable with the themed custom colour, or the
        // resource colour as a fallback, before converting it to a bitmap.
        LayerDrawable zoomInDrawable = (LayerDrawable) ContextCompat.getDrawable(context, Drawables.zoom_in_button);
        ((GradientDrawable) zoomInDrawable.findDrawableByLayerId(Ids.zoom_button_background)).setColor(SettingsStore.getCustomColor(context, SettingsStore.ThemeColorKey.ZoomButtonBackground, ContextCompat.getColor(context, Colors.zoom_button_background)));
        zoomInBitmap = ImageTintUtils.toBitmap(zoomInDrawable);

        LayerDrawable zoomOutDrawable = (LayerDrawable) ContextCompat.getDrawable(context, Drawables.zoom_out_button);
        ((GradientDrawable) zoomOutDrawable.findDrawableByLayerId(Ids.zoom_button_background)).setColor(SettingsStore.getCustomColor(context, SettingsStore.ThemeColorKey.ZoomButtonBackground, ContextCompat.getColor(context, Colors.zoom_button_background)));
        zoomOutBitmap = ImageTintUtils.toBitmap(zoomOutDrawable);
    }

    public float getScaleWidth() {
        return scaleWidth;
    }

    /**
     * The added rules take effect only when the parent is a RelativeLayout.
     */
    public void updateScale(MapView mapView) {
        if (centerLayoutParams == null) {
            centerLayoutParams = new RelativeLayout.LayoutParams(getLayoutParams());
            centerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            bottomLayoutParams = new RelativeLayout.LayoutParams(getLayoutParams());
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            setLayoutParams(bottomLayoutParams);
            getParent().requestLayout();
        }

        this.mapView = mapView;

        // mapView is stored even when this returns early, so the touch handler has a map to act on
        // before the first full measurement.
        if (mapView.getBoundingBox() == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        scaleWidth = getWidth() * 0.3f;
        scaleLeft = (getWidth() - scaleWidth) / 2.0f;

        final int[] location = new int[2];
        getLocationOnScreen(location);
        // Takes the distance between the map points under the two ends of the bar, at the view's
        // on-screen y coordinate.
        scaleDistance = (float) ((LatLng) mapView.getProjection().fromPixels(scaleLeft, location[1])).distanceTo((LatLng) mapView.getProjection().fromPixels(scaleLeft + scaleWidth, location[1]));

        // step to which the shown distance is rounded down
        int niceDistance;
        if (scaleDistance < 100) {
            niceDistance = 10;
        } else if (scaleDistance < 500) {
            niceDistance = 50;
        } else if (scaleDistance < 1000) {
            niceDistance = 100;
        } else if (scaleDistance < 10000) {
            niceDistance = 1000;
        } else if (scaleDistance < 100000) {
            niceDistance = 10000;
        } else {
            niceDistance = 50000;
        }

        // Example: on a 1000 px view the bar starts 300 px wide. If it spans 3720 m, the step is
        // 1000 and pixelRatio is 12.4. The distance then becomes 3000 m, the bar about 241.9 px
        // wide and scaleLeft about 379.
        pixelRatio = scaleDistance / scaleWidth;

        float remainder = scaleDistance % niceDistance;
        // The remainder equals the distance only for distances below the smallest step of 10 m.
        // Those are left unchanged, so the bar never shrinks to zero width.
        if (remainder < scaleDistance) {
            scaleDistance -= remainder;
        }
        scaleWidth = scaleDistance / pixelRatio;
        scaleLeft = (getWidth() - scaleWidth) / 2.0f;

        // Button centres use the unrounded 30% width, so they stay fixed while the rounded bar
        // changes between them. With a 1000 px view and 80 px bitmaps they sit at 294 and 706.
        leftButtonX = getWidth() / 2.0f - getWidth() * 0.3f / 2.0f - zoomOutBitmap.getWidth() * 0.7f;
        rightButtonX = getWidth() / 2.0f + getWidth() * 0.3f / 2.0f + zoomInBitmap.getWidth() * 0.7f;

        nauticalUnits = SettingsStore.getMapType(getContext()).isNautical();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar fills two bar thicknesses down from 30% of the height. It is split into four
        // equal segments that alternate light grey and black, starting with grey.
        float gridWidth = scaleWidth / 4.0f;
        float top = getHeight() * 0.3f;

        // While dragging, a themed backdrop spans the bar width down to the bottom edge, and the
        // buttons are not drawn.
        if (isDragging) {
            scalePaint.setColor(SettingsStore.getCustomColor(context, SettingsStore.ThemeColorKey.ZoomBarBackground, ContextCompat.getColor(context, Colors.zoom_bar_background)));
            canvas.drawRect(scaleLeft, top, scaleLeft + (gridWidth * 4), getHeight(), scalePaint);
        }

        scalePaint.setColor(Color.BLACK);
        for (int ix = 0; ix < 4; ++ix) {
            scalePaint.setColor(ix % 2 == 0 ? dividerColor : Color.BLACK);
            canvas.drawRect(scaleLeft + (gridWidth * ix), top,
                    scaleLeft + (scaleWidth / 4.0f) + (gridWidth * ix), top + (barThickness * 2), scalePaint);
        }

        scalePaint.setColor(Color.BLACK);
        // End caps one bar thickness wide: black on the left, light grey on the right.
        canvas.drawRect(scaleLeft, top, scaleLeft + barThickness, top + (barThickness * 2), scalePaint);

        scalePaint.setColor(dividerColor);
        canvas.drawRect(scaleLeft + scaleWidth - barThickness, top, scaleLeft + scaleWidth, top + (barThickness * 2), scalePaint);

        String scaleText;

        scalePaint.setColor(Color.WHITE);
        // The label is white with a black shadow. The shadow is cleared at the end of onDraw so it
        // does not carry over to the bars on the next draw.
        scalePaint.setShadowLayer(textSize / 4, 0, 0, Color.BLACK);

        if (nauticalUnits) {
            // Uses 1852 m per nautical mile. Above 10 NM the label is whole, above 1 NM it has one
            // decimal, otherwise two, so 3000 m shows as 1.6 NM.
            double d = scaleDistance / 1852.0f;

            if (d > 10.0) {
                scaleText = String.format("%.0f NM", (double)Math.round(d));
            } else if (d > 1.0) {
                scaleText = String.format("%.1f NM", (double)(Math.round(d * 10.0) / 10.0f));
            } else {
                scaleText = String.format("%.2f NM", (double)(Math.round(d * 100.0) / 100.0f));
            }
        } else if (scaleDistance > 1000) {
            // Rounded distances above 1000 m are whole thousands, so the km label loses no
            // fraction; exactly 1000 m still shows as metres. String.format follows the default
            // locale.
            scaleText = String.format("%.0f km",  scaleDistance / 1000.0f);
        } else {
            scaleText = String.format("%.0f m", scaleDistance);
        }

        // Centres the text on the bar horizontally and places its baseline half a text size below
        // the middle of the area under top.
        canvas.drawText(scaleText, scaleLeft + scaleWidth / 2 - scalePaint.measureText(scaleText) / 2,
                top + (getHeight() - top) / 2 + textSize / 2, scalePaint);

        // zoom buttons on both sides of the scale
        if (!isDragging) {
            // Buttons are drawn around half a bar thickness below top, each placed from its stored
            // centre x.
            float top2 = top + (barThickness / 2.0f);
            canvas.drawBitmap(zoomOutBitmap, leftButtonX - zoomOutBitmap.getWidth() / 2.0f, top2 - zoomOutBitmap.getWidth() / 2.0f, bitmapPaint);

            canvas.drawBitmap(zoomInBitmap, rightButtonX - zoomOutBitmap.getWidth() / 2.0f, top2 - zoomOutBitmap.getWidth() / 2.0f, bitmapPaint);
        }

        scalePaint.clearShadowLayer();
    }
}
