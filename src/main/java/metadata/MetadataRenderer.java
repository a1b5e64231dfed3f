/*
 * Media3 renderer that reads metadata samples, decodes them, flattens any wrapped metadata and
 * passes each batch to a MetadataOutput. Each render call loops. readSourceMetadata decodes at
 * most one sample into pendingMetadata, and feedOutput delivers it once the position reaches its
 * presentation time, or at once when deliverWhilePlaying is set. The loop repeats while something
 * was delivered. Times are kept relative to the stream offset set in onStreamChanged, which also
 * rebases any pending entry. Output goes through a Handler on the given looper, or directly when
 * no looper was supplied.
 */
package metadata;

import static androidx.media3.common.util.Assertions.checkNotNull;
import static androidx.media3.common.util.Assertions.checkState;
import static androidx.media3.common.util.Util.castNonNull;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Util;

import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.exoplayer.source.MediaSource;

import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import java.util.ArrayList;
import java.util.List;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    /**
     * Message code that carries a Metadata to the output thread; handleMessage throws for any
     * other code.
     */
    private static final int MSG_INVOKE_RENDERER = 1;

    private final MetadataInputBuffer decoderInputBuffer;
    private final Handler outputHandler;
    private final MetadataOutput output;
    private final MetadataDecoderFactory decoderFactory;
    /**
     * Created in onStreamChanged from the first stream format and cleared in onDisabled.
     * readSourceMetadata decodes with it unchecked.
     */
    private MetadataDecoder metadataDecoder;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;
    /**
     * Taken from the latest format read and copied onto each sample buffer before it is decoded.
     */
    private long subsampleOffsetUs;
    /**
     * Stays C.TIME_UNSET until the first onStreamChanged; toRendererTime fails its check while it
     * is unset.
     */
    private long streamOffsetUs;
    /**
     * Holds at most one decoded batch; readSourceMetadata reads nothing new while it is non-null.
     */
    private Metadata pendingMetadata;
    /**
     * When true, metadata is delivered as soon as it is decoded, ignoring its presentation time.
     */
    private final boolean deliverWhilePlaying;

    public MetadataRenderer(MetadataOutput output, Looper looper) {
        this(output, looper, MetadataDecoderFactory.DEFAULT);
    }

    public MetadataRenderer(
            MetadataOutput output, Looper looper, MetadataDecoderFactory decoderFactory) {
        this(output, looper, decoderFactory, false);
    }

    public MetadataRenderer(
            MetadataOutput output,
            Looper outputLooper,
            MetadataDecoderFactory decoderFactory,
            boolean deliverWhilePlaying) {
        super(5);
        this.output = checkNotNull(output);
        // A null looper leaves outputHandler null, so deliverMetadata then calls the output on the
        // rendering thread.
        outputHandler =
                outputLooper == null ? null : Util.createHandler(outputLooper, this);
        this.decoderFactory = checkNotNull(decoderFactory);
        this.deliverWhilePlaying = deliverWhilePlaying;
        decoderInputBuffer = new MetadataInputBuffer();
        streamOffsetUs = C.TIME_UNSET;
    }

    /**
     * Recursive. An entry whose wrapped format the factory supports is decoded with a fresh
     * decoder, and its own entries are handled the same way, so nested wrappers are flattened.
     * Entries without a supported wrapped format are appended unchanged. A nested decode that
     * returns null adds nothing.
     */
    private void decodeMetadataInto(Metadata records, List metadataList) {
        for (int i = 0; i < records.length(); i++) {
            Format wrappedMetadataFormat = records.get(i).getWrappedMetadataFormat();

            if (wrappedMetadataFormat != null && decoderFactory.supportsFormat(wrappedMetadataFormat)) {
                MetadataDecoder decoder =
                        decoderFactory.createDecoder(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes = checkNotNull(records.get(i).getWrappedMetadataBytes());
                // The buffer is reset, sized to the wrapped bytes, filled and flipped so the
                // decoder reads the bytes from the start.
                decoderInputBuffer.clear();
                decoderInputBuffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
                castNonNull(decoderInputBuffer.data).put(wrappedMetadataBytes);
                decoderInputBuffer.flip();
                Metadata nestedMetadata = decoder.decode(decoderInputBuffer);
                if (nestedMetadata != null) {
                    decodeMetadataInto(nestedMetadata, metadataList);
                }
            } else {
                metadataList.add(records.get(i));
            }
        }
    }

    /**
     * Subtracts the stream offset. For example, with an offset of 1,000,000 a time of 1,500,000
     * becomes 500,000. checkState throws if either value is C.TIME_UNSET.
     */
    private long toRendererTime(long timeUs) {
        checkState(timeUs != C.TIME_UNSET);
        checkState(streamOffsetUs != C.TIME_UNSET);
        return timeUs - streamOffsetUs;
    }

    private void deliverMetadata(Metadata metadata) {
        // With a handler the output runs later on its looper; without one it runs synchronously on
        // the caller's thread.
        if (outputHandler != null) {
            outputHandler.obtainMessage(MSG_INVOKE_RENDERER, metadata).sendToTarget();
        } else {
            invokeOutput(metadata);
        }
    }

    private void invokeOutput(Metadata metadata) {
        output.onMetadata(metadata);
    }

    private boolean feedOutput(long positionUs) {
        boolean popped = false;
        // Unless deliverWhilePlaying is set, delivery waits until the converted position reaches
        // the presentation time. The returned flag tells render whether to try reading another
        // sample.
        if (pendingMetadata != null && (deliverWhilePlaying || pendingMetadata.presentationTimeUs <= toRendererTime(positionUs))) {
            // Send the pending metadata to the output.
            deliverMetadata(pendingMetadata);
            pendingMetadata = null;
            popped = true;
        }
        // Output end is reported only once input has ended and nothing is left pending.
        if (inputStreamEnded && pendingMetadata == null) {
            outputStreamEnded = true;
        }
        return popped;
    }

    private void readSourceMetadata() {
        if (inputStreamEnded || pendingMetadata != null) {
            // We still have pending metadata, or will never read any more.
            return;
        }
        decoderInputBuffer.clear();
        FormatHolder formatHolder = getFormatHolder();
        int result =
                readSource(formatHolder, decoderInputBuffer, 0);
        if (result == C.RESULT_BUFFER_READ) {
            if (decoderInputBuffer.isEndOfStream()) {
                inputStreamEnded = true;
            } else if (decoderInputBuffer.timeUs >= getLastResetPositionUs()) {
                decoderInputBuffer.subsampleOffsetUs = subsampleOffsetUs;
                // Try and read a complete set of metadata records from the sample.
                decoderInputBuffer.flip();
                Metadata metadata =
                        castNonNull(metadataDecoder).decode(decoderInputBuffer);
                if (metadata != null) {
                    List metadataList = new ArrayList<>(metadata.length());
                    decodeMetadataInto(metadata, metadataList);
                    // An empty list leaves pendingMetadata unset, for example when every wrapped
                    // entry decoded to null.
                    if (!metadataList.isEmpty()) {
                        pendingMetadata = new Metadata(toRendererTime(decoderInputBuffer.timeUs), metadataList);
                    }
                }
            }
        } else if (result == C.RESULT_FORMAT_READ) {
            // A format read only updates the subsample offset applied to later samples.
            subsampleOffsetUs = checkNotNull(formatHolder.format).subsampleOffsetUs;
        }
    }

    @Override
    protected void onDisabled() {
        // Clearing the offset makes toRendererTime fail until onStreamChanged sets a new one.
        pendingMetadata = null;
        metadataDecoder = null;
        streamOffsetUs = C.TIME_UNSET;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // Drops pending metadata and clears both end flags so that reading and delivery resume
        // from the new position.
        pendingMetadata = null;
        inputStreamEnded = false;
        outputStreamEnded = false;
    }

    @Override
    public int supportsFormat(Format format) {
        // Formats the factory can decode are handled unless encrypted, in which case unsupported
        // DRM is reported. Any other format is an unsupported type.
        if (decoderFactory.supportsFormat(format)) {
            return RendererCapabilities.create(
                    format.cryptoType == C.CRYPTO_TYPE_NONE
                            ? C.FORMAT_HANDLED
                            : C.FORMAT_UNSUPPORTED_DRM);
        } else {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // The decoder always comes from the first format of the new stream.
        metadataDecoder = decoderFactory.createDecoder(formats[0]);
        if (pendingMetadata != null) {
            // Moves pending metadata from the old offset to the new one. For example, 200 with an
            // old offset of 1,000 and a new offset of 1,500 becomes 200 + 1,000 - 1,500 = -300.
            pendingMetadata =
                    pendingMetadata.copyWithPresentationTimeUs(
                            (pendingMetadata.presentationTimeUs + streamOffsetUs) - offsetUs);
        }
        streamOffsetUs = offsetUs;
    }

    @Override
    public boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Reports ready unconditionally; readiness never depends on buffered metadata.
        return true;
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean needMetadata = true;
        // Keeps going while feedOutput delivered something, so one call drains every sample
        // already due. It stops at the first pass that delivers nothing.
        while (needMetadata) {
            readSourceMetadata();
            needMetadata = feedOutput(positionUs);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the renderer's own message code is handled; any other code throws
        // IllegalStateException.
        if (msg.what == MSG_INVOKE_RENDERER) {
            invokeOutput((Metadata) msg.obj);
            return true;
        } else {
            throw new IllegalStateException();
        }
    }
}
