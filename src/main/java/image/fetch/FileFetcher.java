/*
 * Reads an image file from local storage. fetch builds an image source from the file's path,
 * guesses the MIME type from the file's extension, and marks the result as coming from disk. The
 * factory accepts any File, ignores the request options and loader, and never declines.
 */
package image.fetch;

import image.request.DataSpec;

import android.webkit.MimeTypeMap;

import streams.FilePath;

import files.FileUtil;

import java.io.File;

import coroutines.Continuation;

import image.ImageLoader;
import image.decode.DataSource;
import image.decode.ImageSources;

public final class FileFetcher implements Fetcher {

    private final File file;

    public FileFetcher(File file) {
        this.file = file;
    }

    @Override
    public Object fetch(Continuation continuation) {
        // The file is not opened here; only a path-based source is created, so a missing file
        // surfaces when the source is read.
        return new SourceResult(ImageSources.createFromPath(FilePath.Companion.fromFile(FilePath.Companion, this.file, false, 1, null), null, null, null, 14, null), MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(this.file)), DataSource.DISK);
    }

    public static final class Factory implements Fetcher.Factory {
        public Fetcher create(File file, DataSpec options, ImageLoader imageLoader) {
            return new FileFetcher(file);
        }
        @Override
        public Fetcher create(Object data, DataSpec options, ImageLoader imageLoader) {
            // The generic entry point casts to File, so data of any other type fails with a
            // ClassCastException.
            return create((File) data, options, imageLoader);
        }
    }
}
