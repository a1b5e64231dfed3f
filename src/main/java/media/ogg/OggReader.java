/*
 * Drives extraction of one Ogg stream through a state machine held in readState: 0 parses header
 * pages, 1 skips past headers already parsed, 2 reads audio pages, 3 means end of input.
 * Subclasses supply the codec rules: readSetupPacket consumes header packets into a PendingSetup
 * until the format is known, and getPacketGranule gives each audio packet's granule count. init
 * must run before read, which returns 0 to continue, 1 when the caller must jump to
 * positionHolder.position, or -1 at the end. seek resets paging and either restarts or sets a
 * target granule for the seeker.
 */
package media.ogg;

import media.common.Format;
import media.common.ParserException;

import media.exceptions.ContainerException;
import media.exceptions.DrmException;
import media.exceptions.ExtractorIoException;
import media.exceptions.ExtractorStateException;
import media.exceptions.ExtractorValidationException;
import media.exceptions.UnsupportedContainerException;

import media.extractor.ExtractorInput;
import media.extractor.ExtractorOutput;
import media.extractor.PositionHolder;
import media.extractor.SeekMap;
import media.extractor.TrackOutput;

import media.util.Assertions;
import media.util.ByteReader;
import media.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

abstract class OggReader {

    /**
     * Seeker used when input length is unknown: readGranule always returns -1 so no jump is
     * requested, and the reported map is unseekable.
     */
    private static final class UnseekableSeekMap implements OggSeeker {
        private UnseekableSeekMap() {
        }

        @Override // media.ogg.OggSeeker
        public SeekMap getSeekMap() {
            return new SeekMap.Unseekable(-9223372036854775807L);
        }

        @Override // media.ogg.OggSeeker
        public long readGranule(ExtractorInput extractorInput) {
            return -1L;
        }

        @Override // media.ogg.OggSeeker
        public void setGranule(long targetGranule) {
        }
    }

    /**
     * Running sum of packet granules since the last reset; it becomes the timestamp of the next
     * emitted sample.
     */
    private long granulePosition;
    /**
     * Keeps the track format from being sent again when headers are re-parsed after a full reset.
     */
    private boolean setupSent;
    private TrackOutput trackOutput;
    /**
     * Byte offset where the current page began; after header parsing it marks the first audio
     * page, which state 1 skips to.
     */
    private long startPosition;
    /**
     * Length of the last page read by the header loop; a nonzero value tells readAudioPackets a
     * page is already loaded and must be used before reading another.
     */
    private long pageLength;
    private int sampleRate;
    private final OggPageReader pageReader = new OggPageReader();
    private PendingSetup pendingSetup = new PendingSetup();
    /**
     * Set once the seek map has been given to extractorOutput; seek also uses it to decide whether
     * a seek to zero re-parses headers.
     */
    private boolean formatOutputSent;
    private int readState;
    private OggSeeker seekMap;
    /**
     * Granule at which emission resumes after a seek; -1 means no target, so any packet with a
     * nonnegative granule is emitted.
     */
    private long targetGranule;
    private ExtractorOutput extractorOutput;

    public OggReader() {
    }

    /**
     * Filled by readSetupPacket: format must be set when headers finish, while seekMap may stay
     * null to get a default seeker.
     */
    static class PendingSetup {
        Format format;
        OggSeeker seekMap;

        PendingSetup() {
        }
    }

    /**
     * Checks that init has supplied the outputs before any reading.
     */
    private void releaseResources() {
        Assertions.checkNotNull(this.trackOutput);
        Util.castNonNull(this.extractorOutput);
    }

    /**
     * Feeds pages to readSetupPacket until it returns false, meaning the current page is audio;
     * then returns true with that page still loaded. startPosition advances past each header page,
     * so it ends at the first audio page. If input ends first, moves to state 3 and returns false.
     */
    private boolean readHeaderPages(ExtractorInput extractorInput) throws ParserException, ExtractorStateException.ExtractorStateSubException, ExtractorValidationException.ExtractorValidationSubException, ContainerException.ContainerCodecException, UnsupportedContainerException, DrmException.DrmSessionException, ExtractorIoException.ExtractorIoSubException, EOFException, InterruptedIOException {
        while (this.pageReader.readPage(extractorInput)) {
            this.pageLength = extractorInput.getPosition() - this.startPosition;
            if (!readSetupPacket(this.pageReader.getPayload(), this.startPosition, this.pendingSetup)) {
                return true;
            }
            this.startPosition = extractorInput.getPosition();
        }
        this.readState = 3;
        return false;
    }

    /**
     * Once headers are parsed, picks a seeker: the subclass's own, an unseekable one when the
     * input length is -1 (unknown), or a DefaultOggSeeker built from the first audio page's total
     * size, its granule and the bit with value 4 of its header type.
     */
    private int initializeReader(ExtractorInput extractorInput) throws ParserException, ExtractorStateException.ExtractorStateSubException, ExtractorValidationException.ExtractorValidationSubException, ContainerException.ContainerCodecException, UnsupportedContainerException, DrmException.DrmSessionException, ExtractorIoException.ExtractorIoSubException, EOFException, InterruptedIOException {
        if (!readHeaderPages(extractorInput)) {
            return -1;
        }
        Format format = this.pendingSetup.format;
        // Must be set before any conversion, since granuleToTimeUs and timeUsToGranule use it.
        this.sampleRate = format.sampleRate;
        if (!this.setupSent) {
            this.trackOutput.format(format);
            this.setupSent = true;
        }
        if (this.pendingSetup.seekMap != null) {
            this.seekMap = this.pendingSetup.seekMap;
        } else if (extractorInput.getLength() == -1) {
            this.seekMap = new UnseekableSeekMap();
        } else {
            OggPageHeader currentHeader = this.pageReader.getCurrentHeader();
            this.seekMap = new DefaultOggSeeker(this, this.startPosition, extractorInput.getLength(), currentHeader.headerSize + currentHeader.bodySize, currentHeader.granulePosition, (currentHeader.type & 4) != 0);
        }
        this.readState = 2;
        this.pageReader.skipPayload();
        return 0;
    }

    /**
     * Handles at most one page per call. The seeker's readGranule encodes three outcomes: a value
     * of 0 or more is a byte position to jump to (returns 1), -1 means keep reading, and a value
     * below -1 carries a granule g as -(g + 2), so -7 restores granule 5.
     */
    private int readAudioPackets(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        long readGranule = this.seekMap.readGranule(extractorInput);
        if (readGranule >= 0) {
            positionHolder.position = readGranule;
            return 1;
        }
        if (readGranule < -1) {
            setGranulePosition(-(readGranule + 2));
        }
        // The seek map is published once, on the first pass through audio reading.
        if (!this.formatOutputSent) {
            this.extractorOutput.seekMap((SeekMap) Assertions.checkNotNull(this.seekMap.getSeekMap()));
            this.formatOutputSent = true;
        }
        // pageLength > 0 means the first audio page, left loaded by the header loop, is used
        // before a new page is read.
        if (this.pageLength > 0 || this.pageReader.readPage(extractorInput)) {
            this.pageLength = 0L;
            ByteReader payload = this.pageReader.getPayload();
            long packetGranule = getPacketGranule(payload);
            // A negative granule from the subclass skips emission for this page.
            if (packetGranule >= 0) {
                long currentGranule = this.granulePosition;
                // Packets are dropped until the running granule reaches the target; for example
                // position 900, packet 100 and target 1000 gives 1000 >= 1000, so the packet is
                // emitted, timestamped from 900, and the target is cleared.
                if (currentGranule + packetGranule >= this.targetGranule) {
                    long granuleToTimeUs = granuleToTimeUs(currentGranule);
                    this.trackOutput.sampleData(payload, payload.limit());
                    // The whole page payload becomes one sample with flag 1 and its full size.
                    this.trackOutput.sampleMetadata(granuleToTimeUs, 1, payload.limit(), 0, null);
                    this.targetGranule = -1L;
                }
            }
            this.granulePosition += packetGranule;
            return 0;
        }
        this.readState = 3;
        return -1;
    }

    protected long granuleToTimeUs(long granule) {
        // For example sampleRate 48000 and granule 96000 give 96000 * 1000000 / 48000 = 2000000
        // microseconds.
        return (granule * 1000000) / this.sampleRate;
    }

    protected abstract long getPacketGranule(ByteReader byteReader);

    void init(ExtractorOutput extractorOutput, TrackOutput trackOutput) {
        this.extractorOutput = extractorOutput;
        this.trackOutput = trackOutput;
        // A full reset, so the first read starts with header parsing.
        reset(true);
    }

    protected abstract boolean readSetupPacket(ByteReader byteReader, long position, PendingSetup pendingSetup) throws ParserException;

    protected long timeUsToGranule(long timeUs) {
        // Inverse of granuleToTimeUs: 2000000 microseconds at 48000 gives 96000.
        return (this.sampleRate * timeUs) / 1000000;
    }

    protected void setGranulePosition(long granule) {
        this.granulePosition = granule;
    }

    /**
     * Dispatches on readState; any value outside 0 to 3 throws IllegalStateException.
     */
    final int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        releaseResources();
        int state = this.readState;
        if (state == 0) {
            return initializeReader(extractorInput);
        }
        if (state == 1) {
            // Skips the header bytes recorded earlier, so a reset that kept the headers does not
            // parse them again.
            extractorInput.skipFully((int) this.startPosition);
            this.readState = 2;
            return 0;
        }
        if (state == 2) {
            Util.castNonNull(this.seekMap);
            return readAudioPackets(extractorInput, positionHolder);
        }
        if (state == 3) {
            return -1;
        }
        throw new IllegalStateException();
    }

    /**
     * true restarts from header parsing with a fresh PendingSetup; false keeps the parsed headers
     * and resumes through state 1. Both clear the seek target and the granule count.
     */
    protected void reset(boolean headerData) {
        if (headerData) {
            this.pendingSetup = new PendingSetup();
            this.startPosition = 0L;
            this.readState = 0;
        } else {
            this.readState = 1;
        }
        this.targetGranule = -1L;
        this.granulePosition = 0L;
    }

    /**
     * A seek to time zero resets, re-parsing headers only if the seek map was never published.
     * Otherwise, once past state 0, the second argument is converted with timeUsToGranule, handed
     * to the seeker as the target, and audio reading resumes; in state 0 only the page reader is
     * reset.
     */
    final void seek(long timeUs, long granule) {
        this.pageReader.reset();
        if (timeUs == 0) {
            reset(!this.formatOutputSent);
            return;
        }
        if (this.readState != 0) {
            this.targetGranule = timeUsToGranule(granule);
            ((OggSeeker) Util.castNonNull(this.seekMap)).setGranule(this.targetGranule);
            this.readState = 2;
        }
    }
}
