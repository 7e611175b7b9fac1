/*
 * Pairs an audio session id with the optional echo canceller, gain control and noise suppressor
 * for that session. Each effect stays null until assigned.
 */
package com.torvonix.messages.audio.capture;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public final class AudioEffectHolder {

    private final String effectTag = "AudioPostProcessEffect";
    public int audioSessionId;
    public AcousticEchoCanceler echoCanceler = null;
    public AutomaticGainControl gainControl = null;
    public NoiseSuppressor noiseSuppressor = null;

    public AudioEffectHolder(int id) {

        audioSessionId = id;
    }
}
