/*
 * Base output buffer adding a timestamp, a count of skipped earlier outputs and a skip flag, all
 * reset by clear; subclasses define release.
 */
package media.decoder;

public abstract class DecoderOutputBuffer extends DecoderBuffer {
    public long timeUs;
    public int skippedOutputBufferCount;
    public boolean shouldBeSkipped;

    @Override
    public void clear() {
        super.clear();
        this.timeUs = 0L;
        this.skippedOutputBufferCount = 0;
        this.shouldBeSkipped = false;
    }

    public abstract void release();

    public interface OutputBufferListener {
        void onOutputBufferReleased(DecoderOutputBuffer decoderOutputBuffer);
    }
}
