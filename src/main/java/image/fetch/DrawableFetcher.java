/*
 * Turns a Drawable into a fetch result. Vector drawables are rasterized into a bitmap using the
 * request's config, size, scale and inexact-size setting, then wrapped in a BitmapDrawable. Any
 * other drawable is returned unchanged. The result's flag is true only when rasterization
 * happened, and the source is always marked as memory.
 */
package image.fetch;

import image.request.DataSpec;

import image.util.DrawableUtils;
import image.util.ImageUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import coroutines.Continuation;

import image.ImageLoader;
import image.decode.DataSource;

public final class DrawableFetcher implements Fetcher {

    private final Drawable drawable;
    private final DataSpec options;

    public DrawableFetcher(Drawable drawable, DataSpec options) {
        this.drawable = drawable;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        // Whether the drawable is a vector is decided once, and that same answer chooses between
        // the two paths and sets the result's flag.
        boolean isVector = ImageUtils.isVector(this.drawable);
        Drawable drawable2 = this.drawable;
        if (isVector) {
            // The bitmap size follows the requested size and scale; allowing an inexact size lets
            // the output differ from the exact request.
            Bitmap bitmap = DrawableUtils.INSTANCE.convertToBitmap(drawable2, this.options.getConfig(), this.options.getSize(), this.options.getScale(), this.options.getAllowInexactSize());
            drawable2 = new BitmapDrawable(this.options.getContext().getResources(), bitmap);
        }
        DataSource dataSource = DataSource.MEMORY;
        return new DrawableResult(drawable2, isVector, dataSource);
    }

    public static final class Factory implements Fetcher.Factory {
        public Fetcher create(Drawable drawable, DataSpec options, ImageLoader imageLoader) {
            return new DrawableFetcher(drawable, options);
        }
        @Override
        public Fetcher create(Object data, DataSpec options, ImageLoader imageLoader) {
            // The generic entry point casts to Drawable, so data of any other type fails with a
            // ClassCastException.
            return create((Drawable) data, options, imageLoader);
        }
    }
}
