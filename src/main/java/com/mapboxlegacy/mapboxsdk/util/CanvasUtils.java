package com.mapboxlegacy.mapboxsdk.util;

import android.graphics.Canvas;

public class CanvasUtils {

    /**
     * Restores the canvas only while a save is left to pair with, so that a draw that returned
     * early before its save() does not underflow the canvas's stack.
     */
    public static void SafeRestoreCanvas(Canvas canvas) {
        if (canvas.getSaveCount() > 1) {
            canvas.restore();
        }
    }
}
