/*
 * Capture loop, run on its own thread, that reads frames from the manager's AudioRecord into the
 * shared buffer and passes each chunk to the listener. It stops when recording is cleared, the
 * thread is interrupted, or a read fails.
 */
package com.torvonix.messages.audio.capture;

import android.os.Process;

public final class RecordingTask implements Runnable {

    final MicrophoneManager manager;    

    public RecordingTask(MicrophoneManager micMgr) {

        super();
        this.manager = micMgr;
    }

    @Override
    public final void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        while (manager.recording && !Thread.interrupted()) {
            final int read = manager.audioRecord.read(manager.readConfig.buffer, 0, manager.readConfig.frameSize);
            // A negative result is an AudioRecord error code, and a count above frameSize is out
            // of range. Either one clears recording, which ends the loop.
            if (read >= 0 && read <= manager.readConfig.frameSize) {
                manager.callback.onAudioData(manager.readConfig.buffer, read);
            } else {
                manager.recording = false;
            }
        }
    }
}
