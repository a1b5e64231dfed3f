/*
 * Input buffer for a decoder, holding sample bytes, optional supplemental bytes, a timestamp, a
 * format and a CryptoInfoHolder. bufferReplacementMode decides how data is replaced when it must
 * grow: 1 allocates on the heap, 2 allocates direct memory, and any other value throws
 * InsufficientCapacityException instead. Writers call ensureSpaceForWrite and fill data;
 * flipBuffers turns both buffers from writing to reading, and clear resets them and the flags for
 * reuse.
 */
package media.decoder;

import common.Format;
import common.LibraryLoader;

import java.nio.ByteBuffer;

public class DecoderInputBuffer extends DecoderBuffer {
    public final CryptoInfoHolder cryptoInfo;
    private final int paddingSize;
    public ByteBuffer data;
    public ByteBuffer supplementalData;
    public boolean waitingForKeys;
    public long timeUs;
    public Format formatHolder;
    private final int bufferReplacementMode;

    static {
        LibraryLoader.load("media3.decoder");
    }

    public DecoderInputBuffer(int bufferReplacementMode) {
        this(bufferReplacementMode, 0);
    }

    /**
     * With mode 0, as used by newNoDataInstance, every allocation request throws, reporting the
     * current capacity (0 when there is no buffer) against the requested size.
     */
    private ByteBuffer createBuffer(int size) {
        int mode = this.bufferReplacementMode;
        if (mode == 1) {
            return ByteBuffer.allocate(size);
        }
        if (mode == 2) {
            return ByteBuffer.allocateDirect(size);
        }

        int capacity = this.data == null ? 0 : this.data.capacity();
        throw new InsufficientCapacityException(capacity, size);
    }

    public static DecoderInputBuffer newNoDataInstance() {
        return new DecoderInputBuffer(0);
    }

    @Override
    public void clear() {
        super.clear();
        if (this.data != null) {
            this.data.clear();
        }
        if (this.supplementalData != null) {
            this.supplementalData.clear();
        }
        this.waitingForKeys = false;
    }

    /**
     * Padding is added to every request. The required size counts bytes already written: position
     * 100, length 50, padding 8 needs 158, so a 128-byte buffer is replaced by a 158-byte one.
     */
    public void ensureSpaceForWrite(int length) {
        int capacity = length + this.paddingSize;
        if (this.data == null) {
            this.data = createBuffer(capacity);
            return;
        }

        int currentCapacity = this.data.capacity();
        int position = this.data.position();
        int requiredCapacity = position + capacity;
        if (currentCapacity >= requiredCapacity) {
            return;
        }

        // The new buffer keeps the old byte order and receives the first position bytes, leaving
        // its position where the old one was so writing continues after them; with position 0
        // nothing is copied.
        ByteBuffer newData = createBuffer(requiredCapacity);
        newData.order(this.data.order());
        if (position > 0) {
            this.data.flip();
            newData.put(this.data);
        }

        this.data = newData;
    }

    public final void flipBuffers() {
        if (this.data != null) {
            this.data.flip();
        }
        if (this.supplementalData != null) {
            this.supplementalData.flip();
        }
    }

    public final boolean isEncrypted() {
        return hasFlag(1073741824);
    }

    /**
     * Supplemental data is always a heap buffer and only ever grows; either way it returns with
     * position 0 and limit at capacity, and a reused buffer keeps its old capacity.
     */
    public void ensureSupplementalDataCapacity(int length) {
        if (this.supplementalData == null || this.supplementalData.capacity() < length) {
            this.supplementalData = ByteBuffer.allocate(length);
        } else {
            this.supplementalData.clear();
        }
    }

    public DecoderInputBuffer(int bufferReplacementMode, int paddingSize) {
        this.cryptoInfo = new CryptoInfoHolder();
        this.bufferReplacementMode = bufferReplacementMode;
        this.paddingSize = paddingSize;
    }

    /**
     * Message reads, for example, "Buffer too small (0 < 158)" for a mode-0 buffer asked for 158
     * bytes.
     */
    public static final class InsufficientCapacityException extends IllegalStateException {
        public final int currentCapacity;
        public final int requiredCapacity;

        public InsufficientCapacityException(int currentCapacity, int requiredCapacity) {
            super("Buffer too small (" + currentCapacity + " < " + requiredCapacity + ")");
            this.currentCapacity = currentCapacity;
            this.requiredCapacity = requiredCapacity;
        }
    }
}
