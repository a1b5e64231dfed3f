/*
 * Keeps each sample's encryption parameters in two places at once: public fields that callers read
 * directly, and a platform MediaCodec.CryptoInfo handed to a codec. setSampleInfo writes both,
 * assigning the same array references to each, so later changes to an array show in both. On API
 * 24 and later a nested holder also writes the block pattern into the framework object.
 */
package media.decoder;

import util.Assertions;
import util.Util;

import android.media.MediaCodec;

public final class CryptoInfoHolder {
    private final MediaCodec.CryptoInfo frameworkCryptoInfo;

    private final PatternHolder patternHolder;
    public int numSubSamples;
    public int[] numBytesOfClearData;
    public int[] numBytesOfEncryptedData;
    public byte[] key;
    public byte[] iv;
    public int encryptedBlocks;
    public int clearBlocks;
    public int mode;

    public CryptoInfoHolder() {
        frameworkCryptoInfo = new MediaCodec.CryptoInfo();
        int sdkInt = Util.SDK_INT;
        // The pattern holder exists only from API 24; setSampleInfo uses the same SDK check, so
        // its null check there always finds a holder.
        this.patternHolder = sdkInt >= 24 ? new PatternHolder(frameworkCryptoInfo) : null;
    }

    public MediaCodec.CryptoInfo getFrameworkCryptoInfo() {
        return frameworkCryptoInfo;
    }

    /**
     * Adds count to the clear bytes of the first subsample. With no array yet, a one-element array
     * is created and installed in the framework object too, e.g. count 5 on a fresh holder gives
     * [5]; a zero count returns before allocating. The add writes into the shared array, which may
     * be the one given to setSampleInfo.
     */
    public void increaseClearDataFirstSubSampleBy(int count) {
        if (count == 0) {
            return;
        }
        if (this.numBytesOfClearData == null) {
            this.numBytesOfClearData = new int[1];
            this.frameworkCryptoInfo.numBytesOfClearData = this.numBytesOfClearData;
        }
        int[] clearData = this.numBytesOfClearData;
        clearData[0] = clearData[0] + count;
    }

    public void setSampleInfo(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key, byte[] iv, int mode, int encryptedBlocks, int clearBlocks) {
        this.numSubSamples = numSubSamples;
        this.numBytesOfClearData = numBytesOfClearData;
        this.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
        this.frameworkCryptoInfo.numSubSamples = numSubSamples;
        this.frameworkCryptoInfo.numBytesOfClearData = numBytesOfClearData;
        this.frameworkCryptoInfo.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.frameworkCryptoInfo.key = key;
        this.frameworkCryptoInfo.iv = iv;
        this.frameworkCryptoInfo.mode = mode;
        if (Util.SDK_INT >= 24) {
            ((PatternHolder) Assertions.checkNotNull(this.patternHolder)).setPattern(encryptedBlocks, clearBlocks);
        }
    }

    /**
     * Reuses a single Pattern object: each call sets its block counts and attaches it to the
     * framework CryptoInfo again. The pattern starts at zero encrypted and zero clear blocks.
     */
    private static final class PatternHolder {
        private final MediaCodec.CryptoInfo frameworkCryptoInfo;
        private final MediaCodec.CryptoInfo.Pattern pattern;

        private void setPattern(int encryptedBlocks, int clearBlocks) {
            this.pattern.set(encryptedBlocks, clearBlocks);
            this.frameworkCryptoInfo.setPattern(this.pattern);
        }

        private PatternHolder(MediaCodec.CryptoInfo cryptoInfo) {
            this.frameworkCryptoInfo = cryptoInfo;
            this.pattern = CryptoPatterns.create(0, 0);
        }
    }
}
