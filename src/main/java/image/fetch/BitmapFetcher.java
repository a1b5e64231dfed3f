/*
 * Turns an in-memory Bitmap into a fetch result without any decoding. fetch wraps the bitmap in a
 * BitmapDrawable that uses the request context's resources, passes false for the drawable result's
 * flag and marks the source as memory. The factory accepts any Bitmap and never declines.
 */
package image.fetch;

import image.request.DataSpec;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import coroutines.Continuation;

import image.ImageLoader;
import image.decode.DataSource;

public final class BitmapFetcher implements Fetcher {

    private final Bitmap bitmap;
    private final DataSpec options;

    public BitmapFetcher(Bitmap bitmap, DataSpec options) {
        this.bitmap = bitmap;
        this.options = options;
    }

    @Override
    public final Object fetch(Continuation continuation) {
        // The drawable shares the caller's bitmap object rather than a copy made here.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.options.getContext().getResources(), this.bitmap);
        DataSource dataSource = DataSource.MEMORY;
        return new DrawableResult(bitmapDrawable, false, dataSource);
    }

    public static final class Factory implements Fetcher.Factory {
        public Fetcher create(Bitmap bitmap, DataSpec options, ImageLoader imageLoader) {
            return new BitmapFetcher(bitmap, options);
        }

        @Override
        public Fetcher create(Object data, DataSpec options, ImageLoader imageLoader) {
            // The generic entry point casts to Bitmap, so data of any other type fails with a
            // ClassCastException.
            return create((Bitmap) data, options, imageLoader);
        }
    }
}
