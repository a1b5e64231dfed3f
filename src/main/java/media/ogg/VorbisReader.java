/*
 * Specializes the Ogg reader for Vorbis audio. Header packets arrive as identification, comment
 * and setup; readSetup stores the first two and builds a VorbisSetup from the third, after which
 * readSetupPacket produces the track format. For audio packets, getPacketGranule derives a granule
 * count from the block sizes of the current and previous packets and appends it to the packet as
 * four little-endian bytes.
 */
package media.ogg;

import media.common.DecodedRecords;
import media.common.Format;
import media.common.ParserException;

import media.util.Assertions;
import media.util.ByteReader;

import com.google.common.collect.t_2;

import media.extractor.VorbisUtil;

import java.util.ArrayList;
import java.util.Arrays;

final class VorbisReader extends OggReader {
    private VorbisUtil.VorbisCommentHeader commentHeader;
    private VorbisUtil.VorbisIdHeader identificationHeader;
    /**
     * Block size of the last audio packet; together with hasPreviousBlock it feeds the next
     * granule calculation.
     */
    private int previousBlockSize;
    private VorbisSetup setup;
    /**
     * False for the first packet after a reset, which then contributes granule 0.
     */
    private boolean hasPreviousBlock;

    /**
     * Header data gathered from the three header packets; highestBlockFlag is the bit width of a
     * mode number, used by getBlockSize.
     */
    static final class VorbisSetup {
        public final VorbisUtil.VorbisCommentHeader commentHeader;
        public final int highestBlockFlag;
        public final VorbisUtil.VorbisIdHeader identificationHeader;
        public final VorbisUtil.Mode[] modes;
        public final byte[] setupBytes;

        public VorbisSetup(VorbisUtil.VorbisIdHeader vorbisIdHeader, VorbisUtil.VorbisCommentHeader vorbisCommentHeader, byte[] setupBytes, VorbisUtil.Mode[] modes, int highestBlockFlag) {
            this.identificationHeader = vorbisIdHeader;
            this.commentHeader = vorbisCommentHeader;
            this.setupBytes = setupBytes;
            this.modes = modes;
            this.highestBlockFlag = highestBlockFlag;
        }
    }

    /**
     * Makes room for 4 bytes past the limit, by copying into a longer array when capacity is short
     * or by raising the limit otherwise, then writes the low 32 bits of granule least significant
     * first; for example 0x01020304 becomes 04 03 02 01.
     */
    static void writeGranule(ByteReader byteReader, long granule) {
        if (byteReader.capacity() < byteReader.limit() + 4) {
            byteReader.setData(Arrays.copyOf(byteReader.getData(), byteReader.limit() + 4));
        } else {
            byteReader.setLimit(byteReader.limit() + 4);
        }
        byte[] data = byteReader.getData();
        data[byteReader.limit() - 4] = (byte) (255 & granule);
        data[byteReader.limit() - 3] = (byte) ((granule >>> 8) & 255);
        data[byteReader.limit() - 2] = (byte) ((granule >>> 16) & 255);
        data[byteReader.limit() - 1] = (byte) ((granule >>> 24) & 255);
    }

    private static int getBlockSize(byte b, VorbisSetup vorbisSetup) {
        // Reads the mode number from the bits just above the packet-type bit and picks blockSize1
        // when that mode's blockFlag is set, else blockSize0.
        return !vorbisSetup.modes[extractBits(b, vorbisSetup.highestBlockFlag, 1)].blockFlag ? vorbisSetup.identificationHeader.blockSize0 : vorbisSetup.identificationHeader.blockSize1;
    }

    /**
     * Returns length bits starting offset bits from the lowest; for example data 0b00001110 with
     * length 2 and offset 1 gives (14 >> 1) & 3 = 3.
     */
    static int extractBits(byte data, int length, int offset) {
        return (data >> offset) & (255 >>> (8 - length));
    }

    /**
     * Probes for an identification header (type 1), turning a parse failure into false.
     */
    public static boolean isVorbisHeader(ByteReader byteReader) {
        try {
            return VorbisUtil.verifyVorbisHeader(1, byteReader, true);
        } catch (ParserException e) {
            return false;
        }
    }

    @Override // media.ogg.OggReader
    protected void setGranulePosition(long granule) {
        super.setGranulePosition(granule);
        this.hasPreviousBlock = granule != 0;
        VorbisUtil.VorbisIdHeader vorbisIdHeader = this.identificationHeader;
        this.previousBlockSize = vorbisIdHeader != null ? vorbisIdHeader.blockSize0 : 0;
    }

    @Override // media.ogg.OggReader
    protected long getPacketGranule(ByteReader byteReader) {
        // Audio packets have bit 0 clear; a set bit returns -1 so the base reader does not emit
        // the packet.
        if ((byteReader.getData()[0] & 1) == 1) {
            return -1L;
        }
        int blockSize = getBlockSize(byteReader.getData()[0], (VorbisSetup) Assertions.checkNotNull(this.setup));
        // A quarter of the two adjacent block sizes: previous 256 and current 2048 give (256 +
        // 2048) / 4 = 576.
        long granule = this.hasPreviousBlock ? (this.previousBlockSize + blockSize) / 4 : 0;
        // Appended to the payload so the emitted sample carries its own granule count.
        writeGranule(byteReader, granule);
        this.hasPreviousBlock = true;
        this.previousBlockSize = blockSize;
        return granule;
    }

    @Override // media.ogg.OggReader
    protected boolean readSetupPacket(ByteReader byteReader, long position, OggReader.PendingSetup pendingSetup) throws ParserException {
        // With setup complete, any further packet is audio, so false ends header parsing; the
        // format must already be built.
        if (this.setup != null) {
            Assertions.assertNotNull(pendingSetup.format);
            return false;
        }
        VorbisSetup readSetup = readSetup(byteReader);
        this.setup = readSetup;
        // The identification or comment header was consumed, so more header packets are still
        // needed.
        if (readSetup == null) {
            return true;
        }
        VorbisUtil.VorbisIdHeader vorbisIdHeader = readSetup.identificationHeader;
        // Initialization data is the raw identification header followed by the raw setup packet.
        ArrayList arrayList = new ArrayList();
        arrayList.add(vorbisIdHeader.headerBytes);
        arrayList.add(readSetup.setupBytes);
        DecodedRecords buildMetadata = VorbisUtil.buildMetadata(t_2.p(this.setup.commentHeader.comments));
        Format.Builder sampleMimeType = new Format.Builder().setSampleMimeType("audio/vorbis");
        pendingSetup.format = sampleMimeType.setAverageBitrate(vorbisIdHeader.bitrateNominal).setPeakBitrate(vorbisIdHeader.bitrateMaximum).setChannelCount(vorbisIdHeader.channels).setSampleRate(vorbisIdHeader.sampleRate).setInitializationData(arrayList).setMetadata(buildMetadata).build();
        return true;
    }

    @Override // media.ogg.OggReader
    protected void reset(boolean headerData) {
        super.reset(headerData);
        // Only a full reset discards parsed headers; otherwise the kept setup still decodes block
        // sizes after a seek.
        if (headerData) {
            this.setup = null;
            this.identificationHeader = null;
            this.commentHeader = null;
        }
        this.previousBlockSize = 0;
        this.hasPreviousBlock = false;
    }

    /**
     * Returns null after storing the first or the second header. On the third packet it copies the
     * whole packet before readVorbisModes reads from the same buffer, and derives the mode-number
     * width with iLog of the mode count minus one.
     */
    VorbisSetup readSetup(ByteReader byteReader) throws ParserException {
        VorbisUtil.VorbisIdHeader vorbisIdHeader = this.identificationHeader;
        if (vorbisIdHeader == null) {
            this.identificationHeader = VorbisUtil.readIdentificationHeader(byteReader);
            return null;
        }
        if (this.commentHeader == null) {
            this.commentHeader = VorbisUtil.readCommentHeader(byteReader);
            return null;
        }
        byte[] setupBytes = new byte[byteReader.limit()];
        System.arraycopy(byteReader.getData(), 0, setupBytes, 0, byteReader.limit());
        VorbisUtil.Mode[] readVorbisModes = VorbisUtil.readVorbisModes(byteReader, vorbisIdHeader.channels);
        return new VorbisSetup(vorbisIdHeader, this.commentHeader, setupBytes, readVorbisModes, VorbisUtil.iLog(readVorbisModes.length - 1));
    }
}
