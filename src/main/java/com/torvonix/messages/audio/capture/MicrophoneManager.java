/*
 * Holds the capture state that RecordingTask reads: the AudioRecord, the read buffer config, the
 * recording flag and the listener that receives data. A new manager starts neither recording nor
 * paused. RecordConfig ties the buffer-size checks to AudioRecord with 16-bit mono input.
 */
package com.torvonix.messages.audio.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.torvonix.messages.AudioConfig;

public final class MicrophoneManager {

    private final String tag = "MicrophoneManager";
    AudioDataListener callback;
    public AudioRecord audioRecord;
    /**
     * Volatile because the capture loop reads it on its own thread and clears it on a failed read,
     * and other threads set it.
     */
    public volatile boolean recording;
    public boolean paused;
    public RecordConfig readConfig;
    private RecordConfig defaultConfig;
    private boolean released;
    public AudioEffectHolder audioEffects;

    public MicrophoneManager(AudioDataListener callback) {

        this.readConfig = new RecordConfig();
        this.defaultConfig = new RecordConfig();
        this.recording = false;
        this.paused = false;
        this.released = false;
        this.callback = callback;
    }
    public static final class RecordConfig extends AudioConfig {

        private RecordConfig() {}

        @Override
        public final boolean isSupported(int bufferSize) {

            // AudioRecord.getMinBufferSize returns ERROR or ERROR_BAD_VALUE for unsupported
            // parameters. Any other value counts as supported.
            if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                return true;
            }
            return false;
        }

        @Override
        public final int getMinBufferSize(int sampleRate) {

            return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
    }
}
