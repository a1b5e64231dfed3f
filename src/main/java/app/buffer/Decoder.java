/*
 * Contract that turns a DecodeRequest into DecodedRecords; ByteBufferDecoder implements it.
 */
package app.buffer;

import media.output.DecodedRecords;

public interface Decoder {
    DecodedRecords decode(DecodeRequest request);
}
