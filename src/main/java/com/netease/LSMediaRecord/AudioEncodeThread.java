/*
 * Calls the native audio encoder about every 10 ms. onAudioEncodeStart is reported first and
 * onAudioEncodeStop last; the owner sets running before start() and clears it to stop.
 */
package com.netease.LSMediaRecord;

/**
 * Runs the native audio encoder every 10 ms while running is set.
 */
public final class AudioEncodeThread extends Thread {
    private final VideoCaptureListener listener;
    volatile boolean running = false;

    public AudioEncodeThread(VideoCaptureListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onAudioEncodeStart();
        // The loop ends at the next check once running is cleared, or when sleep is interrupted;
        // the stop callback runs in both cases.
        while (running) {
            lsMediaNative.AudioEncode();
            try {
                sleep(10L);
            } catch (InterruptedException e) {
                break;
            }
        }
        listener.onAudioEncodeStop();
    }
}
