/*
 * Decodes a buffer into one Entry: two required strings, then two longs, then a copy of the
 * reader's bytes from start() to end(). decodeBuffer reads the buffer's backing array up to its
 * limit and wraps the entry in a DecodedRecords.
 */
package app.decode;

import app.metadata.DecodedRecords;

import app.util.Assertions;
import app.util.ByteReader;

import app.buffer.ByteBufferDecoder;
import app.buffer.DecodeRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class EntryDecoder extends ByteBufferDecoder {
    public Entry decodeEntry(ByteReader byteReader) {
        String first = Assertions.checkNotNull(byteReader.readString());
        String second = Assertions.checkNotNull(byteReader.readString());
        // Java evaluates arguments left to right, so the first long is read before the second, and
        // the byte copy reflects the reader's range after all four reads.
        return new Entry(first, second, byteReader.readLong(), byteReader.readLong(), Arrays.copyOfRange(byteReader.data(), byteReader.start(), byteReader.end()));
    }

    @Override // app.buffer.ByteBufferDecoder
    protected DecodedRecords decodeBuffer(DecodeRequest decodeRequest, ByteBuffer byteBuffer) {
        return new DecodedRecords(decodeEntry(new ByteReader(byteBuffer.array(), byteBuffer.limit())));
    }
}
