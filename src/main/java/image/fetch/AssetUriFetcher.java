/*
 * Loads an image from the app's assets for a URI. The factory declines URIs that ImageUtils does
 * not recognize as asset URIs by returning null. Otherwise fetch drops the URI's first path
 * segment, opens the rest as an asset path, and wraps the stream in a buffered image source with
 * asset metadata. The MIME type is guessed from the path's extension, and the result is marked as
 * coming from disk.
 */
package image.fetch;

import image.request.DataSpec;

import collections.CollectionsUtil;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import coroutines.Continuation;

import image.ImageLoader;
import image.decode.AssetMetadata;
import image.decode.DataSource;
import image.decode.ImageSources;
import image.util.ImageUtils;

import java.io.InputStream;

import streams.StreamUtil;

public final class AssetUriFetcher implements Fetcher{

    private final Uri uri;
    private final DataSpec options;

    public AssetUriFetcher(Uri uri, DataSpec options) {
        this.uri = uri;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        try {
            // Path segments [x, img, a.png] become "img/a.png", which is the path handed to the
            // asset manager.
            String path = CollectionsUtil.joinToString((Iterable) CollectionsUtil.drop((Iterable) this.uri.getPathSegments(), 1), "/", null, null, 0, null, null, 62, null);
            InputStream inputStream = this.options.getContext().getAssets().open(path);
            return new SourceResult(ImageSources.createWithMetadata(StreamUtil.buffer(StreamUtil.source(inputStream)), this.options.getContext(), new AssetMetadata(path)), ImageUtils.getMimeTypeFromUrl(MimeTypeMap.getSingleton(), path), DataSource.DISK);
        } catch (Throwable th) {
            // Any failure, including a missing asset, propagates unchanged to the caller instead
            // of being wrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (e.g. from opening the asset) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Factory implements Fetcher.Factory {
        public Fetcher create(Uri uri, DataSpec options, ImageLoader imageLoader) {
            // Returning null tells the caller this factory does not handle the URI.
            if (!ImageUtils.isAssetUri(uri)) {
                return null;
            }
            return new AssetUriFetcher(uri, options);
        }
        @Override
        public Fetcher create(Object data, DataSpec options, ImageLoader imageLoader) {
            // The generic entry point casts to Uri, so data of any other type fails with a
            // ClassCastException.
            return create((Uri) data, options, imageLoader);
        }
    }
}
