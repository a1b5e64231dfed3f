/*
 * Renders a soft drop shadow under a bitmap through one process-wide instance. createShadow blurs
 * the source's alpha channel, draws it twice at different opacities and offsets onto a new square
 * bitmap, then draws the source on top. The method is synchronized because the canvas and both
 * paints are reused across calls.
 */
package ui.themed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class BlurShadowRenderer {
    private static BlurShadowRenderer instance;
    private static final Object instanceLock = new Object();
    private final Context context;
    private final Canvas canvas;
    private final Paint blurPaint;
    private final Paint alphaPaint;
    private int blurRadius;

    private BlurShadowRenderer(final Context context) {
        this.context = context;
        canvas = new Canvas();
        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * The first caller's context is kept for all later calls; contexts passed afterwards are
     * ignored.
     */
    public static BlurShadowRenderer getInstance(final Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new BlurShadowRenderer(context);
            }
        }
        return instance;
    }

    public synchronized Bitmap createShadow(final Bitmap source, final int blurWidth) {
        // Output side is the source width plus 3 dp in pixels, for example 96 + 6 = 102 at density
        // 2; blur radius and shadow offset scale with it by 8/768 and 16/768.
        blurRadius = (int)(source.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()));
        blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius * (8.0f/768), BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap shadow = source.extractAlpha(blurPaint, offset);

        // The output is square, sized from the width alone.
        Bitmap bitmap = Bitmap.createBitmap(blurRadius, blurRadius, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        alphaPaint.setAlpha(30);
        // A faint unshifted layer (alpha 30) and a stronger layer shifted down (alpha 61) form the
        // shadow before the opaque source is drawn.
        canvas.drawBitmap(shadow, offset[0], offset[1], alphaPaint);
        alphaPaint.setAlpha(61);
        canvas.drawBitmap(shadow, offset[0], offset[1] + (blurRadius * (16.0f/768)), alphaPaint);
        alphaPaint.setAlpha(255);
        canvas.drawBitmap(source, 0.0f, 0.0f, alphaPaint);
        // Detaches the returned bitmap from the shared canvas.
        canvas.setBitmap(null);
        return bitmap;
    }
}
