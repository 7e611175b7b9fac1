/*
 * Receives captured audio; only the first audioLength bytes of audioData hold data.
 */
package com.torvonix.messages.audio.capture;

public interface AudioDataListener {
    void onAudioData(byte[] audioData, int audioLength);
}
