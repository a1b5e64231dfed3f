package ui.themed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.SettingsStore;

/**
 * Tinting and bitmap helpers for icons, markers and badges. Tinting uses SRC_IN, so the shape of
 * the image is kept and every visible pixel takes the given colour.
 */
public abstract class ImageTintUtils {

    // The filter goes on the drawable passed in; a drawable shared through its constant state
    // should be mutated first.
    public static void tint(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    // The resource drawable is mutated, so other users of the same resource keep their colour.
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        tint(drawable, color);
        return drawable;
    }

    /**
     * The custom annotation icon at iconIndex, scaled to size x size pixels and tinted with a
     * "#RRGGBB" colour. A null colour leaves the icon as stored. Returns null when there is no
     * custom icon at that index (see SettingsStore.getAnnotationIcon).
     */
    public static Drawable createTintedDrawable(Context context, int iconIndex, String hexColor, int size) {
        Bitmap icon = SettingsStore.getAnnotationIcon(context, iconIndex);
        if (icon == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(icon, size, size, true));
        if (hexColor != null) {
            tint(drawable, Color.parseColor(hexColor));
        }
        return drawable;
    }

    // As createTintedDrawable, with the colour taken from the custom annotation colours by index.
    public static Drawable createIconDrawable(Context context, int iconIndex, int colorIndex, int size) {
        return createTintedDrawable(context, iconIndex, SettingsStore.getAnnotationColor(context, colorIndex), size);
    }

    // A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size,
    // at least 1 x 1.
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // Drops the alpha byte: 0xFFFFFFFF gives "#FFFFFF".
    public static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * A size x size bitmap with a filled circle of the given diameter in its centre, ringed with
     * strokeColor out to the bitmap's edge, and the text centred on it. A null typeface uses the
     * bold default. Colours are "#RRGGBB" strings.
     */
    public static Bitmap createTextBitmap(Context context, Typeface typeface, String textColor, String fillColor,
                                          int diameter, int textSize, String text, String strokeColor, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(strokeColor));
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(Color.parseColor(fillColor));
        canvas.drawCircle(center, center, Math.min(center, diameter / 2f), paint);

        paint.setColor(Color.parseColor(textColor));
        paint.setTextSize(textSize);
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is moved down by half the glyph height so the text is centred vertically.
        float baseline = center - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, center, baseline, paint);
        return bitmap;
    }

    // createTextBitmap as a drawable for the map's item overlays.
    public static Drawable createBadge(Context context, Typeface typeface, String textColor, String fillColor,
                                       int diameter, int textSize, String text, String strokeColor, int size) {
        return new BitmapDrawable(context.getResources(),
                createTextBitmap(context, typeface, textColor, fillColor, diameter, textSize, text, strokeColor, size));
    }

    // Large and extra-large screens (tablets) by the configuration's size class.
    public static boolean isLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
