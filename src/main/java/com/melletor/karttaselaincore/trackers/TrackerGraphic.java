/*
 * Keeps the drawing state for one tracked item on a graphic overlay. Each instance takes a colour
 * from a fixed cycle and builds matching outline and text paints, and setBarcode stores the latest
 * barcode and asks the overlay to redraw.
 */
package com.melletor.karttaselaincore.trackers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.barcode.Barcode;

public class TrackerGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    private static int nextColorIndex = 0;

    private int trackerId;

    private Paint strokePaint;
    private Paint textPaint;

    private volatile Barcode barcode;

    TrackerGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The static index moves on before it is read, so the first instance gets cyan, the next
        // green, then blue, repeating every three instances.
        nextColorIndex = (nextColorIndex + 1) % COLORS.length;
        int selectedColor = COLORS[nextColorIndex];

        strokePaint = new Paint();
        strokePaint.setColor(selectedColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    public void setTrackerId(int id) {
        this.trackerId = id;
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
