/*
 * Runs a decoder on its own thread with fixed pools of input and output buffers. The caller
 * dequeues an input buffer, fills it and queues it; the thread pairs each queued input with a free
 * output buffer, calls decode, and queues the result for dequeueOutputBuffer. Shared state is
 * guarded by lock, and the thread waits on it until work exists or release is called. A decode
 * error is stored, ends the thread, and is rethrown by the caller's next dequeue or queue call;
 * flush drops pending work, and release stops and joins the thread.
 */
package media.decoder;

import util.Assertions;

import java.util.ArrayDeque;

public abstract class SimpleDecoder implements Decoder {
    private final Thread decodeThread;
    private final Object lock;
    private final ArrayDeque queuedInputBuffers;
    private final ArrayDeque queuedOutputBuffers;
    /**
     * Used as a stack: the first availableInputBufferCount entries are free, taken from the top
     * and pushed back on recycle; the output array works the same way.
     */
    private final DecoderInputBuffer[] availableInputBuffers;
    private final DecoderOutputBuffer[] availableOutputBuffers;
    private int availableInputBufferCount;
    private int availableOutputBufferCount;
    /**
     * The one input buffer the caller currently holds; dequeueInputBuffer refuses to hand out a
     * second one.
     */
    private DecoderInputBuffer dequeuedInputBuffer;
    private DecoderException exception;
    /**
     * Set by flush and taken by the thread: it makes the next decode reset, and it makes the
     * thread drop an output decoded while a flush happened.
     */
    private boolean flushed;
    /**
     * Outputs dropped for preceding the start time since the last delivered output; the next
     * delivered output receives this count.
     */
    private int skippedOutputBufferCount;
    private boolean released;
    /**
     * The value -9223372036854775807L means unset; isAtOrAfterStartTime then accepts every time.
     */
    private long outputStartTimeUs;

    /**
     * Both arrays are overwritten with buffers from the factory methods, their lengths fix the
     * pool sizes, and the decode thread is started before the constructor returns.
     */
    protected SimpleDecoder(DecoderInputBuffer[] inputBuffers, DecoderOutputBuffer[] outputBuffers) {
        this.lock = new Object();
        this.outputStartTimeUs = -9223372036854775807L;
        this.queuedInputBuffers = new ArrayDeque();
        this.queuedOutputBuffers = new ArrayDeque();
        this.availableInputBuffers = inputBuffers;
        this.availableInputBufferCount = inputBuffers.length;
        for (int i = 0; i < this.availableInputBufferCount; i++) {
            this.availableInputBuffers[i] = createInputBuffer();
        }
        this.availableOutputBuffers = outputBuffers;
        this.availableOutputBufferCount = outputBuffers.length;
        for (int i = 0; i < this.availableOutputBufferCount; i++) {
            this.availableOutputBuffers[i] = createOutputBuffer();
        }
        Thread thread = new Thread("ExoPlayer:SimpleDecoder") {
            @Override
            public void run() {
                SimpleDecoder.this.runDecodeLoop();
            }
        };
        this.decodeThread = thread;
        this.decodeThread.start();
    }

    /**
     * Needs lock held; the thread works only with a queued input and a free output buffer.
     */
    private boolean canDecode() {
        return !this.queuedInputBuffers.isEmpty() && this.availableOutputBufferCount > 0;
    }

    /**
     * Returns false to end the thread, on release or on a decode error. Buffers are taken under
     * the lock, but decode runs outside it so the caller can keep queueing meanwhile; the flushed
     * flag is read and cleared in the same step, so reset is passed only once after a flush.
     */
    private boolean decodeOneBuffer() throws InterruptedException {
        DecoderInputBuffer decoderInputBuffer;
        boolean wasFlushed;
        DecoderOutputBuffer decoderOutputBuffer;
        synchronized (this.lock) {
            while (!this.released && !canDecode()) {
                this.lock.wait();
            }
            if (this.released) {
                return false;
            }
            decoderInputBuffer = (DecoderInputBuffer) this.queuedInputBuffers.removeFirst();
            decoderOutputBuffer = this.availableOutputBuffers[--this.availableOutputBufferCount];
            wasFlushed = this.flushed;
            this.flushed = false;
        }
        // End-of-stream input is never passed to decode; the output only gets flag 4.
        if (decoderInputBuffer.isEndOfStream()) {
            decoderOutputBuffer.addFlag(4);
        } else {
            decoderOutputBuffer.timeUs = decoderInputBuffer.timeUs;
            if (decoderInputBuffer.isDecodeOnly()) {
                decoderOutputBuffer.addFlag(134217728);
            }
            // With a start time of 1000000 an input at 900000 is decoded but its output marked to
            // be dropped.
            if (!isAtOrAfterStartTime(decoderInputBuffer.timeUs)) {
                decoderOutputBuffer.shouldBeSkipped = true;
            }
            DecoderException decodeException = null;
            try {
                decodeException = decode(decoderInputBuffer, decoderOutputBuffer, wasFlushed);
            } catch (RuntimeException e) {
                decodeException = createUnexpectedDecodeException(e);
            } catch (OutOfMemoryError e) {
                decodeException = createUnexpectedDecodeException(e);
            }
            // The error is stored for the caller and the thread stops for good.
            if (decodeException != null) {
                synchronized (this.lock) {
                    this.exception = decodeException;
                }
                return false;
            }
        }
        // If a flush happened during decode the output is discarded; a skipped output raises the
        // counter; otherwise it is delivered with the count, e.g. after two skipped outputs the
        // next kept one carries 2 and the counter returns to 0. The input is always recycled.
        synchronized (this.lock) {
            if (this.flushed) {
                decoderOutputBuffer.release();
            } else if (decoderOutputBuffer.shouldBeSkipped) {
                this.skippedOutputBufferCount++;
                decoderOutputBuffer.release();
            } else {
                decoderOutputBuffer.skippedOutputBufferCount = this.skippedOutputBufferCount;
                this.skippedOutputBufferCount = 0;
                this.queuedOutputBuffers.addLast(decoderOutputBuffer);
            }
            recycleInputBuffer(decoderInputBuffer);
        }
        return true;
    }

    /**
     * Must be called with lock held, as Object.notify requires; it wakes the thread only when it
     * has work.
     */
    private void wakeDecodeThread() {
        if (canDecode()) {
            this.lock.notify();
        }
    }

    /**
     * The stored exception is never cleared, so every later call that checks it throws again.
     */
    private void maybeThrowException() {
        DecoderException decoderException = this.exception;
        if (decoderException != null) {
            throw SimpleDecoder.<RuntimeException>sneakyThrow(decoderException);
        }
    }

    // Rethrows the stored decoder exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Callers hold lock; buffers are cleared before going back to the pool so the next user starts
     * empty.
     */
    private void recycleInputBuffer(DecoderInputBuffer decoderInputBuffer) {
        decoderInputBuffer.clear();
        this.availableInputBuffers[this.availableInputBufferCount++] = decoderInputBuffer;
    }

    private void recycleOutputBuffer(DecoderOutputBuffer decoderOutputBuffer) {
        decoderOutputBuffer.clear();
        this.availableOutputBuffers[this.availableOutputBufferCount++] = decoderOutputBuffer;
    }

    /**
     * Interruption is not expected here and is turned into an IllegalStateException on the decode
     * thread.
     */
    private void runDecodeLoop() {
        while (true) {
            try {
                if (!decodeOneBuffer()) {
                    return;
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected abstract DecoderInputBuffer createInputBuffer();

    protected abstract DecoderOutputBuffer createOutputBuffer();

    protected abstract DecoderException createUnexpectedDecodeException(Throwable error);

    /**
     * Returns null on success or the error to report; reset is true only for the first input after
     * a flush.
     */
    protected abstract DecoderException decode(DecoderInputBuffer decoderInputBuffer, DecoderOutputBuffer decoderOutputBuffer, boolean reset);

    @Override
    public final void setOutputStartTimeUs(long outputStartTimeUs) {
        synchronized (this.lock) {
            // Allowed only while every input buffer is in the pool or a flush is still pending.
            Assertions.checkState(this.availableInputBufferCount == this.availableInputBuffers.length || this.flushed);
            this.outputStartTimeUs = outputStartTimeUs;
        }
    }

    public final void queueInputBuffer(DecoderInputBuffer decoderInputBuffer) {
        synchronized (this.lock) {
            maybeThrowException();
            // Only the exact buffer handed out by dequeueInputBuffer may be queued.
            Assertions.checkArgument(decoderInputBuffer == this.dequeuedInputBuffer);
            this.queuedInputBuffers.addLast(decoderInputBuffer);
            wakeDecodeThread();
            this.dequeuedInputBuffer = null;
        }
    }

    @Override
    public void queueInputBuffer(Object inputBuffer) {
        queueInputBuffer((DecoderInputBuffer) inputBuffer);
    }

    @Override
    public final void flush() {
        synchronized (this.lock) {
            // A buffer the caller still holds is taken back, so it must not be queued after the
            // flush; queued outputs are released rather than recycled directly.
            this.flushed = true;
            this.skippedOutputBufferCount = 0;
            DecoderInputBuffer decoderInputBuffer = this.dequeuedInputBuffer;
            if (decoderInputBuffer != null) {
                recycleInputBuffer(decoderInputBuffer);
                this.dequeuedInputBuffer = null;
            }
            while (!this.queuedInputBuffers.isEmpty()) {
                recycleInputBuffer((DecoderInputBuffer) this.queuedInputBuffers.removeFirst());
            }
            while (!this.queuedOutputBuffers.isEmpty()) {
                ((DecoderOutputBuffer) this.queuedOutputBuffers.removeFirst()).release();
            }
        }
    }

    @Override
    public final DecoderInputBuffer dequeueInputBuffer() {
        synchronized (this.lock) {
            maybeThrowException();
            Assertions.checkState(this.dequeuedInputBuffer == null);
            // Returns null when every input buffer is in use; dequeuedInputBuffer is then null, so
            // a later retry passes the check.
            this.dequeuedInputBuffer = this.availableInputBufferCount == 0 ? null : this.availableInputBuffers[--this.availableInputBufferCount];
            return this.dequeuedInputBuffer;
        }
    }

    @Override
    public final DecoderOutputBuffer dequeueOutputBuffer() {
        synchronized (this.lock) {
            maybeThrowException();
            if (this.queuedOutputBuffers.isEmpty()) {
                return null;
            } else {
                return (DecoderOutputBuffer) this.queuedOutputBuffers.removeFirst();
            }
        }
    }

    protected final boolean isAtOrAfterStartTime(long timeUs) {
        boolean atOrAfterStartTime;
        synchronized (this.lock) {
            atOrAfterStartTime = true;
            // Example: start 500 rejects 499 and accepts 500.
            if (this.outputStartTimeUs != -9223372036854775807L && timeUs < this.outputStartTimeUs) {
                atOrAfterStartTime = false;
            }
        }
        return atOrAfterStartTime;
    }

    @Override
    public void release() {
        synchronized (this.lock) {
            // The notify wakes the waiting thread, which sees released and exits; if joining is
            // interrupted, the interrupt flag is restored and the method returns without waiting
            // further.
            this.released = true;
            this.lock.notify();
        }
        try {
            this.decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns an output buffer to the pool and wakes the thread if an input was waiting for it.
     */
    protected void releaseOutputBuffer(DecoderOutputBuffer decoderOutputBuffer) {
        synchronized (this.lock) {
            recycleOutputBuffer(decoderOutputBuffer);
            wakeDecodeThread();
        }
    }

    /**
     * Only valid while all input buffers are in the pool; with a mode-0 buffer the allocation
     * throws.
     */
    protected final void setInitialInputBufferSize(int size) {
        Assertions.checkState(this.availableInputBufferCount == this.availableInputBuffers.length);
        for (DecoderInputBuffer decoderInputBuffer : this.availableInputBuffers) {
            decoderInputBuffer.ensureSpaceForWrite(size);
        }
    }
}
