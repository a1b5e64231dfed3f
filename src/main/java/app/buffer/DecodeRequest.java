/*
 * Decode request: an i_2 built with argument 1, plus a public timestamp field.
 */
package app.buffer;

import V1.i_2;

public final class DecodeRequest extends i_2 {
    public long timestamp;

    public DecodeRequest() {
        super(1);
    }
}
