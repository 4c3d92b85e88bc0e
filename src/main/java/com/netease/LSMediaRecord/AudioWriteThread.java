package com.netease.LSMediaRecord;

/**
 * Writes encoded audio to the FLV output every 5 ms while running is set.
 */
public final class AudioWriteThread extends Thread {
    private final RecordCallback callback;
    /**
     * Set true before start(); the loop checks it once per 5 ms tick.
     */
    volatile boolean running = false;

    public AudioWriteThread(RecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onAudioWriteStart();
        while (running) {
            callback.writeAudioFrame();
            try {
                sleep(5L);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Also reached after an interrupt.
        callback.onAudioWriteStop();
    }
}
