/*
 * Captures the timing and headers of a response and round-trips them through a line-based text
 * format. One constructor reads a live Response and the other reads back what writeTo emits, in
 * the same order: sent time, received time, vary-all flag, header count, then one "name: value"
 * line per header. Cache-Control and Content-Type are parsed lazily from the stored headers on
 * first access.
 */
package http.cache;

import http.util.HeadersHelper;

import http.client.CacheControl;
import http.client.Headers;
import http.client.MediaType;
import http.client.Response;

import lazy.Lazy;
import lazy.LazyKt;
import lazy.LazyThreadSafetyMode;

import http.io.BufferedSink;
import http.io.BufferedSource;

public final class ResponseMetadata {

    /**
     * Parsed on the first getCacheControl call and cached; NONE mode means no locking around that
     * first parse.
     */
    private final Lazy<CacheControl> cacheControlValue = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> {
        return CacheControl.Companion.parse(getVaryHeaders());
    });
    /**
     * Yields null when the stored headers hold no Content-Type.
     */
    private final Lazy<MediaType> contentTypeValue = LazyKt.lazy(LazyThreadSafetyMode.NONE, () -> {
        String str = getVaryHeaders().get("Content-Type");
        if (str != null) {
            return MediaType.Companion.parse(str);
        }
        return null;
    });
    private final long receivedResponseAtMillis;
    private final Headers varyHeaders;
    private final long sentRequestAtMillis;
    private final boolean varyAll;

    public ResponseMetadata(Response response) {
        this.sentRequestAtMillis = response.sentRequestAtMillis();
        this.receivedResponseAtMillis = response.receivedResponseAtMillis();
        this.varyAll = hasVaryAll(response.headers());
        this.varyHeaders = response.headers();
    }

    /**
     * True when any Vary header, matched case-insensitively, lists "*" as one of its
     * comma-separated fields; for example "Accept, *" gives true while "Accept-*" gives false.
     */
    private static boolean hasVaryAll(Headers headers) {
        for (int i = 0, size = headers.size(); i < size; i++) {
            if ("Vary".equalsIgnoreCase(headers.name(i))) {
                for (String field : headers.value(i).split(",")) {
                    if ("*".equals(field.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Expects exactly the layout written by writeTo; a malformed number line makes parseLong or
     * parseInt throw NumberFormatException.
     */
    public ResponseMetadata(BufferedSource bufferedSource) {
        this.sentRequestAtMillis = Long.parseLong(bufferedSource.readUtf8LineStrict());
        this.receivedResponseAtMillis = Long.parseLong(bufferedSource.readUtf8LineStrict());
        // Any positive value counts as vary-all, matching the 1 that writeTo writes.
        this.varyAll = Integer.parseInt(bufferedSource.readUtf8LineStrict()) > 0;
        int parseInt = Integer.parseInt(bufferedSource.readUtf8LineStrict());
        Headers.Builder builder = new Headers.Builder();
        for (int i = 0; i < parseInt; i++) {
            // Each stored line is split into name and value by the lenient helper, keeping header
            // order.
            HeadersHelper.addLenient(builder, bufferedSource.readUtf8LineStrict());
        }
        this.varyHeaders = builder.build();
    }

    public final CacheControl getCacheControl() {
        return this.cacheControlValue.getValue();
    }

    public final MediaType getContentType() {
        return this.contentTypeValue.getValue();
    }

    public final long getReceivedResponseAtMillis() {
        return this.receivedResponseAtMillis;
    }

    public final Headers getVaryHeaders() {
        return this.varyHeaders;
    }

    public final long getSentRequestAtMillis() {
        return this.sentRequestAtMillis;
    }

    public final boolean isVaryAll() {
        return this.varyAll;
    }

    /**
     * Every field ends with a newline byte (10), and the flag is written as 1 or 0, so the reading
     * constructor can parse it line by line.
     */
    public final void writeTo(BufferedSink bufferedSink) {
        bufferedSink.writeDecimalLong(this.sentRequestAtMillis).writeByte(10);
        bufferedSink.writeDecimalLong(this.receivedResponseAtMillis).writeByte(10);
        bufferedSink.writeDecimalLong(this.varyAll ? 1L : 0L).writeByte(10);
        bufferedSink.writeDecimalLong(this.varyHeaders.size()).writeByte(10);
        int size = this.varyHeaders.size();
        for (int i = 0; i < size; i++) {
            bufferedSink.writeUtf8(this.varyHeaders.name(i)).writeUtf8(": ").writeUtf8(this.varyHeaders.value(i)).writeByte(10);
        }
    }
}
