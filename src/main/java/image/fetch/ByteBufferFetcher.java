/*
 * Turns a ByteBuffer of encoded image bytes into an image source for decoding. fetch copies the
 * buffer into a DataBuffer and always resets the buffer's position afterwards. The result is
 * marked as coming from memory and carries no MIME type, so the format must come from the bytes.
 */
package image.fetch;

import image.request.DataSpec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import coroutines.Continuation;

import image.ImageLoader;
import image.decode.DataSource;
import image.decode.ImageSources;

import streams.DataBuffer;

public final class ByteBufferFetcher implements Fetcher {
    private final ByteBuffer buffer;
    private final DataSpec options;

    public ByteBufferFetcher(ByteBuffer buffer, DataSpec options) {
        this.buffer = buffer;
        this.options = options;
    }

    @Override
    public Object fetch(Continuation continuation) {
        DataBuffer source;
        try {
            source = new DataBuffer();
            // The copy starts at the buffer's current position, so bytes before it are not
            // included.
            source.write(buffer);
        } finally {
            ((Buffer) this.buffer).position(0);
        }
        return new SourceResult(ImageSources.create(source, this.options.getContext()), null, DataSource.MEMORY);
    }

    public static final class Factory implements Fetcher.Factory {
        public Fetcher create(ByteBuffer buffer, DataSpec options, ImageLoader imageLoader) {
            return new ByteBufferFetcher(buffer, options);
        }
        @Override
        public Fetcher create(Object data, DataSpec options, ImageLoader imageLoader) {
            // The generic entry point casts to ByteBuffer, so data of any other type fails with a
            // ClassCastException.
            return create((ByteBuffer) data, options, imageLoader);
        }
    }
}
