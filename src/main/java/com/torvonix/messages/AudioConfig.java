/*
 * Picks the capture frame size and sample rate once, in the constructor, by asking the subclass
 * for a minimum buffer size per candidate rate and whether that size is usable; the chosen size
 * also sizes the shared byte buffer.
 */
package com.torvonix.messages;

public abstract class AudioConfig {
    public final byte[] buffer;
    public final int frameSize;
    public final int sampleRate;

    private static final int sampleRates[] = new int[] { 24000 };

    protected abstract boolean isSupported(int bufferSize);

    /**
     * The subclass's abstract methods run here, before any subclass constructor body, so they must
     * not depend on subclass fields.
     */
    protected AudioConfig() {
        int bufferSize = -1;
        int rate       = -1;
        int[]  sampleRates = AudioConfig.sampleRates;
        int    length      = sampleRates.length;
        int    i           = 0;

        while (i < length) {
            rate       = sampleRates[i];
            bufferSize = this.getMinBufferSize(rate);
            if (this.isSupported(bufferSize)) {
                break;
            }
            i++;
        }

        // With no usable size the frame falls back to 1024 bytes, and the rate stays at the last
        // candidate tried, 24000 with the current list.
        if (!this.isSupported(bufferSize)) {
            bufferSize = 1024;
        }


        this.frameSize  = bufferSize;
        this.sampleRate = rate;
        this.buffer     = new byte[this.frameSize];
    }

    protected abstract int getMinBufferSize(int sampleRate);
}
