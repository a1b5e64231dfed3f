package com.melletor.karttaselaincore.trackers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view over the camera preview that draws the graphics of the barcodes the detector
 * follows. Graphics are added and removed from the detector's thread, so the list is guarded.
 */
public class GraphicOverlay extends View {

    /**
     * One item drawn on the overlay. A change to what it shows asks the overlay to redraw.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    private final List<Graphic> graphics = new ArrayList<>();

    public GraphicOverlay(Context context) {
        super(context);
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (graphics) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
