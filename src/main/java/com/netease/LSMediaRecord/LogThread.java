package com.netease.LSMediaRecord;

/**
 * Idles every 50 ms while running is true, then drops the writer reference.
 */
public final class LogThread extends Thread {
    public final String tag = "AcmeLiveStream";

    volatile boolean running = false;

    VideoCameraManager writer;

    public LogThread() {
    }

    @Override
    public final void run() {
        while(running) {
            try {
                sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        writer = null;
    }
}
