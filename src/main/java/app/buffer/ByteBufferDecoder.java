/*
 * Makes decode final: it passes request.d through a_2.e, hands a_2.a the check that the buffer is
 * at position 0 on a backing array at offset 0, then calls decodeBuffer.
 */
package app.buffer;

import media.output.DecodedRecords;

import S1.a_2;

import java.nio.ByteBuffer;

public abstract class ByteBufferDecoder implements Decoder {
    @Override
    public final DecodedRecords decode(DecodeRequest request) {
        ByteBuffer buffer = a_2.e(request.d);
        a_2.a(
            buffer.position() == 0 && buffer.hasArray() && buffer.arrayOffset() == 0);
        return decodeBuffer(request, buffer);
    }

    protected abstract DecodedRecords decodeBuffer(DecodeRequest request, ByteBuffer buffer);
}
