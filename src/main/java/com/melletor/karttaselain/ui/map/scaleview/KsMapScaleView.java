/*
 * Draws a centered map scale bar whose length is rounded down to a round distance, and lets the
 * user change the map scale by tapping or dragging on it. updateScale asks the DrawTarget how many
 * meters a quarter of the view width covers, rounds that distance down and shortens the bar to
 * match, then invalidates so onDraw paints the segments, the label and the zoom icons. The touch
 * listener tests presses against the icon positions computed in updateScale. It shares the
 * dragging flag with onDraw, which hides the icons during a drag. updateScale does nothing until
 * an adapter is set, reports ready and the view has a non-zero size.
 */
package com.melletor.karttaselain.ui.map.scaleview;

import ui.themed.ImageTintUtils;

import mapview.DrawTarget;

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

import androidx.core.content.ContextCompat;

import app.core.SettingsStore;

import com.melletor.karttaselain.R;

/**
 * Scale bar custom view.
 */
public class KsMapScaleView extends View {
    /**
     * Map the bar measures and that taps and drags rescale; it must be set before the view
     * receives touches, because the listener calls it directly.
     */
    private DrawTarget adapter;
    private float touchSlop;
    private static final int GRID_COLOR = Color.parseColor("#DDDDDD");

    private Paint paint = new Paint();
    private Paint bitmapPaint = new Paint();
    private float scaleMeters;
    private float scaleWidth; // px
    /**
     * Taken from the unrounded measurement so the rounded distance can be turned back into a bar
     * width in pixels.
     */
    private float metersPerPixel;
    private float textSize; // px
    private float strokeWidth; // px
    private float barWidth; // px
    private Context context;
    /**
     * Left edge of the bar in view coordinates, recomputed after rounding so the shorter bar stays
     * centered.
     */
    private float x;
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private boolean nautical = false;
    /**
     * Set once a touch moves past touchSlop; ACTION_UP then ends a drag instead of counting as a
     * tap, and onDraw hides the icons meanwhile.
     */
    private boolean dragging;
    /**
     * Icon centers, placed from the unrounded quarter width so they do not shift when rounding
     * shortens the bar.
     */
    private float leftIconX;
    private float rightIconX;

   
    public KsMapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        textSize = context.getResources().getDimension(R.dimen.map_scale_text_size);
        strokeWidth = context.getResources().getDimension(R.dimen.map_scale_text_width);
        barWidth = context.getResources().getDimension(R.dimen.map_scale_bar_width);
        touchSlop = context.getResources().getDimension(R.dimen.touch_slop);

        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        // A press must land between the outer edges of the two icons, or the gesture is refused
        // and no later events arrive. Movement beyond touchSlop turns the gesture into a drag that
        // sets the scale relative to the scale at the press. A release without a drag zooms out on
        // the left half of the view and in on the right half.
        setOnTouchListener(new OnTouchListener() {
            // Press position, kept apart from the bar's x field of the view.
            private float x;
            private float originalScale;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    x = event.getX();
                    if (x > leftIconX - leftIcon.getWidth() && x < rightIconX + rightIcon.getWidth()) {
                        originalScale = adapter.getScale();
                    } else {
                        return false;
                    }
                } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (!dragging) {
                        if (x < v.getWidth() / 2f) {
                            adapter.zoomOut();
                        } else {
                            adapter.zoomIn();
                        }
                    }
                    dragging = false;
                } else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                    float dx = event.getX() - x;
                    // Worked: width 1000 px and the finger 200 px right of the press gives 0.2, so
                    // the scale becomes originalScale * 1.2; 200 px left gives 0.8.
                    float scaleModifier = dx / getWidth();
                    if (dragging) {
                        float newScale = scaleModifier + 1;
                        adapter.setScale(originalScale * newScale);
                    } else if (!dragging) {
                        // The event that first crosses the slop only starts the drag; rescaling
                        // begins with the next move.
                        if (Math.abs(dx) > touchSlop) {
                            dragging = true;
                        }
                    }
                } else if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture neither zooms nor rescales, and the redraw brings the
                    // icons back.
                    dragging = false;
                    v.invalidate();
                } else {
                    return false;
                }
                return true;
            }
        });

        // Each icon is built once by recoloring its circle layer with the map action button color
        // and converting the drawable to a bitmap for onDraw.
        LayerDrawable rightIcon = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.zoom_right);
        GradientDrawable rightShape = (GradientDrawable) rightIcon.findDrawableByLayerId(R.id.zoom_right_circle);
        rightShape.setColor(ContextCompat.getColor(this.context, R.color.mapActionButtonColor));
        this.rightIcon = ImageTintUtils.toBitmap(rightIcon);

        LayerDrawable drawable2 = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.zoom_left);
        GradientDrawable shape2 = (GradientDrawable) drawable2.findDrawableByLayerId(R.id.zoom_right_circle);
        shape2.setColor(ContextCompat.getColor(this.context, R.color.mapActionButtonColor));
        this.leftIcon = ImageTintUtils.toBitmap(drawable2);
    }

    /**
     * Pixel width of the rounded bar, meaningful only after updateScale has run with a ready
     * adapter.
     */
    public float getScaleWidth() {
        return scaleWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw grid
        float squareWidth = scaleWidth / 4;
        // Four equal segments alternate colors, starting with GRID_COLOR, in a strip two bar
        // widths tall that begins 30% down the view.
        float vertOffset = getHeight() * 0.3f;
        int color = -16777216;
        paint.setColor(color);
        for (int i = 0; i < 4; i++) {
            color = (i % 2 == 0) ? GRID_COLOR : -16777216;
            paint.setColor(color);
            canvas.drawRect(x + (i * squareWidth), vertOffset,
                    x + (i * squareWidth) + (scaleWidth / 4), vertOffset + barWidth * 2, paint);
        }

        // End caps one bar width wide: the left one in the non-grid color, the right one in
        // GRID_COLOR.
        paint.setColor(-16777216);
        canvas.drawRect(x, vertOffset, x + barWidth, vertOffset + barWidth * 2, paint);
        paint.setColor(GRID_COLOR);
        canvas.drawRect(x + scaleWidth - barWidth, vertOffset, x + scaleWidth, vertOffset + barWidth * 2, paint);

        // Worked: 3400 m gives "3.4 km"; from 5000 m whole kilometers are shown. In nautical mode
        // 3400 / 1852 = 1.84, rounded to one decimal as "1.8 NM". Formatting follows the default
        // locale.
        String scaleText;
        if (nautical) {
            double nm = scaleMeters / 1852;
            if (nm > 10) {
                scaleText = String.format("%.0f NM", (double) Math.round(nm));
            } else if (nm > 1) {
                scaleText = String.format("%.1f NM", (((float) (Math.round(nm * 10))) / 10));
            } else {
                scaleText = String.format("%.2f NM", (((float) (Math.round(nm * 100))) / 100));
            }
        } else {
            if (scaleMeters > 1000) {
                scaleText = String.format(scaleMeters < 5000 ? "%.1f km" : "%.0f km", scaleMeters / 1000);
            } else {
                scaleText = String.format("%.0f m", scaleMeters);
            }
        }

        int textColor = -16777216;
        // The label is drawn twice at the same spot, first as a stroked outline and then filled
        // with a shadow, for contrast against the map.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(textColor);
        canvas.drawText(scaleText, x + (scaleWidth / 2) - (paint.measureText(scaleText) / 2),
                vertOffset + ((float) (getHeight() - vertOffset) / 2) + (textSize / 2), paint);

        paint.setColor(-1);
        paint.setShadowLayer((textSize / 4), 0, 0, -16777216);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(scaleText, x + (scaleWidth / 2) - (paint.measureText(scaleText) / 2),
                vertOffset + ((float) (getHeight() - vertOffset) / 2) + (textSize / 2), paint);

        // Icons are also hidden while an offline map is being created or a planned route exists.
        if (!dragging && !SettingsStore.isCreatingOfflineMap(context) && !SettingsStore.hasPlannedRoute(context)) {
            float middleOfIconY = vertOffset + (barWidth / 2);
            canvas.drawBitmap(leftIcon, leftIconX - (leftIcon.getWidth() / 2f),
                    middleOfIconY - (leftIcon.getWidth() / 2f), bitmapPaint);
            canvas.drawBitmap(rightIcon, rightIconX - (leftIcon.getWidth() / 2f),
                    middleOfIconY - (leftIcon.getWidth() / 2f), bitmapPaint);
        }

        // The next frame reuses this paint, so the shadow must be cleared here; the style is left
        // at FILL, which keeps the grid rectangles filled.
        paint.clearShadowLayer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    public void setAdapter(DrawTarget adapter) {
        this.adapter = adapter;
        updateScale();
    }

    /**
     * Recomputes bar length, position, icons and unit from the adapter, then redraws;
     * onSizeChanged and setAdapter call it.
     */
    public void updateScale() {
        if (adapter == null) {
            return;
        } else if(!adapter.isReady()){
            return;            
        }

        if (getWidth() > 0 && getHeight() > 0) {
            scaleWidth = getWidth() * 0.25f;
            x = (getWidth() - scaleWidth) / 2;
            int[] scaleLocation = new int[2];
            getLocationOnScreen(scaleLocation);
            int y = scaleLocation[1];
            // Measures the distance covered by a quarter of the view width, from the centered
            // bar's left edge, at the view's top on screen.
            scaleMeters = adapter.metersAcross(x, y, scaleWidth);

            int decimals = 0;
            if (scaleMeters < 100) {
                decimals = 10;
            } else if (scaleMeters < 1000) {
                decimals = 50;
            } else if (scaleMeters < 5000) {
                decimals = 100;
            } else if (scaleMeters < 10000) {
                decimals = 1000;
            } else if (scaleMeters < 100000) {
                decimals = 10000;
            } else {
                decimals = 50000;
            }

            metersPerPixel = scaleMeters / scaleWidth;
            // Rounds down to the step chosen above. Worked: width 1000 px and 3456 m over 250 px
            // give 13.824 m/px; 3456 % 100 = 56, so the bar shows 3400 m over about 246 px. A
            // distance below its step, such as 7 m with step 10, makes extra equal the distance
            // and is kept as measured instead of becoming 0.
            float extra = scaleMeters % decimals;
            if (extra < scaleMeters) {
                scaleMeters = scaleMeters - extra;
            }
            scaleWidth = scaleMeters / metersPerPixel;
            x = (getWidth() - scaleWidth) / 2;
            // Each icon sits 0.7 icon widths beyond an end of the unrounded bar.
            leftIconX = (getWidth() / 2f) - ((getWidth() * 0.25f) / 2) - (leftIcon.getWidth() * 0.7f);
            rightIconX = (getWidth() / 2f) + ((getWidth() * 0.25f) / 2) + (rightIcon.getWidth() * 0.7f);

            // The unit is re-read from settings on every update, so a map type change shows on the
            // next recompute.
            nautical = SettingsStore.getMapType(getContext()).isNautical();
            invalidate();
        }
    }
}
